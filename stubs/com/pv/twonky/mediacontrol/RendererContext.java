// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import com.pv.twonky.metadata.MediaObjectMetadata;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A control point's handle on speakers: hears speakers come and go, and once bound to one by
 * goBookmark reads and drives it. The speaker's queue and playback state are shared by every
 * context bound to it; the queue cursor is this context's own (Integer.MAX_VALUE is past the end,
 * so adds append; adds go after the cursor item and leave the cursor on the last one added).
 * Every call sets the last result; reads work on a bound speaker gone offline, changes need it
 * online. Changes reach the listeners of every context bound to the speaker on the stack's event
 * thread; the ...Async calls run on its worker thread and answer there.
 */
public class RendererContext extends DeviceContext {

	final List<RendererStatusAdapter> mStatusListeners = new CopyOnWriteArrayList<RendererStatusAdapter>();
	final List<QueueStatusListener> mQueueListeners = new CopyOnWriteArrayList<QueueStatusListener>();
	private volatile int mCursor = -1;

	RendererContext() {
	}

	@Override
	List<?> statusListeners() {
		return mStatusListeners;
	}

	@Override
	boolean hears(Object listener) {
		return mOpen && (mStatusListeners.contains(listener) || mQueueListeners.contains(listener));
	}

	/** A value read from the bound speaker, else the fallback. */
	private <T> T read(Function<StandInDevice, T> read, T fallback) {
		StandInDevice device = bound();
		return device != null ? read.apply(device) : fallback;
	}

	/** A change of the speaker, when it is online; false when it is not or the change failed. */
	private boolean change(Function<StandInDevice, Boolean> change, MediaControlResult error) {
		StandInDevice device = online();
		return device != null && result(change.apply(device), error);
	}

	public void addRendererStatusListener(RendererStatusAdapter listener) {
		if (result(mOpen, MediaControlResult.CLOSED)) {
			StandInNetwork.addListener(this, mStatusListeners, listener);
		}
	}

	public void removeAllRendererStatusListeners() {
		mStatusListeners.clear();
		MediaControlResult.set(MediaControlResult.SUCCESS);
	}

	public void addQueueStatusListener(QueueStatusListener listener) {
		if (result(mOpen, MediaControlResult.CLOSED)) {
			mQueueListeners.add(listener);
		}
	}

	/** Binds this context to the speaker on the network that the bookmark names. */
	public boolean goBookmark(Bookmark renderer) {
		mDevice = mOpen ? StandInNetwork.device(renderer, true) : null;
		mCursor = -1;
		return result(mDevice != null, mOpen ? MediaControlResult.NOT_FOUND : MediaControlResult.CLOSED);
	}

	public boolean isRendererOnline() {
		return read(StandInDevice::isOnline, false);
	}

	/** A description value, or a media value of the item at the play index (without one, the speaker's own). */
	public String extractMetadata(String key, int index) {
		StandInDevice device = bound();
		return found(device, device != null && index == 0 ? device.metadata(key) : null, MediaControlResult.NOT_FOUND);
	}

	/** A media value of the item at the queue cursor. */
	public String extractQueueItemMetadata(String key, int index) {
		StandInDevice device = bound();
		StandInDevice.QueueEntry entry = device != null ? device.entry(mCursor) : null;
		return found(device, entry != null && index == 0 ? entry.meta.get(key) : null, MediaControlResult.NOT_FOUND);
	}

	/** The item at the play index, or without one the speaker's own bookmark. */
	public Bookmark getBookmark() {
		return read(StandInDevice::currentBookmark, null);
	}

	public Bookmark getQueueItemBookmark() {
		StandInDevice device = bound();
		StandInDevice.QueueEntry entry = device != null ? device.entry(mCursor) : null;
		return found(device, entry != null ? entry.bookmark : null, MediaControlResult.NOT_FOUND);
	}

	public int getQueueItemCount() {
		return read(StandInDevice::queueSize, 0);
	}

	/** The queue cursor: the queue's size when past the end, -1 before it was set. */
	public int getQueueItemIndex() {
		return read(device -> Math.min(mCursor, device.queueSize()), -1);
	}

