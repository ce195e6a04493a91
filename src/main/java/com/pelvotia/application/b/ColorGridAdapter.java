/*
 * Wraps the general swatch adapter with a fixed 56 dp square size and adapts its pick callback to
 * the text panel's listener type.
 */
package com.pelvotia.application.b;

import android.content.Context;
import android.view.View;

import com.pelvotia.application.d.DisplayUtils;

/**
 * The text panel's color swatches: a color picker with swatches of a fixed size, whose taps go to
 * a ColorGridListener.
 */
public class ColorGridAdapter extends ColorPickerAdapter {

    public interface ColorGridListener {
        void onColorSelected(View view, String color);
    }

    public ColorGridAdapter(String[] colors, Context context) {
        // dpToPx turns 56 dp into pixels, e.g. 112 px at density 2.
        super(colors, context, DisplayUtils.dpToPx(context, 56));
    }

    public void setOnColorGridListener(final ColorGridListener listener) {
        // Replaces any listener set earlier, because the base adapter keeps just one.
        setOnColorPickerListener(new ColorPickerListener() {
            @Override
            public void onColorPicked(View view, String color) {
                listener.onColorSelected(view, color);
            }
        });
    }
}
