/*
 * Produces a screenshot rather than asserting anything. The photo path becomes a file URI on an
 * edit intent, and setup() takes the activity through its launch callbacks. The main looper is
 * then idled so work posted during launch runs before drawing, and the decor view is drawn into a
 * bitmap and saved as PNG.
 */
package com.pelvotia.application;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts EditActivity on the photo named by -Dphoto under Robolectric, as Android would, and
 * writes a PNG of its window to target/screen.png. The default test run leaves it out:
 * mvn -B -q test -Dtest=Start -Dphoto=path/to/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dphoto, getProperty gives null and new File(null) throws NullPointerException,
        // failing the test before the activity starts.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(System.getProperty("photo")).getAbsoluteFile()));
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(screen));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file);
    }
}
