// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.metadata;

/**
 * Keys of a media object's metadata (server items and queue items), read through extractMetadata
 * and extractQueueItemMetadata. OBJECT_TYPE gives a class text that ObjectType.fromString reads.
 */
public final class MediaObjectMetadata {

	public static final String TITLE = "dc:title";
	public static final String ARTIST = "upnp:artist";
	public static final String ALBUM = "upnp:album";
	public static final String GENRE = "upnp:genre";
	public static final String ALBUM_ART_URI = "upnp:albumArtURI";
	public static final String OBJECT_TYPE = "upnp:class";

	private MediaObjectMetadata() {
	}
}
