/*
 * Routes clicks on a list row to the adapter's two listeners. One OnClickListener is set on both
 * the row and its share control, and onClick tells them apart by view id after positioning the
 * adapter's cursor.
 */
package com.mivorio.dev468896.app507411;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row holder of RssListAdapter: a tap on the row or its share control reaches the listeners with
 * the adapter's cursor moved to the row.
 */
public class FeedListenerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void shareItem(Cursor cursor, int position);
    }

    private final RssListAdapter adapter;

    FeedListenerHolder(View itemView, RssListAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnClickListener(this);
        itemView.findViewById(R.id.rss_item_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Read at click time rather than stored at bind time, so a row that has moved still
        // reaches its current cursor row.
        int position = getAdapterPosition();
        Cursor cursor = adapter.getCursor();
        // Listeners receive the adapter's cursor itself, placed on this row, not a copy.
        cursor.moveToPosition(position);
        // The share control takes its own click, so a tap there reaches only shareListener, never
        // clickListener.
        if (view.getId() == R.id.rss_item_share) {
            adapter.shareListener.shareItem(cursor, position);
        } else {
            adapter.clickListener.onItemClick(cursor, position);
        }
    }
}
