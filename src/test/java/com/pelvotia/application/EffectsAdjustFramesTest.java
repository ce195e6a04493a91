/*
 * Drives the editor's effect, adjust and frame panels through their views, then reads the filter
 * last handed to the renderer, or the frame image view. Adjustments collect in a filter group, and
 * assertions pick them by index, so they rely on the order in which the app adds them. slide()
 * replays a whole drag through the seek bar listener. Done, home and back decide whether a panel's
 * change is kept.
 */
package com.pelvotia.application;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvotia.application.d.NoOpFilter;

import org.junit.Test;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EffectsAdjustFramesTest extends EditorTestBase {

    /**
     * Casts without checking, so it throws ClassCastException when the app renders a plain filter.
     * That happens after choosing no effect with no adjustment, which is why that case reads
     * renderedFilter() directly.
     */
    private GPUImageFilterGroup group() {
        return (GPUImageFilterGroup) renderedFilter();
    }

    private String title() {
        return ((TextView) view(R.id.toolbar_title)).getText().toString();
    }

    /** Drags the slider to value and lets go, as a user would. */
    private void slide(int value) {
        SeekBar seekBar = view(R.id.sbslider);
        // Reads the listener the app registered on the seek bar through its Robolectric shadow, so
        // the callbacks can be called in drag order.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(value);
        // setProgress reports the change with fromUser false, so it is sent again with true, as a
        // finger would send it.
        listener.onProgressChanged(seekBar, value, true);
        listener.onStopTrackingTouch(seekBar);
        settle();
    }

    private void adjust(int buttonId, int value) {
        click(buttonId);
        slide(value);
    }

    @Test
    public void effectTapEndsChainWithItsLookupAndNoneClearsIt() throws Exception {
        start();
        RecyclerView effects = view(R.id.rvselect);

        tapItem(effects, 1);
        // The effect's lookup filter must come last in the group, after any adjustment filters;
        // the colour of its table's first pixel tells which table was loaded.
        GPUImageLookupFilter lookup = (GPUImageLookupFilter) group().filters.get(group().filters.size() - 1);
        assertEquals(Color.rgb(0xd8, 0x43, 0x15), lookup.bitmap.getPixel(0, 0));

        tapItem(effects, 0);
        assertTrue(renderedFilter() instanceof NoOpFilter);
    }

    @Test
    public void adjustSliderAppliesOnReleaseDoneKeepsBackAndHomeRestore() throws Exception {
        start();
        click(R.id.icadjust);
        assertEquals("Exposure", title());

        // Progress 8 is two steps above the centre value 6, so the label reads 2.
        slide(8);
        TextView label = view(R.id.tvslider);
        assertEquals("2", label.getText().toString());
        // centerX 180 - thumb 30 + 2 steps of 25
        assertEquals(200, ((RelativeLayout.LayoutParams) label.getLayoutParams()).leftMargin);
        assertEquals(0.8f, ((GPUImageGammaFilter) group().filters.get(0)).gamma, 1e-5f);
        // Done keeps the gamma change, which later panels must not undo.
        shadowOf(activity).clickMenuItem(R.id.menu_crop);

        click(R.id.icadjust);
        click(R.id.ivchangecontrast);
        assertEquals("Contrast", title());
        slide(5);
        assertEquals(1.5f, ((GPUImageContrastFilter) group().filters.get(1)).contrast, 1e-5f);
        // Leaving through home discards the unconfirmed contrast, so only the gamma filter
        // remains.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(1, group().filters.size());

        click(R.id.icadjust);
        adjust(R.id.ivchangesharpen, 3);
        assertEquals(0.3f, ((GPUImageSharpenFilter) group().filters.get(1)).sharpness, 1e-5f);
        // Back discards the sharpness change the same way and leaves the kept gamma value as it
        // was.
        back();
        assertEquals(1, group().filters.size());
        assertEquals(0.8f, ((GPUImageGammaFilter) group().filters.get(0)).gamma, 1e-5f);
    }

    @Test
    public void temperatureStepsAre200BelowAnd400AboveNeutral() throws Exception {
        start();
        click(R.id.icadjust);
        adjust(R.id.ivchangetemperature, 0);
        // Slider 0 is six steps below the centre 6 and slider 12 six steps above it: 3800 + 6 ×
        // 200 = 5000 = 7400 − 6 × 400, so both ends agree on a neutral of 5000.
        assertEquals(3800f, ((GPUImageWhiteBalanceFilter) group().filters.get(0)).temperature, 1e-3f);
        slide(12);
        assertEquals(7400f, ((GPUImageWhiteBalanceFilter) group().filters.get(0)).temperature, 1e-3f);
    }

    @Test
    public void highlightsAndShadowsShareOneFilterAndVignetteNarrows() throws Exception {
        start();
        click(R.id.icadjust);
        adjust(R.id.ivchangehighlight, 5);
        adjust(R.id.ivchangeshadow, 5);
        adjust(R.id.ivchangevignette, 12);

        // Highlights and shadows share one filter at index 0, so three adjustments give only two
        // filters, with the vignette second.
        assertEquals(2, group().filters.size());
        GPUImageHighlightShadowFilter highlightShadow = (GPUImageHighlightShadowFilter) group().filters.get(0);
        assertEquals(0.6f, highlightShadow.highlights, 1e-5f);
        assertEquals(0.4f, highlightShadow.shadows, 1e-5f);
        assertEquals(0.88f, ((GPUImageVignetteFilter) group().filters.get(1)).end, 1e-5f);
    }

    @Test
    public void noneEffectWithAnAdjustmentKeepsTheAdjustmentOnly() throws Exception {
        start();
        tapItem((RecyclerView) view(R.id.rvselect), 2);
        click(R.id.icadjust);
        adjust(R.id.ivchangecontrast, 5);
        shadowOf(activity).clickMenuItem(R.id.menu_crop);

        // Choosing no effect here keeps a group holding just the contrast filter, unlike the first
        // test, where no effect with no adjustment renders a NoOpFilter.
        tapItem((RecyclerView) view(R.id.rvselect), 0);
        assertEquals(1, group().filters.size());
        assertTrue(group().filters.get(0) instanceof GPUImageContrastFilter);
    }

    @Test
    public void frameTapShowsFullFrameAndFirstClearsIt() throws Exception {
        start();
        click(R.id.icframe);
        assertEquals("Frames", title());
        RecyclerView frames = view(R.id.rvselect);
        ImageView frameView = view(R.id.ivframe);

        tapItem(frames, 1);
        // The chosen frame is drawn at the full 360 px screen width.
        assertEquals(360, ((BitmapDrawable) frameView.getDrawable()).getBitmap().getWidth());

        tapItem(frames, 0);
        // Choosing the first frame keeps a BitmapDrawable but with no bitmap, so the cast still
        // succeeds and getBitmap() gives null.
        assertNull(((BitmapDrawable) frameView.getDrawable()).getBitmap());
    }
}
