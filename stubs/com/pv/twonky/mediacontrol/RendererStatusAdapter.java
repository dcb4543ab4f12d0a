// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Hears speakers joining and leaving the network, and the state changes of the speaker its
 * context is bound to (on the stack's event thread). Override what is wanted.
 */
public abstract class RendererStatusAdapter {

	public void onRendererDetected(RendererContext rendererContext, Bookmark renderer) {
	}

	public void onRendererLost(RendererContext rendererContext, Bookmark renderer) {
	}

	public void onRendererStopped(RendererContext rendererContext) {
	}

	public void onRendererPlaying(RendererContext rendererContext) {
	}

	public void onRendererTransitioning(RendererContext rendererContext) {
	}

	public void onRendererPausedPlayback(RendererContext rendererContext) {
	}

	public void onRendererNoMediaPresent(RendererContext rendererContext) {
	}

	public void onRendererVolumeChanged(RendererContext rendererContext) {
	}

	public void onRendererMuteChanged(RendererContext rendererContext) {
	}
}
