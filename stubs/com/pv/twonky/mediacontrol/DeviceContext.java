// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import java.util.Collections;
import java.util.List;

/**
 * What renderer and server contexts share: open state, the bound device, its icons, and setting
 * the last result.
 */
abstract class DeviceContext {

	volatile boolean mOpen = true;
	volatile StandInDevice mDevice;

	/** The listeners that hear devices come and go. */
	abstract List<?> statusListeners();

	abstract boolean hears(Object listener);

	/** Closes the context: it hears nothing more and its calls fail with CLOSED. */
	public void close() {
		mOpen = false;
		statusListeners().clear();
		StandInNetwork.unregister(this);
		MediaControlResult.set(MediaControlResult.SUCCESS);
	}

	/** The bound device (result SUCCESS), or null with CLOSED or NOT_BOUND. */
	StandInDevice bound() {
		StandInDevice device = mOpen ? mDevice : null;
		MediaControlResult.set(!mOpen ? MediaControlResult.CLOSED
				: device == null ? MediaControlResult.NOT_BOUND : MediaControlResult.SUCCESS);
		return device;
	}

	/** The bound device if it is online, else null with an error. */
	StandInDevice online() {
		StandInDevice device = bound();
		return (device == null || result(device.isOnline(), MediaControlResult.NOT_ONLINE)) ? device : null;
	}

	static boolean result(boolean success, MediaControlResult error) {
		return MediaControlResult.set(success ? MediaControlResult.SUCCESS : error);
	}

	/** The value found on a bound device (else error), or null keeping the binding's error. */
	static <T> T found(StandInDevice device, T value, MediaControlResult error) {
		if (device != null) {
			result(value != null, error);
		}
		return value;
	}

	public int getIconCount() {
		StandInDevice device = bound();
		return device != null ? device.icons().size() : 0;
	}

	public IconInfo getIconInfo(int index) {
		StandInDevice device = bound();
		List<IconInfo> icons = device != null ? device.icons() : Collections.<IconInfo>emptyList();
		return found(device, index >= 0 && index < icons.size() ? icons.get(index) : null, MediaControlResult.NOT_FOUND);
	}

	/** The device's icon of the type asked for (any type for null). */
	public ThumbnailInfo getBestThumbnailUri(ThumbnailType type, String mimeType, int size, boolean exactSize) {
		StandInDevice device = bound();
		return found(device, device != null ? device.thumbnail(mimeType) : null, MediaControlResult.NOT_FOUND);
	}
}
