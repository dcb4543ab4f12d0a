// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.metadata;

/**
 * Keys of a device's description values, read through the contexts' extractMetadata.
 */
public final class DeviceMetadata {

	public static final String DEVICE_ID = "UDN";
	public static final String DEVICE_NAME = "friendlyName";
	public static final String BASE_URL = "URLBase";

	private DeviceMetadata() {
	}
}
