/*
 * Opens PodcastPreferences and finds the play-mode ListPreference in the fragment at
 * podcast_pref_content. It checks that the summary follows the chosen entry and that
 * getDefaultPlayMode returns the stored choice. It also checks the toolbar title and that the home
 * item closes the screen.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void screenShowsThePlayModeAndAChangedChoiceIsUsed() {
		PodcastPreferences screen = Robolectric.setupActivity(PodcastPreferences.class);
		// Pending main-thread work runs before the fragment and its preferences are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		String[] entries = screen.getResources().getStringArray(R.array.play_mode_entries);
		assertEquals(screen.getString(R.string.options_menu_preferences), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
		// Before any choice is made, the summary shows the first entry and the play mode is
		// STREAM.
		assertEquals(entries[0], playMode.getSummary().toString());
		assertEquals(PlaybackSource.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// The stored value is the enum constant's name. Setting it moves the summary to the second
		// entry and makes getDefaultPlayMode return DOWNLOAD.
		playMode.setValue(PlaybackSource.DOWNLOAD.name());
		assertEquals(entries[1], playMode.getSummary().toString());
		assertEquals(PlaybackSource.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

		// Selecting the home item must finish the screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}
}
