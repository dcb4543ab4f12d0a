/*
 * Plays the album on the default speaker, sends MainActivity to the background and drives the
 * speaker through the posted notification. shown waits for the notification and inflates its
 * expanded view. press clicks a button in that view and lets the main looper deliver the result.
 * showsPlay reads which of play and pause is visible. Each press is checked against the device's
 * status or play index, and close ends with MediaControl stopped, the service stopped and no
 * notification.
 */
package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.philips.airstudioplus.MainActivity;
import com.philips.airupnp.R;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.RendererStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app going to the background while the speaker plays our queue posts the notification,
 * and its buttons act on the speaker through AirNotificationActionReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

	/** The posted notification's expanded view, as the notification shade shows it. */
	private View shown() {
		Notification note = TestStack.await(() -> shadowOf(manager).getNotification(AirService.NOTIFICATION_ID));
		// Applying the RemoteViews gives real views whose texts, visibility and clicks can be
		// checked. Each call builds a fresh copy from the current notification.
		return note.bigContentView.apply(app, new FrameLayout(app));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Presses the button of the posted notification. */
	private void press(int id) {
		shown().findViewById(id).performClick();
		// Idles the main looper once so the click reaches its receiver before the caller waits for
		// the effect.
		TestStack.await(() -> true);
	}

	private boolean showsPlay() {
		// Play is shown when paused or stopped: play visible and pause gone.
		return shown().findViewById(R.id.play).getVisibility() == View.VISIBLE
				&& shown().findViewById(R.id.pause).getVisibility() == View.GONE;
	}

	@Test
	public void backgroundWhilePlayingPostsNotificationWhoseButtonsDriveTheSpeaker() {
		TestStack stack = TestStack.start(app);
		stack.speaker.addContainerToQueueAsync(new AirTwonkyMediaContainerObject(stack.album.getBookmark()));
		// All three must hold: the device plays, AirDMR reports PLAYING, and the playback comes
		// from the app's queue.
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PLAYING
				&& stack.speaker.getState() == AirDMR.MediaStatus.PLAYING && stack.speaker.isPlayingFromOurQueue());

		// In the background the notification is posted; back in the app it goes.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.pause();
		// Waits until the notification exists before resuming.
		shown();
		main.resume();
		// Checked without waiting: by the time resume returns, the notification must be gone.
		assertNull(shadowOf(manager).getNotification(AirService.NOTIFICATION_ID));
		main.pause();
		View view = shown();
		assertEquals(TestStack.SPEAKER_NAME, text(view, R.id.notification_speaker));
		assertEquals("The Artist", text(view, R.id.notification_artist));
		assertEquals("Track One", text(view, R.id.notification_track_title));
		// While playing, pause is shown and play is hidden.
		assertFalse(showsPlay());
		// called again on the same track (as onDestroy does after onPause), it stays the same
		AirService.goForeground();
		assertEquals("Track One", text(shown(), R.id.notification_track_title));

		press(R.id.pause);
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PAUSED_PLAYBACK && showsPlay());
		press(R.id.play);
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PLAYING && !showsPlay());
		press(R.id.next);
		// Next moves the device to the second queue entry, index 1. Prev returns to index 0 and
		// keeps playing.
		TestStack.await(() -> stack.speakerDevice.playIndex() == 1);
		press(R.id.prev);
		TestStack.await(() -> stack.speakerDevice.playIndex() == 0 && stack.speakerDevice.status() == RendererStatus.PLAYING);

		press(R.id.stop);
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.STOPPED);
		// After stop, the notification offers play again.
		TestStack.await(() -> showsPlay());

		// Close shuts the app down: notification, stack and service.
		press(R.id.close);
		// Close must stop MediaControl, stop the service and cancel the notification.
		TestStack.await(() -> MediaControl.getRunState() == MediaControl.RunState.STOPPED);
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertNull(shadowOf(manager).getNotification(AirService.NOTIFICATION_ID));
	}
}
