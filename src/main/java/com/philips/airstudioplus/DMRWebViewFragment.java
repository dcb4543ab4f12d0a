/*
 * Loads a device web page in a WebView and keeps it tied to the current device. newInstance stores
 * the URL and title as fragment arguments. onCreateView sets up the WebView and loads the URL, and
 * onActivityCreated takes the current device from MainActivity. onResume checks that the device is
 * online, registers three broadcast receivers and sets the title; onPause unregisters them, so
 * they act only while the fragment is resumed. Every way out goes through the activity's
 * onBackPressed: the back key at the first page, an offline device, lost Wi-Fi or a device change.
 */
package com.philips.airstudioplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.philips.airstack.ALog;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirIntents;

/**
 * Shows a web page of the current device (a web service source, its now playing page or its
 * firmware page) in a WebView. Back keys go to the page history first. Like the equalizer, it
 * closes itself through the activity's back handling when the device goes offline, Wi-Fi drops,
 * or another device is selected.
 */
public class DMRWebViewFragment extends SherlockFragment {

	/**
	 * Argument keys under which newInstance stores the URL and title; getWebViewURL and onResume
	 * read them back.
	 */
	private static final String TARGET_URL_KEY = "com.philips.airstudio.webviewurl";
	private static final String TITLE_KEY = "com.philips.airstudio.webviewtitle";
	private static final String LOG_CAT = "DMRWebView";

	private WebView mWebView;
	/**
	 * Set in onActivityCreated and stays null if no activity was attached; onResume treats null as
	 * offline and registers no device receiver.
	 */
	private AirDMR mDMR = null;
	/**
	 * The three receivers are non-null only between onResume and onPause; onPause unregisters and
	 * clears each one, so a repeated pause never unregisters twice.
	 */
	private AirDMRReceiver mDMRReceiver;
	private AirControllerReceiver mCtrlReceiver;
	private DMRChangeReceiver mChangeReceiver;

	/**
	 * Creates a fragment that loads the given target URL and shows the given title.
	 */
	public static DMRWebViewFragment newInstance(String targetURL, String title) {
		DMRWebViewFragment f = new DMRWebViewFragment();
		Bundle args = new Bundle();
		args.putString(TARGET_URL_KEY, targetURL);
		args.putString(TITLE_KEY, title);
		// The fragment manager keeps the arguments when it recreates the fragment, so the URL and
		// title survive recreation.
		f.setArguments(args);
		return f;
	}

	/**
	 * The target URL the fragment was made for, not the page it navigated to since.
	 */
	public String getWebViewURL() {
		// Needs a fragment made by newInstance: without arguments, getArguments returns null and
		// this throws a NullPointerException.
		return getArguments().getString(TARGET_URL_KEY);
	}

	/**
	 * Silences the lint warning for the setJavaScriptEnabled call below.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_dmrwebview, container, false);

		mWebView = (WebView) v.findViewById(R.id.dmrwebview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Page events can arrive after the fragment is detached, when getActivity is null;
				// the cast assumes the host is MainActivity.
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.setSupportProgressBarIndeterminateVisibility(true);
					activity.broadcastWebViewLoadingStart();
				}
				ALog.d(LOG_CAT, "WebView Page started loading for url:" + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null) {
					activity.setSupportProgressBarIndeterminateVisibility(false);
					activity.broadcastWebViewLoadingStop();
				}
				ALog.d(LOG_CAT, "WebView Page finished loading for url:" + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay inside this WebView.
				view.loadUrl(url);
				// Returning true tells the WebView the load is already handled, so the URL is not
				// loaded a second time.
				return true;
			}
		});

		// MainActivity leaves the back key to the web view while it is on top: it steps back in
		// the page history, and at the first page it closes the web view.
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				// Only the key release acts; the press is still consumed below, so one back press
				// steps back exactly once.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						Activity activity = getActivity();
						if (activity != null) {
							activity.onBackPressed();
						}
					}
				}
				return true;
			}
		});

		// Taps take back focus, so the back key keeps reaching the web view.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (!view.hasFocus()) {
					view.requestFocus();
				}
				// Returning false leaves the touch to the WebView, so scrolling and links still
				// work.
				return false;
			}
		});
		String url = getWebViewURL();
		ALog.d(LOG_CAT, "WebView loading: " + url);
		// A null URL leaves the view empty.
		if (url != null) {
			mWebView.loadUrl(url);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity parent = getActivity();
		if (parent != null) {
			mDMR = ((MainActivity) parent).getCurrentDMR();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focused, the web view gets the back key (see the key listener).
		mWebView.requestFocus(View.FOCUS_DOWN);

		// A missing device counts as offline. The close is requested, but the rest of onResume
		// still runs, and onPause later unregisters what it registered.
		if (mDMR == null || !mDMR.isOnline()) {
			closeOnDMROffline();
		}

		Activity parent = getActivity();
		if (parent != null) {
			if (mDMR != null) {
				mDMRReceiver = new AirDMRReceiver();
				// Delivers this device's action broadcasts, which AirDMRReceiver filters for
				// DMR_OFFLINE.
				parent.registerReceiver(mDMRReceiver, mDMR.getActionsFilter(8));
			}
			mCtrlReceiver = new AirControllerReceiver();
			parent.registerReceiver(mCtrlReceiver, new IntentFilter("WIFI_NOT_CONNECTED"));
			mChangeReceiver = new DMRChangeReceiver();
			parent.registerReceiver(mChangeReceiver, new IntentFilter("VIEW_DMR_CHANGED"));

			// A null title keeps the activity's current title.
			String title = getArguments().getString(TITLE_KEY);
			if (title != null) {
				parent.setTitle(title);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		MainActivity parent = (MainActivity) getActivity();
		if (parent != null) {
			if (mDMRReceiver != null) {
				parent.unregisterReceiver(mDMRReceiver);
				mDMRReceiver = null;
			}
			if (mCtrlReceiver != null) {
				parent.unregisterReceiver(mCtrlReceiver);
				mCtrlReceiver = null;
			}
			if (mChangeReceiver != null) {
				parent.unregisterReceiver(mChangeReceiver);
				mChangeReceiver = null;
			}
			// Hides the spinner even if a page is still loading, since in this class only
			// onPageFinished clears it otherwise.
			parent.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebView != null) {
			// Releases the WebView; it must not be used after this.
			mWebView.destroy();
		}
	}

	/**
	 * Shared close path for a device going offline and for lost Wi-Fi: shows the offline toast for
	 * mDMR, which may be null, then closes through the activity's back handling.
	 */
	private void closeOnDMROffline() {
		ALog.d(LOG_CAT, "Current device went offline or Wi-Fi dropped - closing web view");
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			activity.showDMROfflineToast(mDMR);
			activity.onBackPressed();
		}
	}

	/**
	 * Closes the web view when the current device goes offline.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE")) {
				closeOnDMROffline();
			}
		}
	}

	/**
	 * Closes the web view when Wi-Fi drops.
	 */
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AirIntents.isControllerActionInIntent(intent, "WIFI_NOT_CONNECTED")) {
				closeOnDMROffline();
			}
		}
	}

	/**
	 * Closes the web view when another device is selected, since the page belongs to the old one.
	 */
	public class DMRChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any VIEW_DMR_CHANGED broadcast closes the view without checking the intent and
			// without the offline toast.
			ALog.d(LOG_CAT, "Received broadcast - current DMR changed, closing web view");
			Activity activity = getActivity();
			if (activity != null) {
				activity.onBackPressed();
			}
		}
	}
}
