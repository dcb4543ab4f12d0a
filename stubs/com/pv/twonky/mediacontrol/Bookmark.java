// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Names a device or an object: a device's bookmark is its UUID, a server item's is
 * "serverUUID,itemId", a queue item added by URL is that URL. toString and toBookmarkOrNull
 * round-trip.
 */
public final class Bookmark {

	private final String mText;

	Bookmark(String text) {
		mText = text;
	}

	/** The bookmark written by toString, or null for a null or blank text. */
	public static Bookmark toBookmarkOrNull(String text) {
		return (text == null || text.trim().length() == 0) ? null : new Bookmark(text);
	}

	@Override
	public String toString() {
		return mText;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Bookmark && ((Bookmark) other).mText.equals(mText);
	}

	@Override
	public int hashCode() {
		return mText.hashCode();
	}
}
