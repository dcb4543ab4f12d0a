// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.util;

/**
 * Logging of the media-control SDK, passed on to Android's log.
 */
public final class Log {

	private Log() {
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}
}
