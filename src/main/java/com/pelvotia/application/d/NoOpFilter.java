package com.pelvotia.application.d;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The plain base filter, which leaves the image as it is. The editor sets it when no effect or
 * adjustment is chosen.
 */
public class NoOpFilter extends GPUImageFilter {
}
