/*
 * Checks the background notification's text against how many speakers play the app's queue. With
 * the default speaker and a second one both playing the album, it shows the streaming title and
 * the multiple-speakers text. With both stopped, it shows the plain app title and no text.
 * MainActivity's pause posts the notification and resume withdraws it.
 */
package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.philips.airstudioplus.MainActivity;
import com.philips.airupnp.R;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The background notification with several speakers playing our queue, and none. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSpeakersTest {

	@Test
	public void severalSpeakersGetTheSharedNotificationAndNoneThePlainOne() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		TestStack stack = TestStack.start(app);
		// A second speaker with the same capabilities file, awaited until AirController holds it
		// online.
		StandInDevice kitchenDevice = TestStack.putPhilipsSpeaker("uuid:test-kitchen", "Kitchen", "/caps.json");
		AirDMR kitchen = TestStack.awaitSpeaker("uuid:test-kitchen");
		for (AirDMR dmr : new AirDMR[] {stack.speaker, kitchen}) {
			// Each speaker gets the album queued separately, so both end up playing from the app's
			// queue.
			dmr.addContainerToQueueAsync(new AirTwonkyMediaContainerObject(stack.album.getBookmark()));
		}
		TestStack.await(() -> stack.speaker.isPlayingFromOurQueue() && kitchen.isPlayingFromOurQueue());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Pausing the activity sends the app to the background, which posts the notification the
		// await then fetches.
		main.pause();
		Notification note = TestStack.await(() -> shadowOf(manager).getNotification(AirService.NOTIFICATION_ID));
		assertEquals(app.getString(R.string.streaming_title), shadowOf(note).getContentTitle());
		assertEquals(app.getString(R.string.multiple_speakers_playing), shadowOf(note).getContentText());

		// The app is resumed before the stops, so the next pause posts a fresh notification that
		// reflects no playback.
		main.resume();
		stack.speaker.stop();
		kitchen.stop();
		// The wait is on the devices' own status, so both stops have taken effect before the app
		// goes to the background again.
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.STOPPED
				&& kitchenDevice.status() == RendererStatus.STOPPED);
		main.pause();
		note = TestStack.await(() -> shadowOf(manager).getNotification(AirService.NOTIFICATION_ID));
		assertEquals(app.getString(R.string.airstudio), shadowOf(note).getContentTitle());
		assertNull(shadowOf(note).getContentText());
	}
}
