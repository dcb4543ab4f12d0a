// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Hears changes of the queue of the speaker its context is bound to (on the stack's event thread).
 */
public interface QueueStatusListener {
	void onQueueCleared(RendererContext rendererContext);

	void onQueueItemAdded(RendererContext rendererContext, int index, int numAfter);

	void onQueueItemMoved(RendererContext rendererContext, int index, int oldIndex);

	void onQueueItemRemoved(RendererContext rendererContext, int index, int numAfter);

	void onQueueOutOfSync(RendererContext rendererContext, int missedNotifications);

	void onQueuePlaying(RendererContext rendererContext, int index, int numAfter);

	void onQueueShuffled(RendererContext rendererContext, int queueSize);

	void onQueueStopped(RendererContext rendererContext);

	void onQueueThirdPartyStop(RendererContext rendererContext, int index, int numAfter);
}
