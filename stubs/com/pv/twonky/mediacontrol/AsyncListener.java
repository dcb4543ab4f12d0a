// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

/**
 * Answer of an asynchronous renderer call, made on the stack's worker thread.
 */
public interface AsyncListener<T> {
	void onAsyncResult(AsyncOperation operation, MediaControlResult result, T value);
}
