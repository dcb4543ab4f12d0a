// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.util;

/**
 * Text helpers of the media-control SDK.
 */
public final class TextUtils {

	private TextUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}
}
