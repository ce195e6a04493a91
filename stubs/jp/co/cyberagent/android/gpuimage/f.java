// Stand-in for the GPUImage renderer's highlight/shadow filter, under its obfuscated name: keeps the
// values it is handed.
package jp.co.cyberagent.android.gpuimage;

public class f extends GPUImageFilter {
    public float highlights;
    public float shadows;

    public void a(float highlights) {
        this.highlights = highlights;
    }

    public void b(float shadows) {
        this.shadows = shadows;
    }
}
