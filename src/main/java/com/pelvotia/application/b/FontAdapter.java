/*
 * Shows each font as a fixed "Abc" sample in white, 72 dp wide and as tall as the list. The shared
 * text view is created once per holder; the typeface and the click handler are set again on every
 * bind, so recycled rows show their current font.
 */
package com.pelvotia.application.b;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvotia.application.d.DisplayUtils;

/**
 * Lists font assets, each as a sample set in its font. A tap hands the font's asset path to the
 * listener.
 */
public class FontAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    public interface FontSelectListener {
        void onFontSelected(View view, String fontPath);
    }

    private final String[] fontPaths;
    private final Context context;
    private FontSelectListener listener;

    public FontAdapter(String[] fontPaths, Context context) {
        this.fontPaths = fontPaths;
        this.context = context;
    }

    public void setOnFontSelectListener(FontSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public ThumbnailAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // The width is fixed in dp while the height follows the list, e.g. 144 px wide at density
        // 2.
        view.setLayoutParams(new RecyclerView.LayoutParams(DisplayUtils.dpToPx(context, 72), ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        // TextView.setTextSize takes sp here, so the sample scales with the user's font size
        // setting.
        view.setTextSize(24);
        view.setText("Abc");
        return new ThumbnailAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(ThumbnailAdapter.Holder holder, int position) {
        // The path is relative to the assets root; Typeface.createFromAsset runs on every bind
        // with no cache and fails if the asset is missing.
        final String path = fontPaths[position];
        ((TextView) holder.itemView).setTypeface(Typeface.createFromAsset(context.getAssets(), path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must be set before any tap, because it is used without a check.
                listener.onFontSelected(v, path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontPaths.length;
    }
}
