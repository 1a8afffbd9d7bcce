/*
 * Detail screen that pages through a channel's items, building one RSSContentFragment per cursor
 * row. Each page gets the row's title, its link, the body text chosen by getBodyText, and a
 * publication date shown relative to the moment the page is built. The options menu with refresh
 * is used only when links open in the app and the current item has a link.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    final public class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            final String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final String rawLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            final String body = getBodyText(cursor);

            String pubDateString = "";
            final String rawPubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // An empty or unparseable publication date leaves the date text empty instead of
            // failing.
            if (rawPubDate != null && !rawPubDate.equals("")) {
                Date pubDate = DateFormats.parse(rawPubDate);
                Date now = new Date();
                pubDateString = (pubDate != null) ? DateFormats.relative(pubDate, now) : "";
            }

            return (RSSContentFragment.newInstance(title, rawLink, body, pubDateString, openLinkInApp));
        }
    }

    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        // The cast requires the pager view in rss_details_main to be a WebViewPager.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getMenuResource() {
        String rawLink = "";
        // Before the loader delivers, the cursor is null and rawLink stays empty, so the menu
        // without refresh is chosen. This call also moves the shared cursor to the current page.
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null) {
            cursor.moveToPosition(viewPager.getCurrentItem());
            rawLink = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        return ((openLinkInApp && !rawLink.equals("")) ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);

    }
}
