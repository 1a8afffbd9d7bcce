/*
 * Shows the feed items cursor in a RecyclerView. swapCursor replaces the data and redraws. Each
 * bind moves the cursor to the row's position, then the activity's current ItemBindingUtils fills
 * the row. The click and share listeners are kept here for FeedListenerHolder, which receives this
 * adapter.
 */
package com.mivorio.dev468896.app507411;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Feed list rows (layout rss_list_item) from the items cursor, bound by the screen's
 * ItemBindingUtils.
 */
public class RssListAdapter extends RecyclerView.Adapter<FeedListenerHolder> {
    private final MivorioRecyclerActivity activity;
    final FeedListenerHolder.ItemClickListener clickListener;
    final FeedListenerHolder.ItemShareListener shareListener;
    private final int ratioWidth;
    private final int ratioHeight;
    private Cursor cursor;

    /**
     * @param refreshEnabled the screen's pull-to-refresh setting; rows look the same either way
     * @param aspectRatio    thumbnail "width:height"
     */
    public RssListAdapter(MivorioRecyclerActivity activity, FeedListenerHolder.ItemClickListener clickListener,
                          FeedListenerHolder.ItemShareListener shareListener, boolean refreshEnabled, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        // For "16:9" this gives width 16 and height 9; the text must hold two integers separated
        // by a colon.
        String[] ratio = aspectRatio.split(":");
        ratioWidth = Integer.parseInt(ratio[0]);
        ratioHeight = Integer.parseInt(ratio[1]);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * The loader owns the cursors, so the old one is returned, not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public FeedListenerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false);
        ViewGroup.LayoutParams thumb = view.findViewById(R.id.rss_item_thumb).getLayoutParams();
        // The height follows the thumbnail width in the layout, which must be a fixed size. A
        // width of 160 at 16:9 gives 90. Integer division truncates, so a width of 100 gives 56.
        thumb.height = thumb.width * ratioHeight / ratioWidth;
        return new FeedListenerHolder(view, this);
    }

    @Override
    public void onBindViewHolder(FeedListenerHolder holder, int position) {
        // All rows share one cursor, so it is positioned right before each bind.
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bind(holder.itemView, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }
}
