// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * The kind of asynchronous renderer call an AsyncListener is answered for.
 */
public enum AsyncOperation {
	ADD_TO_QUEUE,
	PLAY,
	STOP,
	SET_PLAY_MODES
}
