// Stand-in for the GPUImage renderer's contrast filter, under its obfuscated name: keeps the value it is handed.
package jp.co.cyberagent.android.gpuimage;

public class b_2 extends GPUImageFilter {
    public float contrast;

    public void a(float contrast) {
        this.contrast = contrast;
    }
}