	/** Moves the queue cursor to an item, or past the end with Integer.MAX_VALUE. */
	public boolean goQueueItemIndex(int index) {
		return goQueueItem(read(device -> index == Integer.MAX_VALUE || index < device.queueSize() ? index : -1, -1));
	}

	public boolean goQueueItemBookmark(Bookmark item) {
		return goQueueItem(read(device -> device.indexOf(item), -1));
	}

	private boolean goQueueItem(int index) {
		if (MediaControlResult.hasErrorResult() || !result(index >= 0, MediaControlResult.NOT_FOUND)) {
			return false;
		}
		mCursor = index;
		return true;
	}

	public int getPlayIndex() {
		return read(StandInDevice::playIndex, -1);
	}

	/** A copy of the speaker's play modes. */
	public EnumSet<PlayMode> getPlayModes() {
		return read(StandInDevice::playModes, EnumSet.noneOf(PlayMode.class));
	}

	public RendererState getState() {
		return read(StandInDevice::state, null);
	}

	/** The volume, -1 when unknown. */
	public int getVolumePercent() {
		return read(StandInDevice::volumePercent, -1);
	}

	public boolean isMuted() {
		return read(StandInDevice::muted, false);
	}

	/** True for a track of a media server on the network. */
	public boolean canPlay(Bookmark item) {
		StandInDevice.Node node = StandInNetwork.node(item);
		return change(device -> node != null && node.isTrack(), MediaControlResult.NOT_SUPPORTED);
	}

	/** True for an http(s) URL. */
	public boolean canPlay(String url) {
		return change(device -> url != null && url.matches("https?://.*"), MediaControlResult.NOT_SUPPORTED);
	}

	/** Adds a server's track, or every track under a container. */
	public boolean addToQueue(Bookmark item) {
		return add(item, mCursor) > 0;
	}

	public void addToQueueAsync(Bookmark item, AsyncListener<Object> listener, int timeoutMillis) {
		int cursor = mCursor;
		async(AsyncOperation.ADD_TO_QUEUE, listener, () -> add(item, cursor));
	}

	private int add(Bookmark item, int cursor) {
		List<StandInDevice.Node> tracks = new ArrayList<StandInDevice.Node>();
		StandInDevice.Node node = StandInNetwork.node(item);
		if (node != null) {
			node.collectTracks(tracks);
		}
		List<StandInDevice.QueueEntry> entries = new ArrayList<StandInDevice.QueueEntry>();
		for (StandInDevice.Node track : tracks) {
			entries.add(track.toQueueEntry());
		}
		return insert(cursor, entries, MediaControlResult.NOT_FOUND) ? entries.size() : 0;
	}

	/** Adds the URL, described by createMetadataString's text. */
	public boolean addToQueue(String metadata, String url) {
		StandInDevice.QueueEntry entry = url != null ? StandInDevice.QueueEntry.fromMetadata(metadata, url) : null;
		return insert(mCursor, entry != null ? Collections.singletonList(entry) : Collections.emptyList(),
				MediaControlResult.INVALID_ARGUMENT);
	}

	private boolean insert(int cursor, List<StandInDevice.QueueEntry> entries, MediaControlResult error) {
		return change(device -> {
			// Set under the speaker's lock: a queue listener that moves the cursor on hearing of the
			// adds needs that lock too, so its move comes after this one, also for an ...Async add.
			synchronized (device) {
				if (!entries.isEmpty()) {
					mCursor = device.insert(cursor, entries) + entries.size() - 1;
				}
			}
			return !entries.isEmpty();
		}, error);
	}

	/** Removes the item at the cursor; the cursor then names the item after it. */
	public boolean removeFromQueue() {
		return change(device -> device.remove(mCursor), MediaControlResult.NOT_FOUND);
	}

	public boolean clearQueue() {
		return change(device -> {
			device.clear();
			mCursor = -1;
			return true;
		}, null);
	}

	/** Plays the item at the cursor from the position (milliseconds), with the play modes. */
	public boolean playFromPosition(int positionMillis, EnumSet<PlayMode> modes) {
		return change(device -> device.play(mCursor, positionMillis, modes), MediaControlResult.NOT_FOUND);
	}

