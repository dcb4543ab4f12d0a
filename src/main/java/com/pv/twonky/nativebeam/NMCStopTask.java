/*
 * Stops MediaControl on a background thread; the given listener is unregistered first, so it is no
 * longer registered when stop runs.
 */
package com.pv.twonky.nativebeam;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;

public class NMCStopTask extends AsyncTask<MediaControlStatusListener, Integer, Boolean> {

    private static final String TAG = "NMCStopTask";
    private Context mContext;
    private MediaControlStatusListener mMediaControlStatusListener;

    public NMCStopTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(MediaControlStatusListener... args) {
        // args[0] must be supplied; NMCController passes itself.
        mMediaControlStatusListener = args[0];

        MediaControl.removeStateListener(mMediaControlStatusListener);
        Log.e(TAG, "MediaControl.stop");

        MediaControl.stop();

        Log.e(TAG, "MediaControl.stopped");
        return null;
    }

}
