// Stand-in for the GPUImage renderer's sharpness filter, under its obfuscated name: keeps the value it is handed.
package jp.co.cyberagent.android.gpuimage;

public class i extends GPUImageFilter {
    public float sharpness;

    public void a(float sharpness) {
        this.sharpness = sharpness;
    }
}
