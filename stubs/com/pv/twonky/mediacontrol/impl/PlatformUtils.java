// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol.impl;

import android.content.Context;

import java.io.IOException;

/**
 * Platform set-up of the media-control SDK: the host context and the licence. The stand-in has no
 * licence: installLicense always refuses, so an app that checks it gets no media stack.
 */
public final class PlatformUtils {

	private static PlatformUtils sInstance = new PlatformUtils();

	private PlatformUtils() {
	}

	public static PlatformUtils instance() {
		return sInstance;
	}

	public static void init(PlatformUtils platformUtils) {
		sInstance = platformUtils;
	}

	/** The stand-in needs no host context. */
	public PlatformUtils hostContext(Context context) {
		return this;
	}

	/** Always throws: the stand-in takes no licence. */
	public void installLicense(String licenseFile) throws IOException {
		throw new IOException("No licence can be installed in the media-control stand-in: " + licenseFile);
	}
}
