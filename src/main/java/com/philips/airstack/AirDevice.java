/*
 * Holds the fields shared by network devices and defines identity by UUID alone, so name, URL and
 * icon never affect equality or hashing. equals and hashCode agree: equal UUIDs give equal hashes,
 * and every device without a UUID hashes to 0 yet equals only itself.
 */
package com.philips.airstack;

import android.graphics.Bitmap;

import java.util.Vector;

/**
 * A device on the network (speaker or media server): its name, UUID, base URL, icon URLs and
 * downloaded icon. Two devices are equal when their UUIDs are equal; a device without a UUID
 * equals only itself.
 */
public class AirDevice {

	protected String mName = null;
	protected String mUUID = null;
	protected String mBaseURL = null;
	protected Vector<String> mIconURIs = null;
	protected Bitmap mIconBitmap = null;

	public AirDevice() {
	}

	public AirDevice(String uuid) {
		mUUID = uuid;
	}

	public String getName() {
		return mName;
	}

	public String getUUID() {
		return mUUID;
	}

	public Bitmap getIconBitmap() {
		return mIconBitmap;
	}

	/**
	 * Fetches the device icon into the icon bitmap. A plain device has none to fetch.
	 */
	public void downloadIcon() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AirDevice)) {
			return false;
		}
		// The check accepts any AirDevice subclass, so a server and a renderer that carry the same
		// UUID compare equal.
		String otherUUID = ((AirDevice) o).mUUID;
		return mUUID != null && mUUID.equals(otherUUID);
	}

	@Override
	public int hashCode() {
		return mUUID == null ? 0 : mUUID.hashCode();
	}
}
