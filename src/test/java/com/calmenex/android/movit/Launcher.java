/*
 * main runs this class as a JUnit test so Robolectric can set up the app, then exits with 0 on
 * success and 1 on failure. launch opens the launcher activity and then repeatedly advances the
 * main looper. On each pass it creates and feeds MovitService for every start request and opens
 * every activity the app asked for. start renders each screen, and printTexts walks its views.
 */
package com.calmenex.android.movit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher in Robolectric, as a phone does when its icon is
 * tapped. It does the host's part (time passing, starting what the app asks for) and, for each
 * screen that shows, prints its activity and visible texts and saves a PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args) {
		// Bound services are created for real, as the platform does.
		System.setProperty("robolectric.bindRealServices", "true");
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Counts saved screenshots, so files are numbered from 1 in the order the screens appeared.
	 */
	private int shots;

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent);
		// Twenty steps of 500 ms move the app clock 10 seconds; the 100 ms real sleep gives
		// background threads time to post their results.
		for (int second = 0; second < 20; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(100);
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				// The service is created once, on its first start request; later requests go to
				// the existing instance.
				if (MovitService.getService() == null) {
					Robolectric.buildService(MovitService.class, service).create();
				}
				// onStartCommand is called by hand with flags 0 and start ID 1, because the shadow
				// application only records start requests.
				MovitService.getService().onStartCommand(service, 0, 1);
				System.out.println("== service " + service.getComponent().getShortClassName());
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				start(intent);
			}
		}
	}

	private void start(Intent intent) throws Exception {
		Class<? extends Activity> type = TestSupport.classOf(intent).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// An activity that finishes during setup has no screen to draw, so no file is written for
		// it.
		if (activity.isFinishing()) {
			System.out.println("== " + type.getSimpleName() + " (no screen: finished at once)");
			return;
		}
		View root = activity.getWindow().getDecorView();
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Exact measure and layout at the display size give the decor view real bounds before
		// drawing; without them its size would be zero.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// For example, the third screen, if it is a MovitActivity, is saved as
		// 3-MovitActivity.png.
		File file = new File("target/screens/" + (++shots) + "-" + type.getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + type.getSimpleName() + " -> " + file);
		printTexts(root);
	}

	private void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			CharSequence text = ((TextView) view).getText();
			// An empty field falls back to its hint; views with neither are skipped.
			if (text.length() == 0) {
				text = ((TextView) view).getHint();
			}
			if (text != null && text.length() > 0) {
				System.out.println("   " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
