// Stand-in for the GPUImage renderer's lookup filter: the lookup table is the second input
// bitmap of GPUImageTwoInputFilter.
package jp.co.cyberagent.android.gpuimage;

/**
 * Empty here, whereas GPUImage's lookup filter recolours the image through the table bitmap.
 */
public class GPUImageLookupFilter extends GPUImageTwoInputFilter {
}
