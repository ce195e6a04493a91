/*
 * Holds shared constants and converts a view's position to window coordinates, which tests use to
 * send touches through Activity.dispatchTouchEvent.
 */
package com.pelvotia.application.d;

import android.view.View;

public class ViewUtils {

    /** Asset path of the toolbar title font. */
    public static final String TITLE_FONT_PATH = "fonts/Roboto-Medium.ttf";

    /** Folder under Pictures, or under the files directory, that saved photos go to. */
    public static final String SAVE_FOLDER_NAME = "PhotoEditor";

    /** The view's left edge in its window, the space of Activity.dispatchTouchEvent's x. */
    public static int getLeftOffset(View view) {
        int[] location = new int[2];
        // getLocationInWindow fills the array as {x, y} relative to the window, not the screen.
        view.getLocationInWindow(location);
        return location[0];
    }

    /** The view's top edge in its window, the space of Activity.dispatchTouchEvent's y. */
    public static int getTopOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }
}
