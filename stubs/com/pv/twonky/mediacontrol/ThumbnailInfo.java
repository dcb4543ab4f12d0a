// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * The thumbnail chosen by getBestThumbnailUri.
 */
public class ThumbnailInfo {

	public final String url;
	public final String mimeType;

	ThumbnailInfo(String url, String mimeType) {
		this.url = url;
		this.mimeType = mimeType;
	}
}
