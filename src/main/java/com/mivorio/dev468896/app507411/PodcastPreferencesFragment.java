package com.mivorio.dev468896.app507411;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;
	
    /**
     * Throws when a_4 is still null, which the message ties to being called before super.onCreate.
     */
    @Override
    public final void a() {
        if(this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen prefs = this.a_4.a(this.d_3, this.b());
            
            // Attach the screen to the preference manager, replacing any previous one.
            boolean screenChanged = false;
            android.support.v7.preference.PreferenceManager preferenceManager = this.a_4;
            // The old screen is swapped out only when it differs, so screenChanged stays false on
            // a repeated call with the same screen.
            if(prefs != preferenceManager.c_3) {
                if(preferenceManager.c_3 != null) {
                    preferenceManager.c_3.l();
                }
                
                preferenceManager.c_3 = prefs;
                screenChanged = true;
            }
            
            // Request binding of the new screen once the fragment is ready.
            if(screenChanged && prefs != null) {
                this.b = true;
                // Message 1 is posted only if one isn't already queued, so repeated calls don't
                // stack up.
                if(this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // The screen must contain DEFAULT_PLAY_MODE as a ListPreference; onResume dereferences
            // this field without a null check.
            playModePreference = (ListPreference)this.b().c("DEFAULT_PLAY_MODE");
        }
    }


    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so no changes are delivered
        // while the fragment is paused.
        super.onPause();
        final SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.playModePreference.a((CharSequence)this.playModePreference.f().toString());
        
        final SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen, or that are not list preferences, are ignored.
        final Preference pref = this.a((CharSequence)key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
