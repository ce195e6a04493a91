/*
 * Builds plain Views as swatches, sizes them once in onCreateViewHolder, and colors each one and
 * attaches its click handler on every bind, so recycled views always carry their current
 * position's color.
 */
package com.pelvotia.application.b;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists colors as square swatches itemHeight on each side. A tap hands the color string to the
 * listener.
 */
public class ColorPickerAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    public interface ColorPickerListener {
        void onColorPicked(View view, String color);
    }

    private final String[] colors;
    private final Context context;
    private final int itemHeight;
    private ColorPickerListener listener;

    public ColorPickerAdapter(String[] colors, Context context, int itemHeight) {
        this.colors = colors;
        this.context = context;
        this.itemHeight = itemHeight;
    }

    public void setOnColorPickerListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public ThumbnailAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemHeight, itemHeight);
        // The margins are raw pixels, not dp, so the gap between swatches does not grow with
        // screen density.
        params.setMargins(4, 4, 4, 4);
        view.setLayoutParams(params);
        return new ThumbnailAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailAdapter.Holder holder, int position) {
        final String color = colors[position];
        // parseColor throws IllegalArgumentException for a string it cannot read, so each entry of
        // colors must be a form such as "#RRGGBB".
        holder.itemView.setBackgroundColor(Color.parseColor(color));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before the first tap, since it is read at click time
                // without a check.
                listener.onColorPicked(v, color);
            }
        });
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }
}
