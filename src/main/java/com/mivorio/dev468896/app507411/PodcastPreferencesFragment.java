/*
 * Shows the preferences defined in an XML resource and keeps each list preference's summary set to
 * its chosen entry. It listens for changes only between onResume and onPause.
 */
package com.mivorio.dev468896.app507411;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;
	
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast requires the XML to define DEFAULT_PLAY_MODE as a ListPreference, and onResume
        // relies on this field being non-null.
        playModePreference = (ListPreference)this.findPreference("DEFAULT_PLAY_MODE");
    }


    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // getEntry returns null when the stored value matches no entry, and toString would then
        // throw.
        this.playModePreference.setSummary(this.playModePreference.getEntry().toString());
        
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (sharedPrefs != null) {
            // Registered here and removed in onPause, so the listener is active only while the
            // fragment is resumed.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Called for any changed key in the default preferences. findPreference returns null for
        // keys not on this screen, and instanceof is then false.
        final Preference pref = this.findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
