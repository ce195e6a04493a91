// Stand-in for the GPUImage renderer's two-input filter, under its obfuscated name: keeps the second
// input bitmap it is handed.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class j extends GPUImageFilter {
    public Bitmap bitmap;

    public void a(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
