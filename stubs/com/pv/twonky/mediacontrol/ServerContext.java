// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A control point's handle on media servers: hears servers come and go, and browses a server's
 * tree with a cursor. goBookmark selects a server (its UUID) or an object ("serverUUID,itemId"),
 * goDirectory lists the selected container (for a server, its root), goIndex selects an entry of
 * the listing. Level 0 is the server itself, the root's listing level 1. Every call sets the
 * last result.
 */
public class ServerContext extends DeviceContext {

	final List<ServerStatusAdapter> mListeners = new CopyOnWriteArrayList<ServerStatusAdapter>();
	/** The selected object; null selects the server itself. */
	private volatile StandInDevice.Node mCurrent;
	/** The listed container; null before goDirectory. */
	private volatile StandInDevice.Node mDirectory;
	private volatile int mIndex = -1;

	ServerContext() {
	}

	@Override
	List<?> statusListeners() {
		return mListeners;
	}

	@Override
	boolean hears(Object listener) {
		return mOpen && mListeners.contains(listener);
	}

	public void addServerStatusListener(ServerStatusAdapter listener) {
		if (result(mOpen, MediaControlResult.CLOSED)) {
			StandInNetwork.addListener(this, mListeners, listener);
		}
	}

	public void removeAllServerStatusListeners() {
		mListeners.clear();
		MediaControlResult.set(MediaControlResult.SUCCESS);
	}

	public boolean goBookmark(Bookmark bookmark) {
		if (!result(mOpen, MediaControlResult.CLOSED)) {
			return false;
		}
		StandInDevice device = StandInNetwork.device(bookmark, false);
		StandInDevice.Node node = device != null ? null : StandInNetwork.node(bookmark);
		mDevice = device != null ? device : node != null ? node.server() : null;
		mCurrent = node;
		mDirectory = node != null ? node.mParent : null;
		mIndex = mDirectory != null ? mDirectory.mChildren.indexOf(node) : -1;
		return result(mDevice != null, MediaControlResult.NOT_FOUND);
	}

	/** Lists the selected container. */
	public boolean goDirectory() {
		StandInDevice device = online();
		StandInDevice.Node container = device == null ? null : mCurrent != null ? mCurrent : device.root();
		if (container == null || !result(container.mType.isContainer(), MediaControlResult.NOT_SUPPORTED)) {
			return false;
		}
		mDirectory = container;
		mCurrent = container;
		mIndex = -1;
		return true;
	}

	public int getCount() {
		StandInDevice.Node directory = mDirectory;
		return bound() != null && directory != null ? directory.mChildren.size() : 0;
	}

	public boolean goIndex(int index) {
		StandInDevice device = online();
		StandInDevice.Node directory = mDirectory;
		if (device == null || !result(directory != null && index >= 0 && index < directory.mChildren.size(),
				MediaControlResult.NOT_FOUND)) {
			return false;
		}
		mIndex = index;
		mCurrent = directory.mChildren.get(index);
		return true;
	}

	public int getIndex() {
		return bound() != null ? mIndex : -1;
	}

	public int getLevel() {
		StandInDevice.Node directory = mDirectory;
		return bound() != null && directory != null ? directory.level() : 0;
	}

	public Bookmark getBookmark() {
		StandInDevice device = bound();
		StandInDevice.Node current = mCurrent;
		return device == null ? null : current == null ? device.bookmark() : new Bookmark(current.getBookmark());
	}

	/** A value of the selected object, or a description value of the selected server. */
	public String extractMetadata(String key, int index) {
		StandInDevice device = bound();
		StandInDevice.Node current = mCurrent;
		return found(device, (device == null || index != 0) ? null
				: current == null ? device.deviceMetadata(key) : current.mMeta.get(key), MediaControlResult.NOT_FOUND);
	}

	public boolean isServerOnline() {
		StandInDevice device = bound();
		return device != null && device.isOnline();
	}
}
