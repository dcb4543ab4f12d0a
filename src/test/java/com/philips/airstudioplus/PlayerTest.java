/*
 * Tests the player fragment through MainActivity. setUp starts the stack and, only when the
 * speaker's queue is empty, queues the album and waits for three items and PLAYING, so later tests
 * reuse that queue. tearDown pauses the activity controller. Each test opens the player with
 * openPlayer, taps views and then waits on the speaker device's reported state, since the app's
 * speaker calls are asynchronous.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.philips.airstack.AirDMR;
import com.philips.airstack.AirIntents;
import com.philips.airstack.AirTwonkyMediaContainerObject;
import com.philips.airstack.AirTwonkyMediaPlayableNetworkObject;
import com.philips.airstack.TestStack;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.StandInNetwork;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Now playing: the player opened through MainActivity on the stand-in speaker playing the
 * album from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private TestStack stack;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		stack = TestStack.start(RuntimeEnvironment.getApplication());
		if (stack.speaker.getQueueSize() == 0) {
			stack.speaker.addContainerToQueueAsync(new AirTwonkyMediaContainerObject(stack.album.getBookmark()));
			TestStack.await(() -> stack.speaker.getQueueSize() == 3
					&& stack.speakerDevice.status() == RendererStatus.PLAYING);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Only pause is driven here. The activity is not stopped or destroyed.
		controller.pause();
	}

	private void openPlayer(AirDMR dmr) {
		activity.setCurrentDMR(dmr);
		activity.showDMRPlayerLayout();
		// The play/pause button appearing shows that the player layout is in place.
		TestStack.await(() -> activity.findViewById(R.id.player_playpause) != null);
	}

	/**
	 * The unchecked cast is resolved at the caller's assignment, so a view of the wrong type
	 * throws there.
	 */
	private <T> T view(int id) {
		return (T) activity.findViewById(id);
	}

	private int topType() {
		// The main looper is idled first so that pending fragment transactions have run. A top
		// fragment that is not a ContentFragment throws ClassCastException.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return ((ContentFragment) top).getType();
	}

	@Test
	public void playerShowsTrackAndDrivesTheSpeaker() {
		openPlayer(stack.speaker);
		TextView title = view(R.id.player_track_title);
		Button playPause = view(R.id.player_playpause);
		Button previous = view(R.id.player_previous);
		Button next = view(R.id.player_next);
		TestStack.await(() -> "Track One".equals(title.getText().toString()));
		assertEquals(TestStack.SPEAKER_NAME, ((TextView) view(R.id.player_dmr_name)).getText().toString());
		// the track's album art, served as image/jpeg
		ImageView art = view(R.id.player_album_art);
		// The art is compared by identity: the ImageView must show the very Bitmap object the
		// speaker holds.
		TestStack.await(() -> stack.speaker.getAlbumArt() != null
				&& ((BitmapDrawable) art.getDrawable()).getBitmap() == stack.speaker.getAlbumArt());
		// On track one of three, Previous is disabled and Next is enabled. After two Nexts, at
		// index 2, this is reversed.
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());

		// Play/pause toggles: the button reads "Play" while paused and "Pause" while playing.
		playPause.performClick();
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PAUSED_PLAYBACK
				&& "Play".equals(playPause.getText().toString()));
		playPause.performClick();
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PLAYING
				&& "Pause".equals(playPause.getText().toString()));

		next.performClick();
		next.performClick();
		TestStack.await(() -> stack.speakerDevice.playIndex() == 2 && "Track Three".equals(title.getText().toString()));
		assertFalse(next.isEnabled());
		assertTrue(previous.isEnabled());
		previous.performClick();
		TestStack.await(() -> stack.speakerDevice.playIndex() == 1 && "Track Two".equals(title.getText().toString()));

		// one at a time, as a user taps: each play mode change re-reads the speaker's modes
		((ToggleButton) view(R.id.player_shuffle)).performClick();
		// The wait for RANDOM comes before the next toggle.
		TestStack.await(() -> stack.speakerDevice.playModes().contains(PlayMode.RANDOM));
		((ToggleButton) view(R.id.player_repeat)).performClick();
		((ToggleButton) view(R.id.player_mute)).performClick();
		// Mute is turned off again right after this, so the volume check below also expects the
		// speaker to be unmuted.
		TestStack.await(() -> stack.speakerDevice.playModes().containsAll(EnumSet.of(PlayMode.RANDOM, PlayMode.REPEAT_ALL))
				&& stack.speakerDevice.muted() && stack.speaker.isMute());
		((ToggleButton) view(R.id.player_mute)).performClick();

		// as a drag on the bar does
		ReflectionHelpers.callInstanceMethod(view(R.id.player_volume), "setProgressInternal",
				ClassParameter.from(int.class, 63), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		// The reflected setProgressInternal call sets progress 63 with fromUser true and animate
		// false, so the bar's listener handles it as a user drag. The speaker must then report 63
		// percent.
		TestStack.await(() -> stack.speakerDevice.volumePercent() == 63 && !stack.speakerDevice.muted());

		((Button) view(R.id.player_stop)).performClick();
		// Stop sets the device to STOPPED and the button to "Play", and a further tap plays again.
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.STOPPED
				&& "Play".equals(playPause.getText().toString()));
		playPause.performClick();
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PLAYING);

		((Button) view(R.id.player_queue)).performClick();
		// The queue opens as type 3, Back returns to the player (type 2) and the equalizer opens
		// as type 4.
		assertEquals(3, topType());
		activity.onBackPressed();
		assertEquals(2, topType());
		((Button) view(R.id.player_equalizer)).performClick();
		assertEquals(4, topType());
	}

	@Test
	public void volumeFromTheSpeakerIsIgnoredWhileOurOwnChangeIsInFlight() {
		openPlayer(stack.speaker);
		SeekBar volume = view(R.id.player_volume);
		int shown = volume.getProgress();
		// The flag is a static field on DMRPlayerFragment, so it is set here and cleared at 854.
		DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = true;
		// The new volume always differs from the one shown: 30 if the bar shows 20, otherwise 20.
		int other = shown == 20 ? 30 : 20;
		AtomicInteger reports = new AtomicInteger();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reports.incrementAndGet();
			}
		}, new IntentFilter(AirIntents.createDeviceAction(TestStack.SPEAKER_UUID, "DMR_VOLUME_CHANGED")));
		stack.speaker.setVolume(other);
		// Once one DMR_VOLUME_CHANGED broadcast for this speaker has arrived, the bar must still
		// show the old value.
		TestStack.await(() -> reports.get() == 1);
		TestStack.await(() -> true);
		assertEquals(shown, volume.getProgress());

		DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = false;
		stack.speaker.setVolume(45);
		// With the flag cleared, a speaker change to 45 must move the bar.
		TestStack.await(() -> volume.getProgress() == 45);
	}

	@Test
	public void failedPlayAndQueueOperationsShowTheirMessage() {
		openPlayer(stack.speaker);
		// The bookmark names a server uuid that is not on the network, so removing this object (at
		// index 7) and playing it both fail. Each failure toast names the title "Lost Song".
		AirTwonkyMediaPlayableNetworkObject missing = new AirTwonkyMediaPlayableNetworkObject(
				"uuid:nowhere,42", "Lost Song", null, null, null, null, 0);
		stack.speaker.removeFromQueueAsync(missing, 7);
		TestStack.await(() -> "Failed to remove Lost Song from queue".equals(ShadowToast.getTextOfLatestToast()));
		stack.speaker.playNowAsync(missing);
		TestStack.await(() -> "Failed to play Lost Song".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void trackWithAnArtistButNoTitleIsReportedPlaying() {
		// A second speaker uses the same capabilities file. The receiver counts broadcasts that
		// match its actions filter for 0x80.
		TestStack.putPhilipsSpeaker("uuid:untitled", "Study", "/caps.json");
		AirDMR dmr = TestStack.awaitSpeaker("uuid:untitled");
		AtomicInteger playing = new AtomicInteger();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				playing.incrementAndGet();
			}
		}, dmr.getActionsFilter(0x80));
		// The track has a null title, artist "Nobody" and duration 180. Playing it must still
		// produce at least one matching broadcast.
		String track = stack.musicFolder.addTrack(null, "Nobody", null, null, 180, TestStack.url("/n.mp3")).getBookmark();
		dmr.playNowAsync(new AirTwonkyMediaPlayableNetworkObject(track, null, "Nobody", null, null, null, 0));
		TestStack.await(() -> playing.get() > 0);
	}

	@Test
	public void speakerGoingOfflineShowsTheOfflineDialog() {
		TestStack.putPhilipsSpeaker("uuid:leaving", "Kitchen", "/caps.json");
		openPlayer(TestStack.awaitSpeaker("uuid:leaving"));
		// Taking the speaker off while its player is open must show a dialog titled "Kitchen is
		// offline". The wait checks for null because no dialog may exist yet.
		StandInNetwork.takeOff("uuid:leaving");
		TestStack.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && "Kitchen is offline".equals(shadowOf(dialog).getTitle().toString());
		});
	}
}
