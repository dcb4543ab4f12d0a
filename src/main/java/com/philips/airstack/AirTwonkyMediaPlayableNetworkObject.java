/*
 * A playable item found on a network server, whose identifier is a bookmark string cut off before
 * its second comma. getBookmark parses that stripped string back into a Bookmark.
 */
package com.philips.airstack;

import com.pv.twonky.mediacontrol.Bookmark;

public class AirTwonkyMediaPlayableNetworkObject extends AirMediaPlayableObject {

	public AirTwonkyMediaPlayableNetworkObject(String identifier) {
		// Both constructors strip the identifier before it is stored, so getIdentifier never
		// returns the longer original.
		this(getStrippedBookmark(identifier),null, null, null, null, null, 0);
	}
	
	public AirTwonkyMediaPlayableNetworkObject(String identifier, String title, String artist,
			String album, String genre, String albumArtURL, long duration) {
		super(getStrippedBookmark(identifier), title, artist, album, genre, albumArtURL, duration);
	}
	
	public Bookmark getBookmark() {
		return Bookmark.toBookmarkOrNull(getIdentifier());
	}
	
	/**
	 * Keeps the text before the second comma: "a,b,c,d" becomes "a,b", while "a,b" and "abc" are
	 * returned unchanged. A null identifier throws a NullPointerException at indexOf.
	 */
	private static String getStrippedBookmark(String identifier) {
		String serverBookmark = identifier;
		
		int firstIndex = serverBookmark.indexOf(",");
		
		if (firstIndex != -1) {
			int secondIndex = serverBookmark.indexOf(",", firstIndex + 1);
			
			if (secondIndex != -1) {
				String strippedBookmark = serverBookmark.substring(0,secondIndex);
				
				if (strippedBookmark != null)
					serverBookmark = strippedBookmark;
			}
		}
		
		return serverBookmark;
	}
}
