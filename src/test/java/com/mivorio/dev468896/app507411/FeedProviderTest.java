/*
 * Checks, through the application's ContentResolver, that inserting a channel whose link is
 * already stored gives back the URI of the existing row instead of adding a new row. The test
 * inserts two different links and then the first link again, and compares the returned URIs. It
 * then counts all rows and reads the second row back by its own URI.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mivorio.dev468896.app507411.FeedContract.ChannelTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {

    @Test
    public void insertingAStoredChannelLinkFindsTheExistingRow() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri first = resolver.insert(ChannelTable.CONTENT_URI, channel("http://a.example.com/rss"));
        Uri other = resolver.insert(ChannelTable.CONTENT_URI, channel("http://b.example.com/rss"));
        Uri again = resolver.insert(ChannelTable.CONTENT_URI, channel("http://a.example.com/rss"));

        assertEquals(first, again);
        assertNotEquals(first, other);
        // Two rows and not three, because the repeated link must not have added a row.
        Cursor all = resolver.query(ChannelTable.CONTENT_URI, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();
        // A single item URI must select exactly one row, the one with the second link.
        Cursor row = resolver.query(other, null, null, null, null);
        row.moveToFirst();
        assertEquals("http://b.example.com/rss", row.getString(row.getColumnIndexOrThrow("link")));
        assertEquals(1, row.getCount());
        row.close();
    }

    /**
     * The title is set to the link as well, so the link is the only thing that tells two rows
     * apart.
     */
    private static ContentValues channel(String link) {
        ContentValues values = new ContentValues();
        values.put("title", link);
        values.put("link", link);
        return values;
    }
}
