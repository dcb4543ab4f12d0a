// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * A device on the stand-in network (see StandInNetwork): a speaker with its queue, play index,
 * transport state, volume, mute and play modes, shared by every context bound to it; or a media
 * server with a tree of containers and tracks. Playback runs on the clock: a track with a
 * duration ends, and the queue goes on by its play modes (stopping after the last one).
 */
public final class StandInDevice {

	private static final List<String> MEDIA_KEYS = Arrays.asList(MediaObjectMetadata.TITLE,
			MediaObjectMetadata.ARTIST, MediaObjectMetadata.ALBUM, MediaObjectMetadata.GENRE,
			MediaObjectMetadata.ALBUM_ART_URI, MediaObjectMetadata.OBJECT_TYPE);
	private static final Random sRandom = new Random();

	private final String mUuid;
	private final String mName;
	private final boolean mRenderer;
	private final Map<String, String> mProperties = new HashMap<String, String>();
	private final Bookmark mBookmark;
	private volatile boolean mOnline = true;

	private final Map<String, Node> mNodes = new ConcurrentHashMap<String, Node>();
	private int mNextId;
	private final Node mRoot;

	private final List<QueueEntry> mQueue = new ArrayList<QueueEntry>();
	private int mPlayIndex = -1;
	private RendererStatus mStatus = RendererStatus.STOPPED;
	private int mVolume = 50;
	private boolean mMuted;
	private EnumSet<PlayMode> mModes = EnumSet.of(PlayMode.NORMAL);
	/** Position when playback (re)started or paused, the time it started, and a count of starts. */
	private long mPositionBase;
	private long mPlayingSince;
	private int mPlayCount;

	StandInDevice(String uuid, String name, boolean renderer, Map<String, String> properties) {
		mUuid = uuid;
		mName = name;
		mRenderer = renderer;
		if (properties != null) {
			mProperties.putAll(properties);
		}
		mBookmark = new Bookmark(uuid);
		mRoot = renderer ? null : new Node(null, ObjectType.DIRECTORY, name, null, null, null, 0);
	}

	public String getUUID() {
		return mUuid;
	}

	/** The root container of a media server (null for a speaker). */
	public Node root() {
		return mRoot;
	}

	public synchronized List<String> queueTitles() {
		List<String> titles = new ArrayList<String>();
		for (QueueEntry entry : mQueue) {
			titles.add(entry.meta.get(MediaObjectMetadata.TITLE));
		}
		return titles;
	}

	public synchronized int playIndex() {
		return mPlayIndex;
	}

	public synchronized RendererStatus status() {
		return mStatus;
	}

	public synchronized int volumePercent() {
		return mVolume;
	}

	public synchronized boolean muted() {
		return mMuted;
	}

	public synchronized EnumSet<PlayMode> playModes() {
		return EnumSet.copyOf(mModes);
	}

	/** A container or a track of a media server's tree; its bookmark is "serverUUID,itemId". */
	public final class Node {
		final Node mParent;
		private final String mId;
		final ObjectType mType;
		final Map<String, String> mMeta = new HashMap<String, String>();
		private final long mDurationMillis;
		final List<Node> mChildren = new CopyOnWriteArrayList<Node>();

		private Node(Node parent, ObjectType type, String title, String artist, String album, String genre,
				int durationSeconds) {
			synchronized (StandInDevice.this) {
				mId = String.valueOf(mNextId++);
			}
			mParent = parent;
			mType = type;
			mMeta.put(MediaObjectMetadata.TITLE, title);
			mMeta.put(MediaObjectMetadata.ARTIST, artist);
			mMeta.put(MediaObjectMetadata.ALBUM, album);
			mMeta.put(MediaObjectMetadata.GENRE, genre);
			mMeta.put(MediaObjectMetadata.OBJECT_TYPE, type.name());
			mDurationMillis = durationSeconds * 1000L;
			mNodes.put(mId, this);
			if (parent != null) {
				parent.mChildren.add(this);
			}
		}

		public Node addContainer(String title, ObjectType type) {
			return new Node(this, type, title, null, null, null, 0);
		}

		/** Adds a track; the stand-in speaker plays it by the clock and does not fetch resourceUrl. */
		public Node addTrack(String title, String artist, String album, String genre, int durationSeconds,
				String resourceUrl) {
			return new Node(this, ObjectType.AUDIO, title, artist, album, genre, durationSeconds);
		}

		/** Sets a metadata value of this object, e.g. its MediaObjectMetadata.ALBUM_ART_URI; answers this. */
		public Node setMetadata(String key, String value) {
			mMeta.put(key, value);
			return this;
		}

		public String getBookmark() {
			return mUuid + "," + mId;
		}

		StandInDevice server() {
			return StandInDevice.this;
		}

		boolean isTrack() {
			return mType == ObjectType.AUDIO;
		}

		/** The browse level of this container's listing: the root's is 1. */
		int level() {
			return mParent == null ? 1 : mParent.level() + 1;
		}

