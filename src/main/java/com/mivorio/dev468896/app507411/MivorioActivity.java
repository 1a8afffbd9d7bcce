/*
 * Gives every screen one creation sequence: the subclass sets its layout, the support Toolbar
 * becomes the action bar when enabled, and Up is shown for detail screens or screens with a
 * reachable parent. After creation, an ad reload is posted to the main thread, and a default
 * swatch of -1 is sent unless the screen colours its own window. ActivityHelper resolves the
 * parent from getParentClassNamesArray and the package manager. onOptionsItemSelected uses the
 * same lookup when Up is pressed. Menu icons can be tinted from the toolbar theme.
 */
package com.mivorio.dev468896.app507411;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: lays out the screen, installs the support Toolbar as action bar and leads
 * Up/Home to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Finds the parent screen of a screen from its parent class names.
	 */
	public static class ActivityHelper {

		/**
		 * The parent is the first class named by getParentClassNamesArray (relative to the
		 * package), when it is declared in the manifest and is not the screen itself. Only the
		 * "material" navigation style leads Up to a parent. A launcher screen has no parent.
		 */
		public boolean isParentReachable(MivorioActivity activity, String style) {
			// Because && stops at the first false, getParentClass runs only when the style
			// matches.
			return "material".equals(style) && getParentClass(activity) != null;
		}

		static Class<?> getParentClass(MivorioActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names.length == 0) {
				return null;
			}
			try {
				// The name is relative to the package: with package p and names[0] "Main", p.Main
				// is loaded. A missing class throws, and the catch turns that into null.
				Class<?> parent = Class.forName(activity.getPackageName() + "." + names[0]);
				if (parent == activity.getClass()) {
					return null;
				}
				// Lists this package's launcher entry points, so a screen that can be started from
				// the home screen never gets a parent.
				Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
				for (ResolveInfo screen : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
					if (screen.activityInfo.name.equals(activity.getClass().getName())) {
						return null;
					}
				}
				// Only checks that the parent is declared in the manifest. getActivityInfo throws
				// NameNotFoundException otherwise, and the catch turns it into null.
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
				return parent;
			} catch (Exception e) {
				return null;
			}
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** A detail screen shows Up and finishes back to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/** True when the screen colours its window itself and gives its own swatch. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called once the screen is up, to load the ad again. */
	public void onDelayedAdLoad() {
	}

	/** Colours from the toolbar; -1, -1 when none is known, the screen then uses its theme. */
	protected void onToolbarSwatchReady(int baseColor, int textSwatchColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById below, since the toolbar exists only once the layout is
		// set.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		// Up is shown when either condition holds; the click itself is handled in
		// onOptionsItemSelected.
		if (actionBar != null && (isDetailActivity() || isParentReachable())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		// Handler() binds to this thread's looper, so run happens on a later turn of the main
		// loop, after onCreate returns. A screen finished in the meantime skips the ad load.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!getHandleCustomWindowColor()) {
			// Skipped when the screen colours its window itself; otherwise -1, -1 tells the
			// subclass to keep its theme colours.
			onToolbarSwatchReady(-1, -1);
		}
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public void setToolbarTitle(String title) {
		setTitle(title);
	}

	/**
	 * Ends a screen's menu creation. With tintIcons, the menu icons take the toolbar theme's
	 * control colour, so dark icons show on the toolbar.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		int theme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (tintIcons && theme != 0) {
			int color = ThemeAttributes.getControlColor(ThemeAttributes.getThemedContext(this, theme));
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				Drawable icon = item.getIcon();
				if (icon != null) {
					// mutate keeps the tint from spreading to other drawables that share the same
					// constant state. wrap lets DrawableCompat apply the tint on older platforms.
					icon = DrawableCompat.wrap(icon.mutate());
					DrawableCompat.setTint(icon, color);
					item.setIcon(icon);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up/Home: a detail screen finishes back to the screen below it; another screen goes to its
	 * parent, reusing it if it is on the back stack.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				// A detail screen skips the parent lookup altogether.
				finish();
				return true;
			}
			// isParentReachable is the subclass's decision, but getParentClass still runs the
			// manifest and launcher checks. A null here falls through to the default handling.
			Class<?> parent = isParentReachable() ? ActivityHelper.getParentClass(this) : null;
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
				// delivers the intent to that instance instead of recreating it. Without them, Up
				// would stack a new copy of the parent.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				// Finishes this screen so it does not stay behind the parent on the back stack.
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
