/*
 * Holds stateless bitmap helpers: scale resizes with filtering, and applyMask cuts a mask-shaped
 * piece from a larger source at a given offset into a new ARGB bitmap.
 */
package com.pelvotia.application.c;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapTransformer {

    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        // The last argument turns on bilinear filtering, which gives smoother results when
        // shrinking.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Cuts the mask-sized section of source whose top-left corner is at (x, y), keeping only the
     * pixels where the mask is opaque. Parts of the section outside source stay transparent.
     */
    public static Bitmap applyMask(Bitmap source, Bitmap mask, int x, int y) {
        Bitmap section = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(section);
        // Drawing at (-x, -y) puts source pixel (x, y) at the section's origin; for example, x =
        // 50, y = 20 with a 100x100 mask copies source pixels 50..149 by 20..119.
        canvas.drawBitmap(source, -x, -y, null);
        Paint paint = new Paint();
        // DST_IN keeps the copied pixels, scaled by the mask's alpha, so fully transparent mask
        // pixels clear them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        return section;
    }
}
