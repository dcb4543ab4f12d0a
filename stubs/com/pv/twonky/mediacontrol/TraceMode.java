// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Trace mode of the stack.
 */
public enum TraceMode {
	VERBOSE
}
