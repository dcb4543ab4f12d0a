/*
 * Models a media server as a device with an online flag and three browse entry points. All three
 * return false at this level, so browsing a plain AirDMS never starts and its listener is never
 * called. Results are meant to arrive through an AirDMSBrowseListener; the synchronous form adds a
 * timeout.
 */
package com.philips.airstack;

/**
 * AirDMS - "Digital Media Server". A device that serves media, browsed folder by folder. The
 * browse calls report through an AirDMSBrowseListener; a plain AirDMS cannot browse.
 */
public class AirDMS extends AirDevice {

	/**
	 * Starts false until setOnline is called.
	 */
	protected boolean mIsOnline = false;

	/**
	 * Leaves the UUID null, so by AirDevice.equals this server equals only itself.
	 */
	public AirDMS() {
	}

	public AirDMS(String uuid) {
		super(uuid);
	}

	public boolean isOnline() {
		return mIsOnline;
	}

	public void setOnline(boolean isOnline) {
		mIsOnline = isOnline;
	}

	/**
	 * Browses the folder (null: the server's root) in the background.
	 * @return true when the browse has started
	 */
	public boolean browse(String folder, AirDMSBrowseListener listener) {
		// Always false; the folder and listener are not used.
		return false;
	}

	/**
	 * Browses the items from startIndex up to (not including) stopIndex of the folder in the
	 * background; a stopIndex of 0 or less means to the end.
	 * @return true when the browse has started
	 */
	public boolean browse(String folder, AirDMSBrowseListener listener, int startIndex, int stopIndex) {
		// Always false, whatever the index range.
		return false;
	}

	/**
	 * Browses like browse(folder, listener, startIndex, stopIndex) and waits up to timeout
	 * milliseconds for it to finish.
	 * @return true when the browse finished in time
	 */
	public boolean browseSynchronous(String folder, AirDMSBrowseListener listener, int startIndex,
			int stopIndex, long timeout) {
		// Always false; no wait takes place.
		return false;
	}
}
