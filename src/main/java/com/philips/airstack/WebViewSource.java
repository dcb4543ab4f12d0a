/*
 * Adds a target page and three flags to a source. They are fixed at construction, and only the
 * icon can be set later. The constructor takes the ID first but passes name, icon URL and ID to
 * DMRSource in that order. createCopy rebuilds through the same constructor and then carries the
 * icon over.
 */
package com.philips.airstack;

import android.graphics.Bitmap;

import java.net.URL;

/**
 * A source the speaker offers as a web page (a service or device mode): its target page, whether
 * it is what the speaker now plays, whether picking it puts the speaker in standby, whether our
 * queue is stopped when the mode is entered, and its downloaded icon.
 */
public class WebViewSource extends DMRSource {

	private URL mTargetURL;
	private boolean mNowPlaying;
	private boolean mStandbyCapable;
	private boolean mCallStopAtModeEntry;
	private Bitmap mServiceIcon = null;

	public WebViewSource(String ID, String name, String iconURL, URL targetURL, boolean nowPlaying,
			boolean standbyCapable, boolean callStopAtModeEntry) {
		super(name, iconURL, ID);
		mTargetURL = targetURL;
		mNowPlaying = nowPlaying;
		mStandbyCapable = standbyCapable;
		mCallStopAtModeEntry = callStopAtModeEntry;
	}

	public URL getTargetURL() {
		return mTargetURL;
	}

	public boolean isNowPlaying() {
		return mNowPlaying;
	}

	public boolean isStandbyCapable() {
		return mStandbyCapable;
	}

	public boolean isCallStopAtModeEntry() {
		return mCallStopAtModeEntry;
	}

	public Bitmap getServiceIcon() {
		return mServiceIcon;
	}

	public void setServiceIcon(Bitmap icon) {
		mServiceIcon = icon;
	}

	@Override
	public DMRSource createCopy() {
		WebViewSource copy = new WebViewSource(getID(), getName(), getIconURL(), mTargetURL,
				mNowPlaying, mStandbyCapable, mCallStopAtModeEntry);
		// The icon is not a constructor argument, so it is assigned afterwards; the copy and the
		// original hold the same Bitmap reference.
		copy.mServiceIcon = mServiceIcon;
		return copy;
	}
}
