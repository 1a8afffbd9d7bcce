/*
 * Shows the podcast settings screen: a preference fragment placed below a toolbar, with Up closing
 * the activity. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE setting, which that
 * fragment's list edits, from the default shared preferences.
 */
package com.mivorio.dev468896.app507411;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity  {
    protected Toolbar toolbar = null;

    /**
     * Gives STREAM when the setting is unset. valueOf throws if the stored value is not a
     * PlaybackSource constant name, so the list's entry values must be those names.
     */
    public static PlaybackSource getDefaultPlayMode(Context context) {
        PlaybackSource playMode = PlaybackSource.STREAM;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            final String playModeStr = preferences.getString("DEFAULT_PLAY_MODE", PlaybackSource.STREAM.name());
            playMode = PlaybackSource.valueOf(playModeStr);
        }
        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_preferences_layout);
        
        // Runs on every onCreate, including recreation after a configuration change, so the
        // container always holds one new fragment.
        this.getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();
        
        // The action bar is replaced only if the layout contains a toolbar. Otherwise the theme's
        // own action bar, if any, is set up below.
        this.toolbar = this.findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            this.setSupportActionBar(this.toolbar);
        }
        
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	actionBar.show();
        	actionBar.setDisplayShowHomeEnabled(false);
        	actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the activity. The item still goes to super afterwards, and its result is
            // returned.
            case android.R.id.home: {
                this.finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.c(this);
    }
}
