/*
 * Handles intents from the notification's buttons. Exit shuts the stack down without a speaker
 * lookup. Every other action first finds the renderer by UUID and drops the intent if there is
 * none. Play and stop send the command and then block for up to two seconds waiting for the
 * speaker's state to move, and previous, next and update redraw from the state as it is. A redraw
 * edits the layouts of the notification already posted under AirService.NOTIFICATION_ID and posts
 * it again.
 */
package com.philips.airstack;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import com.philips.airupnp.R;

/**
 * Receives the button presses of the foreground notification that AirService posts and acts on
 * the speaker whose UUID is in the intent's "UUID" extra: play/pause toggles, stop, previous,
 * next, exit shuts the app down, and UPDATE refreshes the notification's play and pause buttons.
 */
public class AirNotificationActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String uuid = intent.getStringExtra(AirService.UUID);
		ALog.d(ALog.TAG_NOTIFICATION, "AirNotificationActionReceiver::onReceive() action:" + action + ", uuid:" + uuid);

		// Checked before the lookup, so exit works even when no speaker matches the UUID.
		if (AirService.EXIT_ACTION.equals(action)) {
			// Removes the notification, then stops the stack and the service.
			AirController.instance().goBackgroundService();
			AirController.instance().shutdown();
			return;
		}

		AirDMR dmr = AirController.instance().getDMR(uuid);
		if (dmr == null) {
			ALog.e(ALog.TAG_NOTIFICATION, "AirNotificationActionReceiver::onReceive() no DMR for uuid:" + uuid);
			return;
		}

		// LARGE_PLAY_ACTION and SMALL_PLAY_ACTION are the same string, and so are the two stops.
		if (AirService.LARGE_PLAY_ACTION.equals(action)) {
			// The state is read before the command so the wait knows which way it should move.
			// Playing or transitioning pauses, paused resumes, and anything else starts the queue.
			AirDMR.MediaStatus before = dmr.getState();
			if (isPlaying(before)) {
				dmr.pause();
			} else if (before == AirDMR.MediaStatus.PAUSED) {
				dmr.resume();
			} else {
				// The wait asks for the opposite of the earlier state. Example: PAUSED waits for
				// playing. If PLAYING arrives within two seconds, toggled is false and pause shows
				// from the real state; otherwise toggled is true and the still-paused state is
				// flipped, so pause shows either way.
				dmr.playQueueAsync();
			}
			// While the speaker still reports the old state, the buttons show the requested one.
			updateNotification(context, dmr, !awaitPlaying(dmr, !isPlaying(before)));
		} else if (AirService.LARGE_STOP_ACTION.equals(action)) {
			// Whether or not the wait succeeds, the buttons end with play shown. A non-playing
			// state shows play directly, and a still-playing one is flipped by toggled.
			dmr.stopAsync();
			// A stopped speaker shows play; one still reporting playing is shown the other way.
			updateNotification(context, dmr, !awaitPlaying(dmr, false));
		} else if (AirService.PREVIOUS_ACTION.equals(action)) {
			dmr.skipPreviousAsync();
			// Skips do not wait; the buttons follow the state at this moment, untoggled.
			updateNotification(context, dmr, false);
		} else if (AirService.NEXT_ACTION.equals(action)) {
			dmr.skipNextAsync();
			updateNotification(context, dmr, false);
		} else if (AirService.UPDATE_ACTION.equals(action)) {
			updateNotification(context, dmr, false);
		}
	}

	/**
	 * Waits up to two seconds for the speaker to report the playing state asked for, which it
	 * does from its own thread; true when it does.
	 */
	private static boolean awaitPlaying(AirDMR dmr, boolean playing) {
		// At most 20 sleeps of 100 ms, two seconds, on the thread running onReceive, ending early
		// once the state matches. An interrupt ends the wait and the final check decides.
		for (int i = 0; i < 20 && isPlaying(dmr.getState()) != playing; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		// The state is read once more, so a change during the last sleep still counts.
		return isPlaying(dmr.getState()) == playing;
	}

	/**
	 * A speaker moving to a track (TRANSITIONING) counts as playing.
	 */
	private static boolean isPlaying(AirDMR.MediaStatus state) {
		return state == AirDMR.MediaStatus.PLAYING || state == AirDMR.MediaStatus.TRANSITIONING;
	}

	/**
	 * Shows the pause button while the speaker plays and the play button otherwise. With
	 * toggled set, the other one is shown: a play/pause request was just sent and the speaker's
	 * state does not show it yet.
	 */
	public static void updateContentView(RemoteViews views, AirDMR dmr, boolean toggled) {
		// Example: PAUSED with toggled true gives playing true, so pause is visible and play gone.
		// Exactly one of the two buttons is visible.
		boolean playing = isPlaying(dmr.getState());
		if (toggled) {
			playing = !playing;
		}
		views.setViewVisibility(R.id.pause, playing ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.play, playing ? View.GONE : View.VISIBLE);
	}

	/**
	 * Updates the buttons of the posted notification, if there is one, and posts it again.
	 */
	private static void updateNotification(Context context, AirDMR dmr, boolean toggled) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns only this app's posted notifications (API 23 and up), matched here by id alone.
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			if (posted.getId() == AirService.NOTIFICATION_ID) {
				Notification note = posted.getNotification();
				// Either layout field may be null; each one present gets the same button state.
				if (note.contentView != null) {
					updateContentView(note.contentView, dmr, toggled);
				}
				if (note.bigContentView != null) {
					updateContentView(note.bigContentView, dmr, toggled);
				}
				// Posting again under the same id replaces the notification in place, which is how
				// the edited RemoteViews take effect.
				manager.notify(AirService.NOTIFICATION_ID, note);
				ALog.d(ALog.TAG_NOTIFICATION, "AirNotificationActionReceiver: notification updated for DMR: " + dmr.getName());
			}
		}
	}
}
