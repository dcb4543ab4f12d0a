/*
 * Sends error and debug messages to Android logcat under the caller's tag, adding " :" and the
 * current thread's name to the end. A single static flag controls both output methods. It starts
 * off, so nothing is written until setLoggingEnabled(true) is called.
 */
package com.philips.airstack;

import android.util.Log;

/**
 * Wrapper for Android logging (logcat). Messages are only written when
 * logging has been enabled, and the current thread name is appended.
 * 
 */
public class ALog {

	public static final String TAG_NOTIFICATION = "AirNotification";
	public static final String TAG_TWONKY = "TwonkyAccess";
	public static final String TAG_DEBUG = "Debug";
	public static final String TAG_SETUP = "WIFISetup";
	public static final String TAG_SERVICE = "TwonkyService";

	// BrowseController TAGs
	public static final String TAG_BROWSEFRAGMENT = "BrowseFragments";
	public static final String TAG_BROWSE_LOCAL = "BrowseLocal";
	public static final String TAG_BROWSE_NETWORK = "BrowseNetwork";
	public static final String TAG_TWONKYBROWSE = "TwonkyBrowse";
	public static final String TAG_TWONKYSOURCE = "TwonkySource";
	public static final String TAG_FRAGMENT = "Fragment";
	public static final String TAG_WIFI = "AirWIFI";
	public static final String TAG_WEBVIEW = "WebView";
	public static final String TAG_MEDIA_STORE = "MediaStore";

	// Player and other TAGs
	public static final String TAG_PLAYER = "Player";
	public static final String TAG_NAVIGATE = "Navigate";
	public static final String TAG_ACTIVITY = "Activitie";
	public static final String TAG_SOURCEFRAG = "SourceFrag";
	public static final String TAG_SELECTFRAG = "SelectFrag";
	public static final String TAG_QUEUE = "Queue";
	public static final String TAG_BREADCRUMB = "BreadCrumb";
	public static final String TAG_BACKSTACK = "BackStack";
	public static final String TAG_EQUALIZER = "Equalizer";	
   
	/**
	 * Starts false, so e() and d() write nothing until it is enabled. It is static, so every
	 * caller shares it.
	 */
	private static boolean logEnabled = false;

	/**
	 * With msg "connect failed" on the main thread, this writes "connect failed :main" at error
	 * level.
	 */
	public static void e(String TAG, String msg) {
		if (logEnabled) {
			StringBuffer errMsg = new StringBuffer();
			errMsg.append(msg);
			errMsg.append(" :" + Thread.currentThread().getName());
			Log.e(TAG, errMsg.toString());
		}
	}

	/**
	 * Formats the message the same way as e(), but writes it at debug level with Log.d.
	 */
	public static void d(String TAG, String msg) {
		if (logEnabled) {
			StringBuffer debugMsg = new StringBuffer();
			debugMsg.append(msg);
			debugMsg.append(" :" + Thread.currentThread().getName());
			Log.d(TAG, debugMsg.toString());
		}
	}

	/**
	 * Applies to every later e() and d() call from any class.
	 */
	public static void setLoggingEnabled(boolean loggingEnabled) {
		logEnabled = loggingEnabled;
	}
}
