/*
 * Drives app startup under Robolectric. It builds the splash activity, starts by hand the service
 * the splash asked for, and waits for the splash timer to request the next screen. It then builds
 * that screen from the recorded intent. screen() renders each reached screen after idling the main
 * looper, so posted work and layout have run first.
 */
package com.philips.airstudioplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.philips.airstack.AirService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher activity, SplashActivity, under Robolectric as Android
 * would, and writes a PNG of each screen it reaches to target/screens/. No speakers and no
 * fixtures: the licence check keeps the media stack stopped, as a user would see it.
 * Run with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The launcher creates the splash screen, which starts the AirService.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		screen(splash, "splash");
		// Robolectric records started services instead of running them, so the recorded intent is
		// taken here and the service is created and started by hand, with flags 0 and start id 1.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AirService.class, serviceIntent).create().startCommand(0, 1);

		// The splash opens the next screen from its own timer thread after SPLASH_DURATION.
		Intent next = null;
		// Polls in 100 ms steps, at most (SPLASH_DURATION + 5000) / 100 times rounded up. Idling
		// the main looper each step runs whatever the timer thread posted, which is what makes the
		// start intent show up.
		for (long waited = 0; next == null && waited < SplashActivity.SPLASH_DURATION + 5000; waited += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the splash screen opened nothing");
		}
		// A recorded intent is not launched, so its target class is loaded by name and built with
		// the same intent, which lets its extras reach onCreate.
		Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity nextActivity = Robolectric.buildActivity(nextClass, next).setup().get();
		screen(nextActivity, nextClass.getSimpleName());
	}

	/** Draws the activity's window into target/screens/NAME.png and prints the file's name. */
	private static void screen(Activity activity, String name) throws Exception {
		// Idling lets layout finish so the decor view has a size; Bitmap.createBitmap throws for a
		// width or height of 0.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// The path is relative to the process working directory; mkdirs creates the folder on
		// first use and does nothing once it exists.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + file.getPath());
	}
}
