/*
 * Converts dp to pixels and reads the screen width, both from the context's current display
 * metrics.
 */
package com.pelvotia.application.d;

import android.content.Context;

public class DisplayUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 12 dp at density 1.5 gives 18.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
