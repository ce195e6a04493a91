// Stand-in for the GPUImage renderer's two-input filter: keeps the second input bitmap it is handed.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    public Bitmap bitmap;

    /**
     * Only stores the bitmap, whereas GPUImage also loads it as the second input texture.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
