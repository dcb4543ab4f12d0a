/*
 * Base of everything a server, URL or local file can offer: six strings set together in the
 * constructor, most of which can be replaced later. Genre has a setter but no getter. The two
 * metadata methods take an untyped renderer context and return null at this level, so a speaker
 * gets a URL and metadata text only from subclasses that override them.
 */
package com.philips.airstack;

/**
 * A media item or container: its identifier (a server bookmark, a URL or a local path), title,
 * artist, album, genre and album-art URL. Subclasses make the URL and metadata text a speaker
 * plays it from.
 */
public abstract class AirMediaObject {

	protected String mIdentifier;
	protected String mTitle;
	protected String mArtist;
	protected String mAlbum;
	protected String mGenre;
	protected String mAlbumArtURL;

	public AirMediaObject(String identifier, String title, String artist, String album,
			String genre, String albumArtURL) {
		mIdentifier = identifier;
		mTitle = title;
		mArtist = artist;
		mAlbum = album;
		mGenre = genre;
		mAlbumArtURL = albumArtURL;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getArtist() {
		return mArtist;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public String getAlbum() {
		return mAlbum;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	public void setGenre(String genre) {
		mGenre = genre;
	}

	public String getAlbumArtURL() {
		return mAlbumArtURL;
	}

	/**
	 * The URL a speaker plays this item from, made through the given renderer context; null
	 * when there is none.
	 */
	public String getMetadataURL(Object context) {
		// Always null here; the context is not read.
		return null;
	}

	/**
	 * The metadata text that describes this item to the given renderer context; null when there
	 * is none.
	 */
	public String getMetadataString(Object context) {
		// Always null here; the context is not read.
		return null;
	}
}
