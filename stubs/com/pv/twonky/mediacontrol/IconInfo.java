// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * One icon of a device description.
 */
public class IconInfo {

	public final String url;
	public final String mimeType;

	IconInfo(String url, String mimeType) {
		this.url = url;
		this.mimeType = mimeType;
	}
}
