/*
 * Shows the current renderer and controls it. onResume copies MainActivity's current device into
 * mDMR, registers two receivers and starts a one-second progress loop; onPause undoes all three.
 * Device broadcasts choose between a volume-only redraw and updateAll, which redraws every part.
 * Volume moves go through MainActivity's queue and come back through VolumeReceiver, while the
 * static flag stops device reports from moving the bar during a change. Controls send commands to
 * mDMR and rely on the resulting broadcasts to redraw.
 */
package com.philips.airstudioplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.MalformedURLException;
import java.net.URL;

import com.actionbarsherlock.app.SherlockFragment;
import com.philips.airstack.ALog;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirError;
import com.philips.airstack.AirIntents;
import com.philips.airstack.AirMediaObject;
import com.philips.airstack.AirMediaPlayableObject;
import com.philips.airstack.WebViewSource;

/**
 * Now playing screen for the current device: device name, track details, album art and progress,
 * the transport and play mode controls, mute and a volume bar, and the ways to the queue and the
 * equalizer.
 */
public class DMRPlayerFragment extends SherlockFragment {

    /**
     * Set by MainActivity's volume worker while the user's own volume change is in flight; volume
     * reports from the device are then not shown.
     */
    public static boolean bIgnoreVolumeChangesFromDMR = false;

    private static final String LOG_CAT = ALog.TAG_PLAYER;

    /**
     * Device events the player follows: offline, sources, playing, stopped, paused, volume, mute,
     * playback error, queue error and queue updated.
     */
    private static final int DMR_EVENTS = 0x8 | 0x40 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800
	    | 0x1000 | 0x2000 | 0x4000;

    /**
     * Milliseconds between progress refreshes.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * Read from MainActivity on every resume and null when no device is chosen; every handler
     * checks it before use.
     */
    private AirDMR mDMR = null;
    private AirDMRReceiver mDMRReceiver = null;
    private VolumeReceiver mVolumeReceiver = null;
    /**
     * Runs mProgressUpdater; onPause must remove the callback from this same handler.
     */
    private Handler mHandler = new Handler();

    private TextView mDMRName;
    private ImageView mAlbumArt;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mAlbum;
    private ProgressBar mProgress;
    private TextView mPosition;
    private TextView mDuration;
    private Button mPrevious;
    private Button mPlayPause;
    private Button mStop;
    private Button mNext;
    private ToggleButton mShuffle;
    private ToggleButton mRepeat;
    private ToggleButton mMute;
    private SeekBar mVolume;
    private Button mQueue;
    private Button mEqualizer;

    /**
     * Reposts itself, so the single post made in onResume becomes a chain that ticks every second
     * until onPause removes it.
     */
    private Runnable mProgressUpdater = new Runnable() {
	@Override
	public void run() {
	    updateProgress();
	    mHandler.postDelayed(this, PROGRESS_INTERVAL);
	}
    };

