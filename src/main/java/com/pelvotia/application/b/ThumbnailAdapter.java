/*
 * Shows each asset image as a square thumbnail of 64 dp, decoded on every bind through
 * BitmapLoader so that large images are sampled down. Its nested Holder is the plain ViewHolder
 * that the color and font adapters reuse too.
 */
package com.pelvotia.application.b;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvotia.application.c.BitmapLoader;
import com.pelvotia.application.d.DisplayUtils;

/**
 * Lists asset images. A tap hands the item's asset path to the listener.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder> {

    public interface ThumbnailClickListener {
        void onThumbnailClick(View v, String filePath);
    }

    private final String[] assetPaths;
    private final Context context;
    private final int itemSize;
    private ThumbnailClickListener listener;

    public ThumbnailAdapter(String[] assetPaths, Context context) {
        this.assetPaths = assetPaths;
        this.context = context;
        // Computed once from the density of the context, e.g. 96 px at density 1.5; both the view
        // size and the decode limit use it.
        itemSize = DisplayUtils.dpToPx(context, 64);
    }

    public void setOnThumbnailClickListener(ThumbnailClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemSize, itemSize);
        // The margins are in pixels and come in addition to itemSize.
        params.setMargins(4, 4, 4, 4);
        view.setLayoutParams(params);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The decode runs synchronously during bind; a missing or unreadable asset yields null and
        // leaves the thumbnail empty.
        final String path = assetPaths[position];
        ((ImageView) holder.itemView).setImageBitmap(BitmapLoader.loadSizedBitmap(context, new int[]{itemSize, itemSize}, path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the asset path, not a bitmap, and must be set before the
                // first tap.
                listener.onThumbnailClick(v, path);
            }
        });
    }

    @Override
    public int getItemCount() {
        return assetPaths.length;
    }

    /**
     * Adds nothing to ViewHolder, so any adapter with a plain item view can use it.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
