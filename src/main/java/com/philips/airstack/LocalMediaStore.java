/*
 * Runs one MediaStore audio query when constructed and keeps its cursor. Every later call moves
 * that cursor to the requested position and reads columns from it. Title and artist give null for
 * a position outside the result, and createLocalMediaObject reads a whole row and passes it to the
 * DMR's createPlayableObjectFromLocalFile. close() releases the cursor, after which the store
 * reports 0 tracks and null for every position.
 */
package com.philips.airstack;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's music tracks that match a LocalMediaStoreQuery, read from MediaStore.Audio.Media
 * through the application's ContentResolver. A track at a position becomes a playable local object
 * made by the given DMR. The cursor stays open until close().
 */
public class LocalMediaStore {

	/**
	 * Album art is addressed by appending the album id to this URI; album id 42 gives this URI
	 * followed by /42. No file is read here.
	 */
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Every column read below is in this list, so getColumnIndex finds each one.
	 */
	private static final String[] PROJECTION = {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATA,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.DURATION
	};

	private AirDMR mDMR = null;
	private Cursor mCursor = null;

	/**
	 * Runs the query at once. Without an application (AirController not started) or when the
	 * query fails, the store holds no tracks.
	 */
	public LocalMediaStore(AirDMR dmr, LocalMediaStoreQuery query) {
		mDMR = dmr;
		try {
			// The whole lookup sits inside the try. A null application, a null query or a failing
			// resolver all end in the catch and leave mCursor null; resolver.query may also return
			// null itself.
			ContentResolver resolver = AirController.instance().getApplication().getContentResolver();
			mCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
					query.getSelection(), query.getSelectionArgs(), query.getSortOrder());
		} catch (Exception e) {
			ALog.e("BrowseLocal", "LocalMediaStore query failed: " + e.getMessage());
		}
	}

	public int getNumLocalTracks() {
		// 0 both when the query failed and after close.
		return mCursor == null ? 0 : mCursor.getCount();
	}

	/**
	 * Returns the title of the track at index, or null when there is none.
	 */
	public String getTitle(int index) {
		return getString(index, MediaStore.Audio.Media.TITLE);
	}

	public String getArtist(int index) {
		return getString(index, MediaStore.Audio.Media.ARTIST);
	}

	/**
	 * Makes the track at index a playable local object through the DMR, with its file path as
	 * identifier and its album art as a content URI. Returns null without a DMR or track.
	 */
	public AirMediaPlayableObject createLocalMediaObject(int index) {
		// moveToPosition is false for a negative index or one at or past the count, so those give
		// null.
		if (mDMR == null || mCursor == null || !mCursor.moveToPosition(index))
			return null;

		String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		String title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
		String artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		String album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		long albumId = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		long duration = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
		String albumArtURL = ContentUris.withAppendedId(ALBUM_ART_URI, albumId).toString();

		ALog.d("BrowseLocal", "local Media: " + path + ", title: " + title + ", artist: " + artist);
		// Genre is passed as null because PROJECTION does not fetch it.
		return mDMR.createPlayableObjectFromLocalFile(path, title, artist, album, null, albumArtURL, duration);
	}

	public void close() {
		if (mCursor != null) {
			mCursor.close();
			// Clearing the field makes a second close do nothing and turns later reads into the
			// no-track results.
			mCursor = null;
		}
	}

	private String getString(int index, String column) {
		// Shared by the column getters: a store with no cursor or an index out of range gives
		// null.
		if (mCursor == null || !mCursor.moveToPosition(index))
			return null;
		return mCursor.getString(mCursor.getColumnIndex(column));
	}
}