    /**
     * The framework needs a public no-argument constructor to create this fragment again.
     */
    public DMRPlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.fragment_dmrplayer, container, false);

	mDMRName = (TextView) v.findViewById(R.id.player_dmr_name);
	mAlbumArt = (ImageView) v.findViewById(R.id.player_album_art);
	mTitle = (TextView) v.findViewById(R.id.player_track_title);
	mArtist = (TextView) v.findViewById(R.id.player_track_artist);
	mAlbum = (TextView) v.findViewById(R.id.player_track_album);
	mProgress = (ProgressBar) v.findViewById(R.id.player_progress);
	mPosition = (TextView) v.findViewById(R.id.player_position);
	mDuration = (TextView) v.findViewById(R.id.player_duration);

	mPrevious = (Button) v.findViewById(R.id.player_previous);
	mPrevious.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// Without a device, the button does nothing.
		if (mDMR != null)
		    mDMR.skipPreviousAsync();
	    }
	});

	mPlayPause = (Button) v.findViewById(R.id.player_playpause);
	mPlayPause.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		clickedPlayPause();
	    }
	});

	mStop = (Button) v.findViewById(R.id.player_stop);
	mStop.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (mDMR != null)
		    mDMR.stopAsync();
	    }
	});

	mNext = (Button) v.findViewById(R.id.player_next);
	mNext.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (mDMR != null)
		    mDMR.skipNextAsync();
	    }
	});

	// The toggles act on click with the state the user gave them, so setting their state from the
	// device does not send it back.
	mShuffle = (ToggleButton) v.findViewById(R.id.player_shuffle);
	mShuffle.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (mDMR != null)
		    mDMR.shuffleAsync(mShuffle.isChecked());
	    }
	});

	mRepeat = (ToggleButton) v.findViewById(R.id.player_repeat);
	mRepeat.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		if (mDMR != null)
		    mDMR.repeatAllAsync(mRepeat.isChecked());
	    }
	});

	mMute = (ToggleButton) v.findViewById(R.id.player_mute);
	mMute.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		// Mute is sent through setMute, which has no Async in its name, unlike the other controls.
		if (mDMR != null)
		    mDMR.setMute(mMute.isChecked());
	    }
	});

	mVolume = (SeekBar) v.findViewById(R.id.player_volume);
	mVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's moves are sent; MainActivity's volume worker passes on the newest.
		MainActivity activity = (MainActivity) getActivity();
		// fromUser is false when updateVolume or VolumeReceiver set the bar, so values that came
		// from the device are not sent back to it.
		if (fromUser && activity != null)
		    activity.addToVolumeQueue(progress);
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStopTrackingTouch(SeekBar seekBar) {
	    }
	});

	mQueue = (Button) v.findViewById(R.id.player_queue);
	mQueue.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		    activity.showDMRQueueLayout();
	    }
	});

	mEqualizer = (Button) v.findViewById(R.id.player_equalizer);
	mEqualizer.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		clickedEqualizer();
	    }
	});

	return v;
    }

    @Override
    public void onResume() {
	super.onResume();

	MainActivity activity = (MainActivity) getActivity();
	if (activity == null)
	    return;
	activity.setTitle(R.string.player_screen_title);
	// The current device may have changed since the last resume, so the receivers below are built
	// for the new one.
	mDMR = activity.getCurrentDMR();

	listenToCurrentDMRBroadcasts();
	listenToVolumeBroadcasts();

	// Draws everything at once; the first progress tick follows one second later.
	updateAll();
	mHandler.postDelayed(mProgressUpdater, PROGRESS_INTERVAL);
    }

    @Override
    public void onPause() {
	super.onPause();

	// The loop is stopped first, so no tick runs after the receivers are gone.
	mHandler.removeCallbacks(mProgressUpdater);

	Activity parent = getActivity();
	if (parent != null) {
	    if (mDMRReceiver != null) {
		parent.unregisterReceiver(mDMRReceiver);
		mDMRReceiver = null;
	    }
	    if (mVolumeReceiver != null) {
		parent.unregisterReceiver(mVolumeReceiver);
		mVolumeReceiver = null;
	    }
	}
    }

    // -----------------------
    // 		actions
    // -----------------------

    private void clickedPlayPause() {
	if (mDMR == null)
	    return;
	// Playing pauses, paused resumes, and a stopped device starts our queue again.
	AirDMR.MediaStatus state = mDMR.getState();
	// TRANSITIONING counts as playing, as it does in updateTransport, so the button's label and
	// its action agree.
	if (state == AirDMR.MediaStatus.PLAYING || state == AirDMR.MediaStatus.TRANSITIONING)
	    mDMR.pause();
	else if (state == AirDMR.MediaStatus.PAUSED)
	    mDMR.resume();
	else
	    mDMR.playQueueNowAsync();
    }

    private void clickedEqualizer() {
	MainActivity activity = (MainActivity) getActivity();
	if (activity == null || mDMR == null)
	    return;
	// updateAll hides the button when there is no URL, but the URL is checked here again.
	String soundSettingsURL = mDMR.getSoundSettingsURL();
	if (soundSettingsURL == null)
	    return;
	URL targetURL = null;
	try {
	    targetURL = new URL(soundSettingsURL);
	} catch (MalformedURLException e) {
	    ALog.e(LOG_CAT, "DMRPlayerFragment: bad sound settings URL " + soundSettingsURL);
	    return;
	}
	// The equalizer page is a WebViewSource with no icon, all flags false, titled with the
	// equalizer string.
	WebViewSource source = new WebViewSource(mDMR.getUUID(), getResources().getString(R.string.equalizer),
		null, targetURL, false, false, false);
	activity.showEqualizerWebViewLayout(source);
    }

    // -----------------------
    // 		display
    // -----------------------

    private void updateAll() {
	// An empty name is shown when there is no device.
	mDMRName.setText(mDMR != null ? mDMR.getName() : "");
	updateTrack();
	updateTransport();
	updatePlayModes();
	updateVolume();
	mEqualizer.setVisibility(mDMR != null && mDMR.getSoundSettingsURL() != null ? View.VISIBLE : View.GONE);
    }

    private void updateTrack() {
	AirMediaObject track = mDMR != null ? mDMR.getCurrentTrack() : null;
	if (track == null) {
	    mTitle.setText("");
	    mArtist.setText("");
	    mAlbum.setText("");
	    // Without a track, the default art is set at once and no download starts.
	    mAlbumArt.setImageResource(R.drawable.image_music_art_default);
	} else {
	    mTitle.setText(track.getTitle());
	    mArtist.setText(track.getArtist());
	    mAlbum.setText(track.getAlbum());
	    // The text is set now; the art arrives later from loadAlbumArt.
	    loadAlbumArt();
	}
	updateProgress();
    }

    /**
     * Downloads the album art off the UI thread and shows it there; without art the default image
     * stays.
     */
    private void loadAlbumArt() {
	// Captures the device at start; if mDMR changes before the art arrives, the result is thrown
	// away on the UI thread.
	final AirDMR dmr = mDMR;
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		dmr.downloadAlbumArt();
		final Bitmap art = dmr.getAlbumArt();
		Activity activity = getActivity();
		// A detached fragment discards the art.
		if (activity == null)
		    return;
		activity.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			if (dmr != mDMR)
			    return;
			if (art != null)
			    mAlbumArt.setImageBitmap(art);
			else
			    mAlbumArt.setImageResource(R.drawable.image_music_art_default);
		    }
		});
	    }
	}).start();
    }

    private void updateProgress() {
	AirMediaObject track = mDMR != null ? mDMR.getCurrentTrack() : null;
	// No track, or a track that cannot be played, resets the bar and clears both times.
	if (!(track instanceof AirMediaPlayableObject)) {
	    mProgress.setProgress(0);
	    mPosition.setText("");
	    mDuration.setText("");
	    return;
	}
	AirMediaPlayableObject playable = (AirMediaPlayableObject) track;
	// Asks the device for the current position before the values are read.
	mDMR.updateTrackWithProgress(playable);
	long duration = playable.getDuration();
	long position = playable.getPosition();
	// The bar holds ints of milliseconds, for example a maximum of 215000 for a 3:35 track.
	mProgress.setMax((int) duration);
	mProgress.setProgress((int) position);
	mPosition.setText(formatTime(position));
	mDuration.setText(formatTime(duration));
    }

    private void updateTransport() {
	boolean playing = false;
	if (mDMR != null) {
	    AirDMR.MediaStatus state = mDMR.getState();
	    playing = state == AirDMR.MediaStatus.PLAYING || state == AirDMR.MediaStatus.TRANSITIONING;
	}
	// The label names what a tap will do.
	mPlayPause.setText(playing ? R.string.player_pause : R.string.player_play);
	// Previous and next are off at the first and last track of the queue.
	mPrevious.setEnabled(mDMR != null && !mDMR.isFirstTrackOnQueue());
	// Both buttons are off without a device.
	mNext.setEnabled(mDMR != null && !mDMR.isLastTrackOnQueue());
    }

    private void updatePlayModes() {
	mShuffle.setChecked(mDMR != null && mDMR.isShuffleMode());
	mRepeat.setChecked(mDMR != null && mDMR.isRepeatAllMode());
    }

    private void updateVolume() {
	if (mDMR == null)
	    return;
	mMute.setChecked(mDMR.isMute());
	// Mute is always refreshed; the bar is left alone while the flag is set.
	if (!bIgnoreVolumeChangesFromDMR)
	    mVolume.setProgress(mDMR.getVolume());
    }

    // "m:ss" from milliseconds
    private static String formatTime(long millis) {
	// Drops the milliseconds, then splits into minutes and zero-padded seconds: 125400 ms gives
	// 125 s, shown as "2:05".
	long seconds = millis / 1000;
	return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    // --------------------------------------------------------
    // Broadcast receives
    // --------------------------------------------------------

    private void listenToCurrentDMRBroadcasts() {
	// With no device, nothing is registered, and the screen stays as drawn.
	if (mDMR == null)
	    return;
	Activity parent = getActivity();
	if (parent == null)
	    return;
	// Removes the old registration so that only one stays live.
	if (mDMRReceiver != null)
	    parent.unregisterReceiver(mDMRReceiver);
	mDMRReceiver = new AirDMRReceiver();
	// The mask selects this device's actions for the events in DMR_EVENTS.
	parent.registerReceiver(mDMRReceiver, mDMR.getActionsFilter(DMR_EVENTS));
    }

    private void listenToVolumeBroadcasts() {
	Activity parent = getActivity();
	if (parent == null)
	    return;
	if (mVolumeReceiver != null)
	    parent.unregisterReceiver(mVolumeReceiver);
	mVolumeReceiver = new VolumeReceiver();
	IntentFilter filter = new IntentFilter();
	// MainActivity's own volume actions, not the device's.
	filter.addAction(MainActivity.ACTIVITY_VOLUME_SET);
	filter.addAction(MainActivity.ACTIVITY_VOLUME_UP);
	filter.addAction(MainActivity.ACTIVITY_VOLUME_DOWN);
	parent.registerReceiver(mVolumeReceiver, filter);
    }

    public class AirDMRReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    MainActivity activity = (MainActivity) getActivity();
	    // Ignored when detached or with no device.
	    if (activity == null || mDMR == null)
		return;

	    if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
		ALog.d(LOG_CAT, "Current device went offline");
		// Going offline shows MainActivity's dialog and does not redraw.
		activity.showDMROfflineDialog(mDMR);
	    } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_PLAYBACK_ERROR")
		    || AirIntents.isDeviceActionInIntent(intent, "DMR_QUEUE_ERROR")) {
		// The error may be null; the screen is redrawn either way.
		AirError error = mDMR.getAsyncError();
		if (error != null)
		    Toast.makeText(activity, error.getDescription(), Toast.LENGTH_LONG).show();
		updateAll();
	    } else if (AirIntents.isDeviceActionInIntent(intent, "DMR_VOLUME_CHANGED")
		    || AirIntents.isDeviceActionInIntent(intent, "DMR_MUTE_CHANGED")) {
		// Volume and mute redraw only those controls, leaving the track untouched.
		updateVolume();
	    } else {
		// Every other followed event (sources, playing, stopped, paused, queue updated) redraws
		// everything, which also starts a new album art download when a track is set.
		updateAll();
	    }
	}
    }

    public class VolumeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    // MainActivity keeps the volume it last asked for, or after its timer the device's own.
	    MainActivity activity = (MainActivity) getActivity();
	    // A negative volumePercent means no value yet, so the bar keeps its place.
	    if (activity != null && activity.volumePercent >= 0)
		mVolume.setProgress(activity.volumePercent);
	}
    }

    // -----------------------------------------------------------------------
    // End of Broadcast receives
    // -----------------------------------------------------------------------

}
