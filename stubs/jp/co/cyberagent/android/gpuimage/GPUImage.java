// Stand-in for the GPUImage renderer (OpenGL ES cannot run here): holds the image it is given and,
// as getBitmapWithFilterApplied(), returns it as rendered, with no filter applied.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;

    void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Returns the image as given, unlike GPUImage, which renders it through its filter.
     */
    public Bitmap getBitmapWithFilterApplied() {
        return image;
    }
}
