/*
 * Callback set for one server browse. It signals the start, the folder size, each item with its
 * index, the first playable item and interim updates. It ends with finished, cancelled or failed.
 */
package com.philips.airstack;

/**
 * Receives the progress of an AirDMS browse, on the browsing thread.
 */
public interface AirDMSBrowseListener {

	void onBrowseStarted();

	/** The number of items the folder holds. */
	void onContainerSizeDetected(int count);

	/** An item (null when it could not be read) at its index in the folder. */
	void addMediaObject(AirMediaObject mediaObject, int index);

	/** The first playable item of this browse has been found. */
	void onPlayableMediaObjectDetected();

	/**
	 * Called when the browse has new results to show.
	 */
	void onBrowseUpdated();

	void onBrowseFinished();

	void onBrowseCancelled();

	/**
	 * @param message what went wrong (or the error the server gave as an item)
	 * @param errorType 0: the folder could not be opened, 1: the server reported an error
	 */
	void onBrowseFailed(String message, int errorType);
}
