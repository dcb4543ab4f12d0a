/*
 * Holds the three parts of a ContentResolver query, which LocalMediaStore passes unchanged. Any
 * part may be null, meaning no filter, no arguments or the provider's default order. The argument
 * array is kept by reference.
 */
package com.philips.airstack;

/**
 * The selection of the phone's music that a LocalMediaStore reads from MediaStore.Audio.Media:
 * the where clause, its arguments and the sort order of the tracks.
 */
public class LocalMediaStoreQuery {

	private String mSelection = null;
	private String[] mSelectionArgs = null;
	private String mSortOrder = null;

	public LocalMediaStoreQuery(String selection, String[] selectionArgs, String sortOrder) {
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	public String getSelection() {
		return mSelection;
	}

	public String[] getSelectionArgs() {
		return mSelectionArgs;
	}

	public String getSortOrder() {
		return mSortOrder;
	}
}
