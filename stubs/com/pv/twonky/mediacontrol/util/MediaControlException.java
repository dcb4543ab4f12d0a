// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol.util;

import com.pv.twonky.mediacontrol.MediaControlResult;

/**
 * An error result of a media-control call, raised by checkResult.
 */
public class MediaControlException extends Exception {

	private final MediaControlResult mResult;

	public MediaControlException(String message, MediaControlResult result) {
		super(message + ": " + result);
		mResult = result;
	}

	public MediaControlResult getResult() {
		return mResult;
	}

	/** Throws when the last call on this thread ended in an error. */
	public static void checkResult(String message) throws MediaControlException {
		if (MediaControlResult.hasErrorResult()) {
			throw new MediaControlException(message, MediaControlResult.getLastResult());
		}
	}
}
