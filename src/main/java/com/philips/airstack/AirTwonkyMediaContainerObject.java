/*
 * A media container record created by the browse code. getMetadataURL returns a metadata URL only
 * when given a RendererContext, which builds it from the identifier and tags; any other context
 * yields null.
 */
package com.philips.airstack;

import com.pv.twonky.mediacontrol.RendererContext;

public class AirTwonkyMediaContainerObject extends AirMediaContainerObject {
	
	public AirTwonkyMediaContainerObject(String identifier) {
		this(identifier, null, null, null, null, null, 0, -1);
	}

	public AirTwonkyMediaContainerObject(String identifier, int type) {
		this(identifier, null, null, null, null, null, type, -1);
	}

	/**
	 * This constructor leaves the identifier null.
	 */
	public AirTwonkyMediaContainerObject(String title, String artist, String album, 
			String genre, String albumArtURL, int type, int numChildren) {
		this(null, title, artist, album, genre, albumArtURL, type, numChildren);
	}

	public AirTwonkyMediaContainerObject(String identifier, String title, String artist, String album, 
			String genre, String albumArtURL, int type, int numChildren) {
		super(identifier, title, artist, album, genre, albumArtURL, type, numChildren);
	}
	
	@Override
	public String getMetadataURL(Object context) {
		String ret = null;
		
		if (context != null && context instanceof RendererContext) {
			// Containers pass a duration of 0 and no protocol or extra fields.
			ret = ((RendererContext) context).createMetadataUrl(getIdentifier(), null, 0, 
					mTitle, mArtist, mAlbum, mGenre, null, mAlbumArtURL, null);
		}
		
		return ret;
	}

}
