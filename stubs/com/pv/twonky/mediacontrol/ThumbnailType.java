// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Kind of thumbnail asked for.
 */
public enum ThumbnailType {
	DEVICE
}
