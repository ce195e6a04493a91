// Stand-in for the GPUImage renderer's view (OpenGL ES cannot run here): shows the image it is
// given, unfiltered, and keeps the filter it is handed where a test can read it.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {
    private final GPUImage gpuImage = new GPUImage();
    private GPUImageFilter filter;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
        setImageBitmap(bitmap);
    }

    /**
     * Only stores it, whereas GPUImageView also hands it to its GPUImage and rerenders.
     */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /** Requests a render. */
    public void requestRender() {
        invalidate();
    }
}
