/*
 * Adds a duration, set at construction, and a position that starts at 0. setTrackTiming replaces
 * both from the speaker's time strings through toMillis.
 */
package com.philips.airstack;

/**
 * A playable track: a media object with a duration and, while it plays, its position. Both are
 * in milliseconds; the speaker reports them as "h:mm:ss.fff" strings (setTrackTiming).
 */
public class AirMediaPlayableObject extends AirMediaObject {

	protected long mDuration;
	protected long mPosition = 0;

	public AirMediaPlayableObject(String identifier, String title, String artist, String album,
			String genre, String albumArtURL, long duration) {
		super(identifier, title, artist, album, genre, albumArtURL);
		mDuration = duration;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	/** The play position in milliseconds, as last set by setTrackTiming. */
	public long getPosition() {
		return mPosition;
	}

	/**
	 * Takes the position and duration from "h:mm:ss.fff" strings; one that cannot be read gives 0.
	 */
	public void setTrackTiming(String position, String duration) {
		// Each string is parsed on its own, so a bad position does not stop the duration from
		// being read.
		mPosition = toMillis(position);
		mDuration = toMillis(duration);
	}

	// converts a "h:mm:ss.fff" time string to milliseconds
	private static long toMillis(String time) {
		// Example: "1:02:03.500" splits into 1, 02 and 03.500, so minutes = 1 × 60 + 2 = 62 and
		// the result is round((62 × 60 + 3.5) × 1000) = 3723500 ms.
		try {
			String[] parts = time.split(":");
			long minutes = Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
			return Math.round((minutes * 60 + Double.parseDouble(parts[2])) * 1000.0);
		} catch (Exception e) {
			ALog.d("TwonkyAccess", "AirMediaPlayableObject::toMillis():Could not parse:" + time);
			return 0;
		}
	}
}
