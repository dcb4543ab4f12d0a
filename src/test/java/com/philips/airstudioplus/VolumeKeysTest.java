package com.philips.airstudioplus;

import android.view.KeyEvent;

import com.philips.airstack.TestStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J9 volume keys: each press steps the current speaker's volume by 2 through MainActivity's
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

		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 42);

		// Quick presses build on the newest request.
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 38);
	}
}
