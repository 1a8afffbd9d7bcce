/*
 * Runs each request on the IntentService worker thread. onHandleIntent announces the start, fetch
 * opens the connection and hands the stream to parse, and the returned rows are tagged with the
 * channel and inserted one by one. parse walks pull-parser events: it starts a row at each item
 * start tag, fills it from the child tags it knows and closes it at the item end tag, so
 * channel-level tags outside items are skipped. Failures to fetch or parse are only logged.
 */
package com.mivorio.dev468896.app507411;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.util.Xml;

import com.mivorio.dev468896.app507411.FeedContract.ItemTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches the RSS 2.0 feed at URL into ItemTable for CHANNEL_ID. Broadcasts FEED_STARTING, then
 * FEED_PROCESSED (STARTING false) whether the fetch worked or not.
 */
public class RssService extends IntentService {

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // A missing CHANNEL_ID is stored as the text "-1".
        String channelId = Long.toString(intent.getLongExtra("CHANNEL_ID", -1));
        broadcast("com.mivorio.dev468896.app507411.intent.action.FEED_STARTING", url, true);
        try {
            // The whole feed is read before anything is written, so a broken feed changes nothing.
            List<ContentValues> items = fetch(url, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            ContentResolver resolver = getContentResolver();
            for (ContentValues values : items) {
                values.put("channel_id", channelId);
                resolver.insert(ItemTable.CONTENT_URI, values);
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w("RssService", "Feed not loaded: " + url, e);
        } finally {
            // This runs in finally, so FEED_PROCESSED is sent even when an unchecked exception
            // ends the request.
            broadcast("com.mivorio.dev468896.app507411.intent.action.FEED_PROCESSED", url, false);
        }
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    private static List<ContentValues> fetch(String address, boolean mediaSupport) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and reading each give up after 15 seconds, which surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails the fetch before the body is parsed.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            XmlPullParser parser = Xml.newPullParser();
            // Tags keep their prefixes (content:encoded, media:thumbnail).
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(connection.getInputStream(), null);
            return parse(parser, mediaSupport);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One row of values per item.
     */
    private static List<ContentValues> parse(XmlPullParser parser, boolean mediaSupport) throws IOException, XmlPullParserException {
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && name.equals("item")) {
                item = new ContentValues();
                // These defaults give every stored row these columns, and the summary step below
                // always finds a description.
                item.put("title", "");
                item.put("link", "");
                item.put("description", "");
            } else if (event == XmlPullParser.START_TAG && item != null) {
                String url = parser.getAttributeValue(null, "url");
                String type = parser.getAttributeValue(null, "type");
                switch (name) {
                    case "title":
                    case "link":
                    case "description":
                        // nextText moves the parser to this element's end tag, so the loop
                        // continues after it.
                        item.put(name, parser.nextText().trim());
                        break;
                    case "content:encoded":
                        // Kept untrimmed as the full HTML body.
                        item.put("content", parser.nextText());
                        break;
                    case "pubDate":
                        String pubDate = parser.nextText().trim();
                        Date date = DateFormats.parse(pubDate);
                        item.put("pubdate", pubDate);
                        // The raw text is kept for display, and pub_time is 0 when the date cannot
                        // be parsed.
                        item.put("pub_time", date == null ? 0 : date.getTime());
                        break;
                    case "enclosure":
                        if (mediaSupport) {
                            // Each enclosure overwrites media_link, so the last one in an item
                            // wins.
                            item.put("media_link", url);
                            // An image enclosure is also the thumbnail.
                            if (type != null && type.startsWith("image/") && !item.containsKey("thumb")) {
                                item.put("thumb", url);
                            }
                        }
                        break;
                    case "media:thumbnail":
                        if (mediaSupport) {
                            // A media:thumbnail always replaces a thumbnail taken from an image
                            // enclosure.
                            item.put("thumb", url);
                        }
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("item") && item != null) {
                String text = item.getAsString("description");
                // Content stands in only when the description is empty.
                if (text.equals("") && item.containsKey("content")) {
                    text = item.getAsString("content");
                }
                // An image in the HTML becomes the placeholder U+FFFC, which is turned into a
                // space, and whitespace runs collapse. So "Hi", an image and "there" give "Hi
                // there".
                item.put("summary", Html.fromHtml(text).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim());
                items.add(item);
                // Clearing item means tags after this item's end are ignored until the next item
                // starts.
                item = null;
            }
        }
        return items;
    }
}
