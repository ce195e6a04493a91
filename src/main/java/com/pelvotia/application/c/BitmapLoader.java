/*
 * Reads an asset, file or raw resource fully into memory through one shared decode step, which
 * first reads only the image bounds, then picks a power-of-two sample size and decodes again. Each
 * public loader closes its stream and turns IOException into a null result.
 */
package com.pelvotia.application.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes assets, files and resources, sampled down by powers of two while both sides stay at
 * least maxWidthHeight, so large pictures are not decoded at full size.
 */
public class BitmapLoader {

    public static Bitmap loadSizedBitmap(Context context, int[] maxWidthHeight, String assetPath) {
        try {
            // A missing asset throws IOException from open, which is caught below.
            return decode(context.getAssets().open(assetPath), maxWidthHeight);
        } catch (IOException e) {
            return null;
        }
    }

    /** Returns null when the file can't be read or decoded. */
    public static Bitmap loadBitmap(Context context, int[] maxWidthHeight, String filePath) {
        try {
            return decode(new FileInputStream(filePath), maxWidthHeight);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadResourceBitmap(Context context, int[] maxWidthHeight, int resId) {
        try {
            return decode(context.getResources().openRawResource(resId), maxWidthHeight);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The whole stream goes into a byte array, because the image is decoded twice (bounds, then
     * pixels) and a generic InputStream cannot be rewound.
     */
    private static Bitmap decode(InputStream in, int[] maxWidthHeight) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed here even when a read fails, so callers never have to close it.
            in.close();
        }
        byte[] data = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set this call returns no bitmap; it only fills outWidth and
        // outHeight.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Doubles while the next halving keeps both sides at or above the limits, e.g. 4000x3000
        // with {1000, 1000}: sample 2 passes (2000, 1500), sample 4 fails (1000, 750), so the
        // picture is decoded at 2000x1500.
        while (options.outWidth / (sample * 2) >= maxWidthHeight[0] && options.outHeight / (sample * 2) >= maxWidthHeight[1]) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // decodeByteArray returns null when the bytes are not a readable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
