/*
 * Robolectric tests of the toolbar on two screens: the list screen Rss71414 shows its title
 * without an Up arrow and leaves Home unhandled, while the detail screen Podcast15107_Episode
 * shows Up and finishes on Home without starting another screen. Two helpers read the title and
 * the Up flag from each screen's Toolbar and support action bar.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/**
	 * Reads the title of the view with id toolbar; it throws if the screen has no such view or the
	 * title is null.
	 */
	private static String toolbarTitle(MivorioActivity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
	}

	/**
	 * True when the DISPLAY_HOME_AS_UP bit is set among the action bar's display options, which is
	 * when the Up arrow shows.
	 */
	private static boolean showsUp(MivorioActivity screen) {
		return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void listScreenShowsTitleAndNoUp() {
		Rss71414 screen = Robolectric.setupActivity(Rss71414.class);
		assertEquals(screen.getString(R.string.Rss71414_activity_title), toolbarTitle(screen));
		assertFalse(showsUp(screen));

		// On a top screen Home must go unhandled (false), start nothing and leave the screen open.
		assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void detailScreenShowsTitleAndUpFinishesBackToTheScreenBelow() {
		// The services are not this test's concern: binding them is refused.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// These must be declared before setupActivity, which runs the screen through create, start
		// and resume, where a bind would be attempted.
		app.declareActionUnbindable("com.mivorio.dev468896.app507411.audio.action.START");
		app.declareActionUnbindable("com.mivorio.dev468896.app507411.AudioCache.action.START");
		Podcast15107_Episode screen = Robolectric.setupActivity(Podcast15107_Episode.class);
		assertEquals(screen.getString(R.string.Podcast15107_activity_title), toolbarTitle(screen));
		assertTrue(showsUp(screen));

		// Unlike the list screen, Home is handled here: it returns true and finishes this activity
		// rather than starting a parent screen.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
