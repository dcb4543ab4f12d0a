/*
 * Starts and stops the NMC media control service in background tasks and turns its status
 * callbacks into NMCControllerListener calls. start records the listener before launching
 * NMCStartTask, which registers this object with MediaControl; destroy launches NMCStopTask to
 * unregister it and stop the service.
 */
package com.pv.twonky.nativebeam;

import android.content.Context;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.util.Log;

public class NMCController implements MediaControlStatusListener {

	private static final String TAG = "NMCController";
	private NMCControllerListener mView;
	private static Context mContext;

	public NMCController(Context context) {
		mContext = context;
	}

	public void destroy() {
        new NMCStopTask(mContext).execute(this);
	}

	public void start(NMCControllerListener view) {
		setView(view);
        new NMCStartTask(mContext).execute(this);
    }

	private void setView(NMCControllerListener view) {
		this.mView = view;
	}

	private NMCControllerListener getView() {
		return mView;
	}

	// MediaControl Status Listener implementation
    @Override
    public void onCriticalError(String errorMsg) {
        Log.e(TAG, "onCriticalError: " + errorMsg);
        getView().onNMCError(errorMsg);
        // Every critical error is forwarded; the ABORT_CMD text from a crashed start also reports
        // that NMC could not start.
        if (errorMsg.equals(NMCStartTask.ABORT_CMD)) {
            getView().onNMCCouldNotStart();
        }
    }

    @Override
    public void onNetworkConfigurationChanged() {
        Log.w(TAG, "onNetworkConfigurationChanged");
    }

    @Override 
    public void onRestartPending(String reason) {
        Log.w(TAG, "onRestartPending");
    }

    @Override
    public void onRunStateChanged(MediaControl.RunState state) {
        Log.w(TAG, "onRunStateChanged: " + state);
        // On RUNNING the port is read with "-1" as the default, which BeamViewController treats as
        // no port. The address string yields the text between the first colon and the first comma
        // when the comma follows the colon, so a:9000,b gives 9000, which is only logged.
        if (state.equals(MediaControl.RunState.RUNNING)) {
            String Port = MediaControl.ioCtl("GetNMCPortNumber", "-1");
            getView().onNMCReadyWithPort(Port);
            String interfaces = MediaControl.ioCtl("GetServerAddresses", "empty");
            if (interfaces.indexOf(":") >= 0 && interfaces.indexOf(",") >= interfaces.indexOf(":")) {
                Port = interfaces.substring(interfaces.indexOf(":") + 1, interfaces.indexOf(","));
                Log.e(TAG, Port);
            }
        }
    }
}
