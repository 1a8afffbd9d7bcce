/*
 * Backs FeedContract with a SQLite database from DbHelper. The UriMatcher sorts each URI into
 * channel or item, table or single row, and query and update turn a row URI into an extra _id
 * condition. insert first looks for an existing row with the same link and updates it instead, so
 * repeated refreshes of a feed keep one row per link. Writes notify the content resolver, so
 * cursors from query reload.
 */
package com.mivorio.dev468896.app507411;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.mivorio.dev468896.app507411.FeedContract.ChannelTable;
import com.mivorio.dev468896.app507411.FeedContract.ItemTable;

/**
 * SQLite store of FeedContract. Inserting a row whose link is already stored (in the same channel,
 * for items) updates that row and returns its URI instead of adding another.
 */
public class FeedProvider extends ContentProvider {
    /**
     * Odd codes are whole tables and even codes are single rows, and codes up to CHANNEL_ROW
     * belong to channel; table, selection, selectionArgs and getType all rely on this numbering.
     */
    private static final int CHANNELS = 1, CHANNEL_ROW = 2, ITEMS = 3, ITEM_ROW = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, ChannelTable.TABLE, CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, ChannelTable.TABLE + "/#", CHANNEL_ROW);
        MATCHER.addURI(FeedContract.AUTHORITY, ItemTable.TABLE, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, ItemTable.TABLE + "/#", ITEM_ROW);
    }

    private SQLiteOpenHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1; raising it runs onUpgrade, which throws every stored row away.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // UNIQUE on link matches the one-row-per-link rule that insert keeps for channels.
            db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE item (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, title TEXT, summary TEXT,"
                    + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, pub_time INTEGER, _data TEXT,"
                    + " thumb TEXT, last_update TEXT)");
            // Covers the channel_id and link lookup that insert runs for every item.
            db.execSQL("CREATE INDEX item_channel_link ON item (channel_id, link)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops items first, then channels, and rebuilds both empty.
            db.execSQL("DROP TABLE IF EXISTS item");
            db.execSQL("DROP TABLE IF EXISTS channel");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened on the first getReadableDatabase or
        // getWritableDatabase call.
        helper = new DbHelper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        // query, insert, update and getType all reach this, so an unknown URI fails the same way
        // in each of them.
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(Uri uri) {
        // Relies on the channel codes being 1 and 2.
        return match(uri) <= CHANNEL_ROW ? ChannelTable.TABLE : ItemTable.TABLE;
    }

    /**
     * A row URI adds "_id = ?" to the selection; selectionArgs() puts its id first.
     */
    private static String selection(Uri uri, String selection) {
        // An odd code is a table URI, whose selection passes through unchanged.
        if (match(uri) % 2 == 1) {
            return selection;
        }
        // For item/7 with selection "channel_id = ?" the result is "_id = ? AND (channel_id = ?)".
        // The parentheses keep an OR in the caller's selection from escaping the _id condition.
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 1) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        // The row id goes first to match the leading "_id = ?": item/7 with args {"3"} becomes
        // {"7", "3"}.
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Newest items first; undated ones after, in feed order.
        if (sortOrder == null && table.equals(ItemTable.TABLE)) {
            // SQLite sorts NULL lowest, so with DESC the rows without pub_time come last; _id then
            // keeps insertion order among ties.
            sortOrder = "pub_time DESC, _id";
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches this URI and its descendants, so insert's notify on a row URI also
        // reaches cursors over the whole table.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean isChannel = table.equals(ChannelTable.TABLE);
        // Duplicate test: channels by link alone, items by channel_id and link, so the same link
        // under two channels makes two items.
        Cursor cursor = db.query(table, new String[]{"_id"}, isChannel ? "link = ?" : "channel_id = ? AND link = ?",
                isChannel ? new String[]{values.getAsString("link")}
                        : new String[]{values.getAsString("channel_id"), values.getAsString("link")},
                null, null, null);
        // -1 means no match, since AUTOINCREMENT ids start at 1.
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        if (id == -1) {
            id = db.insert(table, null, values);
        } else {
            // Overwrites only the columns present in values; the _id stays, so URIs handed out
            // earlier still point at the row.
            db.update(table, values, "_id = ?", new String[]{Long.toString(id)});
        }
        // Built from the table's content URI, not the caller's, so inserting through a row URI
        // still returns table/id.
        Uri rowUri = ContentUris.withAppendedId(isChannel ? ChannelTable.CONTENT_URI : ItemTable.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        // No notify when the selection matched nothing, so observers do not reload for a no-op.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Nothing deletes feed rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // For example, item/7 gives
        // vnd.android.cursor.item/vnd.com.mivorio.dev468896.app507411.feed.item.
        return (match(uri) % 2 == 1 ? "vnd.android.cursor.dir/vnd." : "vnd.android.cursor.item/vnd.")
                + FeedContract.AUTHORITY + "." + table(uri);
    }
}
