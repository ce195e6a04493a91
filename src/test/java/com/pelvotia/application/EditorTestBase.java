/*
 * Gives editor tests a fresh EditActivity with a generated photo and helpers that click views, tap
 * list items, press back and send touches. Each action is followed by settle, which drains the
 * main looper, so its effects are visible to the next assertion.
 */
package com.pelvotia.application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelvotia.application.d.ViewUtils;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts EditActivity on a 360 x 270 photo of black and white stripes two pixels wide, and drives
 * it through its own views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class EditorTestBase {

    /**
     * Holds the photo file for each test and deletes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start; each call replaces it with a new activity.
     */
    protected EditActivity activity;

    protected Intent photoIntent() throws IOException {
        Bitmap photo = Bitmap.createBitmap(360, 270, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        for (int x = 0; x < 360; x += 4) {
            // The default Paint is black, so the columns with x % 4 of 0 and 1 are black and those
            // with 2 and 3 stay white.
            canvas.drawRect(x, 0, x + 2, 270, black);
        }
        // newFile fails when the name already exists, so this method can run only once per test.
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file Uri goes in the Intent's data, where the editor reads the photo from.
        return new Intent(Intent.ACTION_EDIT, Uri.fromFile(file));
    }

    protected EditActivity start(Intent intent) {
        // setup drives the activity through create, start, resume and visible; settle then runs
        // work that was posted during startup.
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    protected EditActivity start() throws IOException {
        return start(photoIntent());
    }

    protected static void settle() {
        // Runs every main-looper task that is due now, including those posted while running.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** Taps the item at position as the list would show it. */
    protected static void tapItem(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a fresh holder instead of laying out the list, so the tap works even
        // though the list was never measured; the click reaches the listener attached in bind.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        holder.itemView.performClick();
        settle();
    }

    protected void back() {
        // Only a key-down is sent, directly to onKeyDown, with no matching key-up.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    protected GPUImageFilter renderedFilter() {
        return ((GPUImageView) view(R.id.gpuview)).getFilter();
    }

    /** Sends a touch at (x, y) in photoLayout's space through the activity, as the window would. */
    protected void touch(int action, float x, float y) {
        View photoLayout = view(R.id.rlphoto);
        // Adds photoLayout's window offset, because Activity.dispatchTouchEvent expects window
        // coordinates and routes the event down to photoLayout's children.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                x + ViewUtils.getLeftOffset(photoLayout), y + ViewUtils.getTopOffset(photoLayout), 0));
        settle();
    }

    protected void tap(float x, float y) {
        // Down and up at the same point, each followed by settle, make a tap with no move in
        // between.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }
}