		/** Adds the tracks at or under this object, in tree order. */
		void collectTracks(List<Node> tracks) {
			if (isTrack()) {
				tracks.add(this);
			}
			for (Node child : mChildren) {
				child.collectTracks(tracks);
			}
		}

		QueueEntry toQueueEntry() {
			return new QueueEntry(new Bookmark(getBookmark()), mMeta, mDurationMillis);
		}
	}

	/** One item of a speaker's queue. */
	static final class QueueEntry {
		final Bookmark bookmark;
		final Map<String, String> meta;
		final long durationMillis;

		QueueEntry(Bookmark bookmark, Map<String, String> meta, long durationMillis) {
			this.bookmark = bookmark;
			this.meta = new HashMap<String, String>(meta);
			this.durationMillis = durationMillis;
		}

		/** The entry (bookmark: the URL) described by createMetadataString's text; null for other text. */
		static QueueEntry fromMetadata(String metadata, String url) {
			try {
				JSONObject json = new JSONObject(metadata != null ? metadata : "{}");
				Map<String, String> meta = new HashMap<String, String>();
				for (String key : MEDIA_KEYS) {
					meta.put(key, json.has(key) ? json.getString(key) : null);
				}
				meta.put(MediaObjectMetadata.OBJECT_TYPE, ObjectType.AUDIO.name());
				return new QueueEntry(new Bookmark(url), meta, json.optLong("duration", 0));
			} catch (JSONException e) {
				return null;
			}
		}
	}

	boolean isRenderer() {
		return mRenderer;
	}

	boolean isOnline() {
		return mOnline;
	}

	Bookmark bookmark() {
		return mBookmark;
	}

	Node node(String id) {
		return mNodes.get(id);
	}

	synchronized void goOffline() {
		mOnline = false;
		mPlayCount++;
	}

	/** A description value: UUID, name, or a property given to putRenderer or putServer. */
	String deviceMetadata(String key) {
		return DeviceMetadata.DEVICE_ID.equals(key) ? mUuid : DeviceMetadata.DEVICE_NAME.equals(key) ? mName
				: mProperties.get(key);
	}

	/** The icon named by the property "iconURL", if any. */
	List<IconInfo> icons() {
		String url = mProperties.get("iconURL");
		return url == null ? Collections.<IconInfo>emptyList()
				: Collections.singletonList(new IconInfo(url, URLConnection.guessContentTypeFromName(url)));
	}

	/** The first icon of the type asked for (any type for null), or null. */
	ThumbnailInfo thumbnail(String mimeType) {
		for (IconInfo icon : icons()) {
			if (mimeType == null || mimeType.equals(icon.mimeType)) {
				return new ThumbnailInfo(icon.url);
			}
		}
		return null;
	}

	// ---- speaker ----

	/** Media keys describe the item at the play index (without one, the speaker's title is its name). */
	synchronized String metadata(String key) {
		QueueEntry entry = entry(mPlayIndex);
		return !MEDIA_KEYS.contains(key) ? deviceMetadata(key) : entry != null ? entry.meta.get(key)
				: MediaObjectMetadata.TITLE.equals(key) ? mName : null;
	}

	synchronized Bookmark currentBookmark() {
		QueueEntry entry = entry(mPlayIndex);
		return entry != null ? entry.bookmark : mBookmark;
	}

	synchronized QueueEntry entry(int index) {
		return index >= 0 && index < mQueue.size() ? mQueue.get(index) : null;
	}

	synchronized int queueSize() {
		return mQueue.size();
	}

	synchronized int indexOf(Bookmark bookmark) {
		for (int i = 0; i < mQueue.size(); i++) {
			if (mQueue.get(i).bookmark.equals(bookmark)) {
				return i;
			}
		}
		return -1;
	}

	/** Inserts after the cursor item (at the end for a cursor past it); answers the first index. */
	synchronized int insert(int cursor, List<QueueEntry> entries) {
		int before = mQueue.size();
		int at = cursor >= 0 && cursor < before ? cursor + 1 : before;
		mQueue.addAll(at, entries);
		if (mPlayIndex >= at) {
			mPlayIndex += entries.size();
		}
		for (int i = at; i < at + entries.size(); i++) {
			int index = i;
			queue((l, c) -> l.onQueueItemAdded(c, index, before - at));
		}
		return at;
	}

	/** Removes an item; removing the one being played stops playback. */
	synchronized boolean remove(int index) {
		if (entry(index) == null) {
			return false;
		}
		boolean playing = index == mPlayIndex && mStatus != RendererStatus.STOPPED;
		mQueue.remove(index);
		mPlayIndex = index < mPlayIndex ? mPlayIndex - 1 : Math.min(mPlayIndex, mQueue.size() - 1);
		int numAfter = mQueue.size() - index;
		queue((l, c) -> l.onQueueItemRemoved(c, index, numAfter));
		if (playing) {
			stop();
		}
		return true;
	}

	synchronized void clear() {
		mQueue.clear();
		mPlayIndex = -1;
		queue((l, c) -> l.onQueueCleared(c));
		stop();
	}

