// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Result of a media-control call. Every context call sets the last result of the calling thread.
 */
public enum MediaControlResult {
	SUCCESS,
	NOT_RUNNING,
	CLOSED,
	NOT_BOUND,
	NOT_FOUND,
	NOT_ONLINE,
	NOT_SUPPORTED,
	INVALID_ARGUMENT,
	INVALID_STATE,
	FAILED;

	private static final ThreadLocal<MediaControlResult> sLast = ThreadLocal.withInitial(() -> SUCCESS);

	public static MediaControlResult getLastResult() {
		return sLast.get();
	}

	public static boolean hasErrorResult() {
		return sLast.get() != SUCCESS;
	}

	/** Sets the last result and answers whether it is SUCCESS. */
	static boolean set(MediaControlResult result) {
		sLast.set(result);
		return result == SUCCESS;
	}
}
