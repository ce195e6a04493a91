/*
 * Tests the blur panel, the save flow with its storage permission request, SaveActivity and
 * leaving the editor. AsyncTasks go to a paused executor, so background work runs only when
 * finishTasks is called; after it, the main looper is drained so that results reach the UI before
 * the assertions.
 */
package com.pelvotia.application;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlurSaveTest extends EditorTestBase {

    /**
     * Queues AsyncTask work until runAll, so each test chooses when the blur or save work runs.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void runTasksHere() {
        // Runs before each test, so tasks started during start() are queued too.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    private void finishTasks() {
        // Tasks must run before the looper is drained, so that their posted results are handled in
        // the same call.
        executor.runAll();
        settle();
    }

    private Bitmap blurTouch(int x, int y) {
        click(R.id.icblur);
        ImageView blurView = view(R.id.ivblur);
        // The touch goes straight to the blur view in its own coordinates, not through the
        // activity.
        blurView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        finishTasks();
        return ((BitmapDrawable) blurView.getDrawable()).getBitmap();
    }

    private Bitmap photo() {
        // Reads the photo as rendered with the current filter, so filter changes show up in the
        // comparison.
        return ((GPUImageView) view(R.id.gpuview)).getGPUImage().getBitmapWithFilterApplied();
    }

    private void save() {
        // The same menu item confirms the blur panel and, with no panel open, starts a save.
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        finishTasks();
    }

    private void grant(int result) {
        // 102 is the request code the save asks with, as the test below checks.
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
        finishTasks();
    }

    /** The SaveActivity Intent among those started, or null; the permission request starts one too. */
    private Intent startedSaveActivity() {
        // getNextStartedActivity removes each Intent it returns, so the loop drains the list and a
        // later call finds none.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(SaveActivity.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void blurKeepsMaskedAreaAroundTouchSharpAndDoneMakesItThePhoto() throws Exception {
        start();
        Bitmap source = photo();

        Bitmap blurred = blurTouch(100, 100);
        assertEquals(View.VISIBLE, view(R.id.rlblur).getVisibility());
        // stripes: x % 4 of 0 and 1 are black, the rest white
        assertEquals(Color.BLACK, blurred.getPixel(100, 100));
        assertEquals(Color.WHITE, blurred.getPixel(102, 100));
        // At (300, 250), far from the touch, the blurred pixel is no longer pure black, though the
        // source there (300 % 4 = 0) is black.
        assertNotEquals(Color.BLACK, blurred.getPixel(300, 250));
        assertEquals(Color.BLACK, source.getPixel(300, 250));

        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        // Done hands over the same bitmap object, not a copy.
        assertSame(blurred, photo());
        assertEquals(View.GONE, view(R.id.rlblur).getVisibility());
    }

    @Test
    public void blurDoneWithNoTouchKeepsThePhotoEvenAfterADiscardedBlur() throws Exception {
        start();
        Bitmap source = photo();

        // Done straight after opening the panel, with no touch, must leave the photo as it was.
        click(R.id.icblur);
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        assertSame(source, photo());

        // A blur discarded with back must not be applied by a later Done with no touch.
        blurTouch(100, 100);
        back();
        click(R.id.icblur);
        shadowOf(activity).clickMenuItem(R.id.menu_crop);
        assertSame(source, photo());
    }

    @Test
    public void backFromBlurDiscardsItAndKeepsTheScreen() throws Exception {
        start();
        Bitmap source = photo();
        blurTouch(100, 100);

        back();
        assertSame(source, photo());
        assertEquals(View.GONE, view(R.id.rlblur).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void saveAsksForStorageAndAGrantWritesJpegOfTheSquareAndOpensSaveActivity() throws Exception {
        start();
        save();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The package-level grant and the callback are both needed: one makes the permission check
        // pass, the other delivers the result to the activity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grant(PackageManager.PERMISSION_GRANTED);

        String path = startedSaveActivity().getData().getPath();
        assertTrue(path.endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 360x270 photo is saved as a 360x360 square.
        assertEquals(360, saved.getWidth());
        assertEquals(360, saved.getHeight());
        // Exactly one insert is recorded on the content resolver for the new file.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void deniedStorageSavesNothing() throws Exception {
        start();
        save();
        grant(PackageManager.PERMISSION_DENIED);

        assertNull(startedSaveActivity());
    }

    @Test
    public void rationaleDialogRequestsStorageFromItsOk() throws Exception {
        start();
        // With the rationale flag set, BaseActivity shows a dialog instead of asking at once, so
        // no request exists yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        save();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void saveIntoBlockedFolderShowsError() throws Exception {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Plain files named like the save folder, in Pictures and in the files directory, keep
        // either folder from being created, so both save places fail.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        new File(pictures, "PhotoEditor").createNewFile();
        new File(activity.getFilesDir(), "PhotoEditor").createNewFile();
        save();

        assertEquals("Couldn't save photo, error", ShadowToast.getTextOfLatestToast());
        assertNull(startedSaveActivity());
    }

    @Test
    public void saveActivityShowsThePictureAtItsPath() throws Exception {
        // The data is a path-only Uri, which is what SaveActivity reads through getPath().
        Intent intent = new Intent().setData(Uri.parse(photoIntent().getData().getPath()));
        SaveActivity saveActivity = Robolectric.buildActivity(SaveActivity.class, intent).setup().get();

        ViewGroup content = saveActivity.findViewById(android.R.id.content);
        ImageView shown = (ImageView) content.getChildAt(0);
        // Halving would give 180 px, narrower than the screen, so the picture is decoded at its
        // full 360 px width.
        assertEquals(360, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void backOrHomeWithNoPanelOpenFinishes() throws Exception {
        // One Intent is reused, because photoIntent creates the same temporary file name and can
        // run only once per test.
        Intent intent = photoIntent();
        start(intent);
        back();
        assertTrue(activity.isFinishing());

        // start builds a new activity each time, replacing the finished one.
        start(intent);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
