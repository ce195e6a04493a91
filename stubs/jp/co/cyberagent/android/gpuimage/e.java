// Stand-in for the GPUImage renderer's gamma filter, under its obfuscated name: keeps the value it is handed.
package jp.co.cyberagent.android.gpuimage;

public class e extends GPUImageFilter {
    public float gamma;

    public void a(float gamma) {
        this.gamma = gamma;
    }
}
