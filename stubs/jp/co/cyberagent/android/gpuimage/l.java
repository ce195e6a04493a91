// Stand-in for the GPUImage renderer's white balance filter, under its obfuscated name: keeps the value it is handed.
package jp.co.cyberagent.android.gpuimage;

public class l extends GPUImageFilter {
    public float temperature;

    public void a(float temperature) {
        this.temperature = temperature;
    }
}
