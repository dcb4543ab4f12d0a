/*
 * A playable item that has both an identifier and a separate local identifier. getMetadataURL asks
 * a RendererContext for a URL built from the identifier, and falls back to the identifier itself.
 * getMetadataString builds a metadata string keyed by the local identifier, with the album art
 * routed through a context-made URL.
 */
package com.philips.airstack;

import com.pv.twonky.mediacontrol.RendererContext;

public class AirTwonkyMediaPlayableLocalObject extends AirMediaPlayableObject {

	/**
	 * Read only by getMetadataString, where it becomes the object ID of the metadata string.
	 */
	private String mLocalIdentifier = null;
	
	public AirTwonkyMediaPlayableLocalObject(String identifier, String localIdentifier, String title, String artist,
			String album, String genre, String albumArtURL, long duration) {
		super(identifier, title, artist, album, genre, albumArtURL, duration);
		
		mLocalIdentifier = localIdentifier;
	}
	
	public AirTwonkyMediaPlayableLocalObject(String identifier) {
		this(identifier, null, null, null, null, null, null, 0);
	}
	
	public String getLocalIdentifier() {
		return mLocalIdentifier;
	}

	@Override
	public String getMetadataURL(Object context) {
		String ret = null;
		
		if (context != null && context instanceof RendererContext) {
			// The long duration is narrowed to int for the library call.
			ret = ((RendererContext) context).createMetadataUrl(getIdentifier(), null, (int)mDuration, 
					mTitle, mArtist, mAlbum, mGenre, null, mAlbumArtURL, null);
			
			// When the library returns null, the identifier itself is returned instead.
			if (ret == null)
				ret = getIdentifier();
			
			if (ret.equals("")) {
				ALog.e("TwonkyAccess", "createMetadataUrl returned: \"\" for: " + getIdentifier());
			} else {
				ALog.d("TwonkyAccess", "createMetadataUrl returned: " + ret + " for: " + getIdentifier());
			}
		}
		
		return ret;
	}

	@Override
	public String getMetadataString(Object context) {
		String ret = null;
		
		if (context != null && context instanceof RendererContext) {
			String albumArtURI = null;
			// This header goes with every album-art URL request below and declares the art as
			// JPEG.
			String headers = "X-Content-Type: image/jpeg\r\n";
			// Check if this is a local Uri, if so re-route the URI. Otherwise, use it directly as the AlbumArt URI
			if (mAlbumArtURL != null && mAlbumArtURL.startsWith("content://")) {
				albumArtURI = ((RendererContext) context).createMetadataUrl(mAlbumArtURL, headers, 0, 
						null, null, null, null, null, null, null);				
			} else {
				albumArtURI = ((RendererContext) context).createMetadataUrl(mAlbumArtURL, headers, 0, 
						null, null, null, null, null, null, null);								
			}

			// Uses the local identifier, not getIdentifier, as the item ID.
			ret = ((RendererContext) context).createMetadataString(getLocalIdentifier(), null, (int)mDuration, 
					mTitle, mArtist, mAlbum, mGenre, null, albumArtURI, null);
		}
		
		return ret;
	}
}
