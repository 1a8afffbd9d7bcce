/*
 * Names the provider authority, the two table names and their content URIs, which FeedProvider
 * matches and clients query.
 */
package com.mivorio.dev468896.app507411;

import android.net.Uri;

/**
 * Tables and content URIs of FeedProvider. Column names are the ones the screens use as literals.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev468896.app507411.feed";

    private FeedContract() {
    }

    /**
     * One row per feed URL: _id, title, link (unique), last_update.
     */
    public static final class ChannelTable {
        public static final String TABLE = "channel";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    /**
     * Feed items: _id, channel_id, title, summary, description, content, link, media_link, pubdate
     * (as in the feed), pub_time (ms, for sorting), _data, thumb, last_update.
     */
    public static final class ItemTable {
        public static final String TABLE = "item";
        /**
         * Same scheme for items: the bare URI addresses the table, and the URI plus /id addresses
         * one row.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