	/** Plays the item at index from the position, with the play modes when given. */
	synchronized boolean play(int index, long positionMillis, EnumSet<PlayMode> modes) {
		if (entry(index) == null) {
			return false;
		}
		if (modes != null) {
			mModes = EnumSet.noneOf(PlayMode.class);
			mModes.addAll(modes);
		}
		mPlayIndex = index;
		mStatus = RendererStatus.PLAYING;
		mPositionBase = positionMillis;
		renderer((l, c) -> l.onRendererTransitioning(c));
		startClock();
		return true;
	}

	synchronized boolean pause() {
		if (mStatus != RendererStatus.PLAYING) {
			return false;
		}
		mPositionBase = position();
		mStatus = RendererStatus.PAUSED_PLAYBACK;
		mPlayCount++;
		renderer((l, c) -> l.onRendererPausedPlayback(c));
		return true;
	}

	/** Goes on from a pause, or plays the item at the play index when stopped. */
	synchronized boolean resume() {
		if (mStatus != RendererStatus.PAUSED_PLAYBACK) {
			return mStatus == RendererStatus.STOPPED && play(mPlayIndex, 0, null);
		}
		mStatus = RendererStatus.PLAYING;
		startClock();
		return true;
	}

	synchronized boolean stop() {
		if (mStatus != RendererStatus.STOPPED) {
			mStatus = RendererStatus.STOPPED;
			mPositionBase = 0;
			mPlayCount++;
			renderer((l, c) -> l.onRendererStopped(c));
			queue((l, c) -> l.onQueueStopped(c));
		}
		return true;
	}

	/** Moves the play index on or back by the play modes; a playing speaker plays it. -1: none. */
	synchronized int skip(boolean forward) {
		int index = nextIndex(forward);
		if (index >= 0 && mStatus == RendererStatus.PLAYING) {
			play(index, 0, null);
		} else if (index >= 0) {
			mPlayIndex = index;
			stop();
		}
		return index;
	}

	synchronized boolean setVolume(int percent) {
		percent = Math.max(0, Math.min(100, percent));
		if (percent != mVolume) {
			mVolume = percent;
			renderer((l, c) -> l.onRendererVolumeChanged(c));
		}
		return true;
	}

	synchronized boolean setMuted(boolean muted) {
		if (muted != mMuted) {
			mMuted = muted;
			renderer((l, c) -> l.onRendererMuteChanged(c));
		}
		return true;
	}

	synchronized boolean setPlayModes(EnumSet<PlayMode> modes) {
		boolean shuffled = modes.contains(PlayMode.RANDOM) && !mModes.contains(PlayMode.RANDOM);
		mModes = EnumSet.noneOf(PlayMode.class);
		mModes.addAll(modes);
		int size = mQueue.size();
		if (shuffled) {
			queue((l, c) -> l.onQueueShuffled(c, size));
		}
		return true;
	}

	synchronized RendererState state() {
		QueueEntry entry = entry(mPlayIndex);
		return new RendererState(mStatus, time(position()), time(entry != null ? entry.durationMillis : 0));
	}

	private long position() {
		QueueEntry entry = entry(mPlayIndex);
		long position = mStatus == RendererStatus.STOPPED ? 0 : mPositionBase
				+ (mStatus == RendererStatus.PLAYING ? System.currentTimeMillis() - mPlayingSince : 0);
		return entry != null && entry.durationMillis > 0 ? Math.min(position, entry.durationMillis) : position;
	}

	private static String time(long millis) {
		return String.format("%d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
	}

	/** Plays on from mPositionBase: tells the listeners and sets the end of the track. */
	private void startClock() {
		mPlayingSince = System.currentTimeMillis();
		int play = ++mPlayCount;
		int index = mPlayIndex;
		int numAfter = mQueue.size() - 1 - index;
		renderer((l, c) -> l.onRendererPlaying(c));
		queue((l, c) -> l.onQueuePlaying(c, index, numAfter));
		long duration = mQueue.get(index).durationMillis;
		if (duration > 0) {
			MediaControl.schedule(() -> trackEnded(play), Math.max(0, duration - mPositionBase));
		}
	}

	private synchronized void trackEnded(int play) {
		if (play == mPlayCount && mStatus == RendererStatus.PLAYING) {
			int next = nextIndex(true);
			if (next < 0 || !play(next, 0, null)) {
				stop();
			}
		}
	}

	private int nextIndex(boolean forward) {
		int count = mQueue.size();
		if (forward && mModes.contains(PlayMode.RANDOM) && count > 1) {
			int index = sRandom.nextInt(count - 1);
			return mPlayIndex >= 0 && index >= mPlayIndex ? index + 1 : index;
		}
		int index = mPlayIndex + (forward ? 1 : -1);
		return index >= 0 && index < count ? index
				: count == 0 || !mModes.contains(PlayMode.REPEAT_ALL) ? -1 : forward ? 0 : count - 1;
	}

	private void renderer(BiConsumer<RendererStatusAdapter, RendererContext> event) {
		StandInNetwork.event(this, false, event);
	}

	private void queue(BiConsumer<QueueStatusListener, RendererContext> event) {
		StandInNetwork.event(this, true, event);
	}
}
