/*
 * One test resolves the app's launcher activity through the package manager, builds and starts it,
 * runs queued main-looper work, then prints the title and latest toast and saves the decor view as
 * a PNG. Native graphics mode lets the draw produce real pixels, and the qualifiers fix a 1280x800
 * dp landscape mdpi screen.
 */
package com.cylazo.penmemo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app as a launcher does (README: the start command): the manifest's launcher activity
 * with ACTION_MAIN / CATEGORY_LAUNCHER, on the host's own device model. Prints the title and
 * toasts and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// setPackage limits resolution to this app, so no other package's launcher entry is
		// chosen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// The resolved component is set explicitly, so the activity receives the same intent a
		// launcher would send.
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		System.out.println("Launching " + info.activityInfo.name);
		// setup() runs create, start, resume and makes the activity visible; idleMainLooper then
		// drains work posted during startup.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		ShadowLooper.idleMainLooper();

		// Uses the action bar title when an action bar exists, otherwise the activity title.
		System.out.println("Title: " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		View decor = activity.getWindow().getDecorView();
		// Each size is at least 1, because Bitmap.createBitmap rejects zero, which a decor view
		// that was never laid out would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality 100 has no effect; target must already exist under
			// the working directory.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Finishing: " + activity.isFinishing() + "; screen written to target/start.png");
	}
}
