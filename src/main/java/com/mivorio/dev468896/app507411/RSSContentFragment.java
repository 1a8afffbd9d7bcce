/*
 * The arguments set by newInstance fix the mode once. With openLinkInApp the WebView loads the
 * link and hides the title and date; otherwise the stored body is rendered under the title and
 * date. The view is rebuilt from the same arguments each time, and the refresh action reloads
 * whatever the WebView currently shows.
 */
package com.mivorio.dev468896.app507411;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One feed item: its title, date and body HTML, or the linked page itself when links open in the
 * app (the refresh menu item then reloads it).
 */
public class RSSContentFragment extends Fragment {
    private WebView webView;

    public static RSSContentFragment newInstance(String title, String link, String body, String date, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("date", date);
        // An empty link leaves nothing to open, so it forces body mode; link must not be null.
        args.putBoolean("openLinkInApp", openLinkInApp && !link.equals(""));
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Menu callbacks, and with them refresh, are enabled only in link mode.
        setHasOptionsMenu(getArguments().getBoolean("openLinkInApp"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        TextView title = view.findViewById(R.id.rss_content_title);
        TextView date = view.findViewById(R.id.rss_content_date);
        webView = view.findViewById(R.id.rss_content_web);
        if (args.getBoolean("openLinkInApp")) {
            title.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
            // Keeps followed links in this view instead of handing them to a browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(args.getString("link"));
        } else {
            title.setText(args.getString("title"));
            date.setText(args.getString("date"));
            // date must not be null, and an empty date hides its row.
            date.setVisibility(args.getString("date").equals("") ? View.GONE : View.VISIBLE);
            // The link is the base URL, so relative links and images in the body resolve against
            // the item's page.
            webView.loadDataWithBaseURL(args.getString("link"), args.getString("body"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Reached only in link mode, the only mode with the menu enabled, after onCreateView
            // has set webView.
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