	public void playFromPositionAsync(int positionMillis, EnumSet<PlayMode> modes, AsyncListener<Object> listener,
			int timeoutMillis) {
		int cursor = mCursor;
		EnumSet<PlayMode> playModes = modes != null ? EnumSet.copyOf(modes) : null;
		async(AsyncOperation.PLAY, listener,
				() -> change(device -> device.play(cursor, positionMillis, playModes), MediaControlResult.NOT_FOUND));
	}

	public boolean pause() {
		return change(StandInDevice::pause, MediaControlResult.INVALID_STATE);
	}

	public boolean resume() {
		return change(StandInDevice::resume, MediaControlResult.INVALID_STATE);
	}

	public boolean stop() {
		return change(StandInDevice::stop, null);
	}

	public void stopAsync(AsyncListener<Object> listener, int timeoutMillis) {
		async(AsyncOperation.STOP, listener, this::stop);
	}

	/** Moves the play index on (a playing speaker plays it); -1 when there is nothing to go to. */
	public int skipNext() {
		return skip(true);
	}

	public int skipPrevious() {
		return skip(false);
	}

	private int skip(boolean forward) {
		int[] index = {-1};
		change(device -> (index[0] = device.skip(forward)) >= 0, MediaControlResult.NOT_FOUND);
		return index[0];
	}

	public boolean setVolumePercent(int percent) {
		return change(device -> device.setVolume(percent), null);
	}

	public boolean setMuted(boolean muted) {
		return change(device -> device.setMuted(muted), null);
	}

	public boolean setPlayModes(EnumSet<PlayMode> modes) {
		return change(device -> modes != null && device.setPlayModes(modes), MediaControlResult.INVALID_ARGUMENT);
	}

	public void setPlayModesAsync(EnumSet<PlayMode> modes, AsyncListener<Object> listener, int timeoutMillis) {
		EnumSet<PlayMode> playModes = modes != null ? EnumSet.copyOf(modes) : null;
		async(AsyncOperation.SET_PLAY_MODES, listener, () -> setPlayModes(playModes));
	}

	/** Does the work on the worker thread and answers the listener there with its result. */
	private static void async(AsyncOperation operation, AsyncListener<Object> listener, Supplier<Object> work) {
		MediaControl.work(() -> {
			Object value = work.get();
			listener.onAsyncResult(operation, MediaControlResult.getLastResult(), value);
		});
	}

	/**
	 * A URL on the stack's loopback service from which a speaker fetches the local file at url (a
	 * path or file:// URL; an http(s) URL comes back as it is). headers may name the content type
	 * ("X-Content-Type: image/jpeg\r\n"); the other values describe the file.
	 */
	public String createMetadataUrl(String url, String headers, int durationMillis, String title, String artist,
			String album, String genre, String date, String albumArtUri, String mimeType) {
		StandInService service = MediaControl.service();
		if (!result(mOpen, MediaControlResult.CLOSED) || !result(url != null, MediaControlResult.INVALID_ARGUMENT)
				|| !result(service != null, MediaControlResult.NOT_RUNNING)) {
			return null;
		}
		return url.matches("https?://.*") ? url : service.urlFor(url.replaceFirst("^file://", ""), headers);
	}

	/** The metadata text (duration and media values) that addToQueue(metadata, url) reads back. */
	public String createMetadataString(String url, String headers, int durationMillis, String title, String artist,
			String album, String genre, String date, String albumArtUri, String mimeType) {
		try {
			String text = new JSONObject().put("duration", durationMillis)
					.put(MediaObjectMetadata.TITLE, title).put(MediaObjectMetadata.ARTIST, artist)
					.put(MediaObjectMetadata.ALBUM, album).put(MediaObjectMetadata.GENRE, genre)
					.put(MediaObjectMetadata.ALBUM_ART_URI, albumArtUri).toString();
			MediaControlResult.set(MediaControlResult.SUCCESS);
			return text;
		} catch (JSONException e) {
			MediaControlResult.set(MediaControlResult.INVALID_ARGUMENT);
			return null;
		}
	}
}
