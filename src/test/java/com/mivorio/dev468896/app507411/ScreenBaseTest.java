package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	private static String toolbarTitle(MivorioActivity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString();
	}

	private static boolean showsUp(MivorioActivity screen) {
		return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void listScreenShowsTitleAndUpLeadsToParent() {
		Rss71414 screen = Robolectric.setupActivity(Rss71414.class);
		assertEquals(screen.getString(R.string.Rss71414_activity_title), toolbarTitle(screen));
		assertTrue(showsUp(screen));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast15107.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void listScreenSpacesItsRowsAndShowsTheSwappedCursor() {
		Rss71414 screen = Robolectric.setupActivity(Rss71414.class);
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		assertTrue(recycler.getLayoutManager() instanceof LinearLayoutManager);
		assertFalse(recycler.getLayoutManager() instanceof GridLayoutManager);

		Rect offsets = new Rect();
		recycler.getItemDecorationAt(0).getItemOffsets(offsets, new View(screen), recycler, new RecyclerView.State());
		int space = Math.round(4 * screen.getResources().getDisplayMetrics().density);
		assertEquals(new Rect(space, space, space, space), offsets);

		MatrixCursor rows = new MatrixCursor(new String[] {"_id", "title", "summary", "description", "content", "link",
				"media_link", "pubdate", "_data", "thumb"});
		rows.addRow(new Object[] {1, "One", "", "", "", "http://news.example.com/1", null, null, null, null});
		rows.addRow(new Object[] {2, "Two", "", "", "", "http://news.example.com/2", null, null, null, null});
		screen.swapCursor(rows);
		assertEquals(2, recycler.getAdapter().getItemCount());
	}

	@Test
	public void detailScreenShowsTitleAndUpFinishesBackToTheScreenBelow() {
		// The services are not this test's concern: binding them is refused.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.declareActionUnbindable("com.mivorio.dev468896.app507411.audio.action.START");
		app.declareActionUnbindable("com.mivorio.dev468896.app507411.AudioCache.action.START");
		Podcast15107_Episode screen = Robolectric.setupActivity(Podcast15107_Episode.class);
		assertEquals(screen.getString(R.string.Podcast15107_activity_title), toolbarTitle(screen));
		assertTrue(showsUp(screen));

		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
