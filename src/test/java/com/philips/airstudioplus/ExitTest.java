/*
 * Checks the two ways out of MainActivity while the speaker plays from the app's queue, which
 * QueueTest.queueAlbum and playQueueNowAsync set up. The first Back at home shows the double-back
 * toast, and the second leaves the activity open and media control RUNNING. The Exit menu item
 * finishes the activity, stops media control and stops AirService.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.philips.airstack.TestStack;
import com.pv.twonky.mediacontrol.MediaControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Exit: Back at home asks for a second press, which leaves a speaker playing our queue
 * playing (the app goes to the back); menu Exit shuts the stack and the service down.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void backTwiceKeepsOurQueuePlayingAndMenuExitShutsDown() {
		Application app = RuntimeEnvironment.getApplication();
		TestStack stack = TestStack.start(app);
		QueueTest.queueAlbum(stack);
		stack.speaker.playQueueNowAsync();
		// MainActivity is built only after the speaker reports playing from the app's queue, so
		// the Back handling sees that state.
		TestStack.await(() -> stack.speaker.isPlayingFromOurQueue());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.onBackPressed();
		assertEquals(app.getString(R.string.toast_backgroundapp_doubleback), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		TestStack.await(() -> true);
		// After the second Back the activity must not be finishing.
		assertFalse(activity.isFinishing());
		assertEquals(MediaControl.RunState.RUNNING, MediaControl.getRunState());

		shadowOf(activity).clickMenuItem(R.id.action_exit);
		TestStack.await(() -> activity.isFinishing());
		assertEquals(MediaControl.RunState.STOPPED, MediaControl.getRunState());
		// The stopped service is matched by its class name as a string.
		assertEquals("com.philips.airstack.AirService", shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
