/*
 * Checks the app's launch path. Media control is initialised and started directly, then
 * SplashActivity is built. Robolectric records the service start without running it, so AirService
 * is built from the captured intent and given a start command. The test waits for the intro to
 * open and the splash to finish. Once the service reports running, a second splash must open
 * MainActivity straight away and finish.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.philips.airstack.AirService;
import com.philips.airstack.TestStack;
import com.philips.airstudioplus.intro.IntroActivity;
import com.pv.twonky.mediacontrol.MediaControl;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen starts the stack, then opens the intro or, with the service running, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void splashStartsServiceThenIntroAndLaterStraightToMain() {
		Application app = RuntimeEnvironment.getApplication();
		MediaControl.init(app);
		MediaControl.start(app, null);

		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AirService.class.getName(), service.getComponent().getClassName());
		// The service receives startCommand with flags 0 and start id 1.
		Robolectric.buildService(AirService.class, service).create().startCommand(0, 1);

		// First run: after the splash delay the intro opens and the splash finishes.
		Intent next = TestStack.await(new Callable<Intent>() {
			// The awaited callable returns the next started activity's intent, and that result
			// becomes next.
			public Intent call() {
				return shadowOf(splash).getNextStartedActivity();
			}
		});
		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		TestStack.await(() -> splash.isFinishing());

		// With the service running, a new splash goes straight to the main screen.
		TestStack.await(new Callable<Boolean>() {
			public Boolean call() {
				return AirService.isServiceRunning();
			}
		});
		// This splash is checked with no wait, so MainActivity must already have been started by
		// the end of setup.
		Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
