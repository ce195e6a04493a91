// Stand-in for the GPUImage renderer's base filter (OpenGL ES cannot run here). It renders
// nothing: the filters only keep the values they are handed, where a test can read them.
package jp.co.cyberagent.android.gpuimage;

/**
 * Empty here, unlike GPUImage's base filter, which runs shader programs.
 */
public class GPUImageFilter {
}
