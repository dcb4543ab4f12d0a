/*
 * Adds a container type code and a child count to the common media fields. Neither has an
 * accessor, so subclasses and the package read the protected fields directly.
 */
package com.philips.airstack;

/**
 * A container of tracks on a media server: its type (1 artist, 2 album, 3 folder, 4 playlist)
 * and its number of children (-1 while unknown).
 */
public class AirMediaContainerObject extends AirMediaObject {

	protected int mType;
	protected int mNumChildren;

	public AirMediaContainerObject(String identifier, String title, String artist, String album,
			String genre, String albumArtURL, int type, int numChildren) {
		super(identifier, title, artist, album, genre, albumArtURL);
		mType = type;
		mNumChildren = numChildren;
	}
}
