// Stand-in for the GPUImage renderer's lookup filter, under its obfuscated name: the lookup table is
// the second input bitmap of j.
package jp.co.cyberagent.android.gpuimage;

public class h extends j {
}
