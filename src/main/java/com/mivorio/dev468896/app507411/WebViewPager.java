/*
 * A ViewPager subclass that overrides nothing; it only provides the (Context, AttributeSet)
 * constructor that layout inflation calls.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of rss_details_main, whose pages are RSSContentFragment web views. ViewPager already
 * leaves a horizontal swipe to a page that can still scroll that way.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
