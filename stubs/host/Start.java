/*
 * Starts the screens one after another in the order the package manager lists them, gives each at
 * most 10 s to settle, and draws screenshots at a fixed 480 by 800 layout.
 */
package com.mivorio.dev468896.app507411;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (see README): Robolectric as the app's host. Launches each launcher screen of
 * the manifest as the Android launcher would, with the stub web server behind the proxy setting,
 * lets it settle and prints its visible text. -Dscreen=Name starts one screen; -Dshot=DIR also
 * saves a PNG of each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void start() throws Exception {
		StubWebServer web = new StubWebServer().useAsProxy();
		ServiceHost.install();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(launcher, 0);
		String only = System.getProperty("screen", "");
		String shot = System.getProperty("shot", "");
		for (ResolveInfo screen : screens) {
			String name = screen.activityInfo.name;
			String simpleName = name.substring(name.lastIndexOf('.') + 1);
			if (!only.isEmpty() && !only.equals(simpleName)) {
				continue;
			}
			Intent intent = new Intent(launcher).setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ActivityController<Activity> controller = Robolectric.buildActivity((Class) Class.forName(name), intent).setup().visible();
			ServiceHost.settle(10000);
			View root = controller.get().getWindow().getDecorView();
			System.out.println("== " + simpleName + " ==");
			print(root);
			if (!shot.isEmpty()) {
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
				Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				new File(shot).mkdirs();
				try (FileOutputStream out = new FileOutputStream(new File(shot, simpleName + ".png"))) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			// Each screen is torn down before the next starts, which a launcher does not do.
			controller.pause().stop().destroy();
		}
		web.stop();
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
