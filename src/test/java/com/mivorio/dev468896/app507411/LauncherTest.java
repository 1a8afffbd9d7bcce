/*
 * Finds every launcher activity the manifest declares for this package and starts each one under
 * Robolectric, with the stub web server running and ServiceHost installed. For each screen it
 * checks that the toolbar title equals the activity's label and that no navigation icon is shown.
 * setUp starts the server before any screen is built, and tearDown stops it after the test.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Each launcher entry of the manifest starts its screen with its title on the toolbar and no Up. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private StubWebServer web;

	@Before
	public void setUp() throws Exception {
		web = TestWeb.start();
		ServiceHost.install();
	}

	@After
	public void tearDown() {
		web.stop();
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void launcherScreensShowTheirTitles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
		// Exactly three launcher entries are expected, so adding or removing one in the manifest
		// changes this number.
		assertEquals(3, screens.size());
		for (ResolveInfo screen : screens) {
			Intent intent = new Intent(launcher).setClassName(app, screen.activityInfo.name);
			// The class is known only at runtime by its name, so it is cast to a raw Class. This
			// is why the unchecked and rawtypes warnings are suppressed.
			ActivityController<Activity> controller = Robolectric.buildActivity((Class) Class.forName(screen.activityInfo.name), intent).setup();
			ServiceHost.settle(3000);
			Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
			assertEquals(app.getString(screen.activityInfo.labelRes), toolbar.getTitle().toString());
			// The activity name is the assertion message, so a failure names the screen that shows
			// an Up icon.
			assertNull(screen.activityInfo.name, toolbar.getNavigationIcon());
			// Each screen is taken through pause, stop and destroy before the next one is built.
			controller.pause().stop().destroy();
		}
	}
}
