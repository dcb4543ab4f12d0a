// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Transport status of a speaker.
 */
public enum RendererStatus {
	STOPPED,
	PLAYING,
	PAUSED_PLAYBACK
}
