// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Hears media servers joining and leaving the network (on the stack's event thread).
 */
public abstract class ServerStatusAdapter {

	public void onServerDetected(ServerContext serverContext, Bookmark server) {
	}

	public void onServerLost(ServerContext serverContext, Bookmark server) {
	}
}
