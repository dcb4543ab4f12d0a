/*
 * Starts MediaControl on a background thread with debug-level settings and reports failures to the
 * listener passed to execute. The listener is registered before start so state changes raised
 * during start reach it. A thrown exception sends ABORT_CMD, and any unsuccessful start then also
 * sends an error carrying the last result.
 */
package com.pv.twonky.nativebeam;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaControlSettings;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;

import java.util.EnumSet;

public class NMCStartTask extends AsyncTask<MediaControlStatusListener, Integer, Boolean> {

    private static final String TAG = "StartNMCTask";
    private Context mContext;
    private MediaControlStatusListener mMediaControlStatusListener;
    /**
     * Shared by all tasks; each run overwrites its log sources before starting.
     */
    private static MediaControlSettings settings = new MediaControlSettings(MediaControlSettings.LogLevel.DEBUG, EnumSet.allOf(MediaControlSettings.LogSource.class));
    /**
     * NMCController compares error text with this value to detect a crashed start.
     */
    public static final String ABORT_CMD = "cmd:\\ABORT";

    public NMCStartTask(Context context) {
        mContext = context;
	}

	@Override
	protected Boolean doInBackground(MediaControlStatusListener... args) {

        settings.setLogSources(MediaControlSettings.LogSource.getSources(1));

        mMediaControlStatusListener = args[0];
        MediaControl.addStateListener(mMediaControlStatusListener);

        Log.e(TAG,"MediaControl.start");
        boolean success = false;
        try {
            success = MediaControl.start(mContext, settings);
            Log.i(TAG,"MediaControl.started");
        } catch (Exception e1) {
            Log.e(TAG, "MediaControl crashed");
            error(ABORT_CMD);
        }

        if (!success)
        {
            Log.w(TAG,"NMC Initialization error");
            error("Error initializing NMC: " + MediaControlResult.getLastResult());
        }
        else
        {
            Log.i(TAG,"NMC Initialized.");
            Log.w(TAG, "Version: " + MediaControl.getVersion());
        }

        // Always returns null; the outcome is reported only through the listener.
        return null;
	}

	private void error(String errorMsg) {
		mMediaControlStatusListener.onCriticalError(errorMsg);
	}

}
