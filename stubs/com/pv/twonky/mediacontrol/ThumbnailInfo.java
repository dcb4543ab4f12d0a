// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * The thumbnail chosen by getBestThumbnailUri.
 */
public class ThumbnailInfo {

	public final String url;

	ThumbnailInfo(String url) {
		this.url = url;
	}
}
