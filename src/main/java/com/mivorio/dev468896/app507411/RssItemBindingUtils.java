/*
 * Binds one items-table row to the rss_list_item views. Columns are read by name, so any column
 * missing from the cursor throws.
 */
package com.mivorio.dev468896.app507411;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * An RSS row: title, publication date relative to now, summary and thumbnail.
 */
public class RssItemBindingUtils extends ItemBindingUtils {

    @Override
    public void bind(View itemView, Cursor cursor) {
        setText(itemView.findViewById(R.id.rss_item_title), cursor.getString(cursor.getColumnIndexOrThrow("title")));
        String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // A missing or unparsable date leaves the date text empty. The relative text is computed
        // against the clock at bind time, so it changes only when the row is rebound.
        Date date = pubDate == null ? null : DateFormats.parse(pubDate);
        setText(itemView.findViewById(R.id.rss_item_date), date == null ? "" : DateFormats.relative(date, new Date()));
        setText(itemView.findViewById(R.id.rss_item_summary), cursor.getString(cursor.getColumnIndexOrThrow("summary")));
        setImage(itemView.findViewById(R.id.rss_item_thumb), cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
    }
}
