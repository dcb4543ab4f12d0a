// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Hears the stack's run state changes (called on the thread that changes it) and its errors.
 */
public interface MediaControlStatusListener {
	void onRunStateChanged(MediaControl.RunState runState);

	void onNetworkConfigurationChanged();

	void onRestartPending(String reason);

	void onCriticalError(String message);
}
