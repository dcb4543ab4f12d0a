// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * A speaker's transport state at one moment: status, position and duration as "h:mm:ss.fff".
 */
public class RendererState {

	public final RendererStatus status;
	public final String position;
	public final String duration;

	RendererState(RendererStatus status, String position, String duration) {
		this.status = status;
		this.position = position;
		this.duration = duration;
	}
}
