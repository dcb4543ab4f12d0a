// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Play modes of a speaker's queue: RANDOM picks the next item at random, REPEAT_ALL goes round.
 */
public enum PlayMode {
	NORMAL,
	RANDOM,
	REPEAT_ALL
}
