/*
 * Checks how MainActivity handles hardware volume keys against a TestStack speaker, and how long
 * its background volume worker lives. press sends a down event and an up event through
 * dispatchKeyEvent. volumeWorkers counts live threads that have a frame in a MainActivity inner
 * class. Each test first sets the speaker to 40 and waits for the device to report it, so every
 * expected value is 40 moved by 2 per press.
 */
package com.philips.airstudioplus;

import android.view.KeyEvent;

import com.philips.airstack.TestStack;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Volume keys: each press steps the current speaker's volume by 2 through MainActivity's
 * volume thread.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeKeysTest {

	static void press(MainActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void volumeKeysStepTheSpeakersVolumeByTwo() {
		TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		stack.speaker.setVolume(40);
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 40);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);

		// One up press: 40 + 2 = 42.
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 42);

		// Quick presses build on the newest request.
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Two quick down presses from 42 give 42 − 2 − 2 = 38. If the second press started from
		// the device's not-yet-updated value, the result would be 40.
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 38);
	}

	/** Live threads running MainActivity's volume worker. */
	static long volumeWorkers() {
		// A thread counts if any frame's class name starts with MainActivity's name plus "$". Code
		// running in any inner or anonymous class of MainActivity is therefore counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName() + "$"))).count();
	}

	@Test
	public void pauseEndsTheVolumeWorkerAndARecreatedScreenReadsTheSpeakersVolumeBack() {
		TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		stack.speaker.setVolume(40);
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 40);
		// The baseline is taken before the activity is built, so threads that already exist are
		// excluded from the comparison.
		long before = volumeWorkers();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().setCurrentDMR(stack.speaker);
		controller.pause().resume().pause().resume();
		// After two pause/resume cycles, exactly one more such thread is live than before, so each
		// pause ends the worker that its resume started.
		TestStack.await(() -> volumeWorkers() == before + 1);

		// Recreated (rotation): 10 s after a press the speaker's volume is read into the new screen.
		MainActivity again = controller.recreate().get();
		press(again, KeyEvent.KEYCODE_VOLUME_UP);
		// In the recreated activity, the press still steps the speaker from 40 to 42. A later
		// change on the speaker to 60 must then show up in the new activity's volumePercent field.
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 42);
		stack.speaker.setVolume(60);
		TestStack.await(() -> again.volumePercent == 60);
	}
}
