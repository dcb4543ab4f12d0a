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
	 * Takes the position and duration from "h:mm:ss.fff" strings. A string that is missing or
	 * cannot be read leaves its value unchanged.
	 */
	public void setTrackTiming(String position, String duration) {
		long pos = toMillis(position);
		if (pos >= 0) {
			mPosition = pos;
		}
		long dur = toMillis(duration);
		if (dur >= 0) {
			mDuration = dur;
		}
	}

	// converts a "h:mm:ss.fff" time string to milliseconds, -1 if it cannot be read
	private static long toMillis(String time) {
		if (time == null) {
			return -1;
		}
		try {
			String[] parts = time.trim().split(":");
			if (parts.length != 3) {
				return -1;
			}
			long hours = Long.parseLong(parts[0]);
			long minutes = Long.parseLong(parts[1]);
			double seconds = Double.parseDouble(parts[2]);
			return Math.round(((hours * 60 + minutes) * 60 + seconds) * 1000.0);
		} catch (NumberFormatException e) {
			ALog.d("TwonkyAccess", "AirMediaPlayableObject::toMillis():Could not parse:" + time);
			return -1;
		}
	}
}
