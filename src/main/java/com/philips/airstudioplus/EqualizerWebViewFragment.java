/*
 * Shows a device's remote equalizer web page in a WebView. It leaves the screen when the page
 * fails to load, when the page asks to quit or to select a device, when the current device goes
 * offline, when Wi-Fi is lost, or when another device is selected. The page URL comes from the
 * fragment arguments, or else from the host MainActivity's current device. That device object is
 * also kept in mDMR for the navigation checks and the device broadcasts. Up to three broadcast
 * receivers are registered in onResume and unregistered in onPause, so they are live only while
 * the fragment is resumed.
 */
package com.philips.airstudioplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.philips.airstack.ALog;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirIntents;

public class EqualizerWebViewFragment extends SherlockFragment {

    /**
     * Navigations to these URLs are caught in shouldOverrideUrlLoading and pop the back stack
     * instead of loading.
     */
    private static final String SELECT_DEVICE_ACTION_URL = "philips://remote/action=selectDevice";
    private static final String QUIT_ACTION_URL = "philips://remote/action=quit";
    
    private WebView    mWebView;
    /**
     * Appended to the device's remote UI base URL; for first-generation firmware, navigating to
     * either resulting URL closes the fragment.
     */
    private static final String INDEX_HTM_PAGE = "/index.htm";
    private static final String INDEX_PAGE = "/index";
    private static final String LOG_CAT = "Equalizer";

    public static final String TARGET_URI = "RemoteTargetURI";
    public static final String SERVICE_TITLE = "ServiceTitle";

    /**
     * Set in onActivityCreated, which runs after onCreateView, and read by onResume, the
     * navigation checks and the close toasts.
     */
    private AirDMR mDMR = null;
    /**
     * Each receiver field is non-null only between registration in onResume and unregistration in
     * onPause, which clears it so a receiver is never unregistered twice.
     */
    private AirDMRReceiver mDMRReceiver;
    private AirControllerReceiver mCtrlReceiver;
    private DMRChangeReceiver mChangeReceiver = null;

    /**
     * Create a new instance of EqualizerWebViewFragment, initialized to
     * load the given target URL and show the given title.
     */
    public static EqualizerWebViewFragment newInstance(String targetURL, String title) {
	// Arguments are written only when both values are non-null. Otherwise onCreateView loads the
	// current device's remote UI and onResume leaves the activity title unchanged.
	EqualizerWebViewFragment f = new EqualizerWebViewFragment();

	// Supply target URL and title as arguments.
	if (targetURL != null && title != null) {
	    Bundle args = f.getArguments();
	    if(args == null)
		args = new Bundle();
	    args.putString(TARGET_URI, targetURL);
	    args.putString(SERVICE_TITLE, title);
	    f.setArguments(args);
	}
	
	return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getSherlockActivity().getSupportActionBar();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	View v = null;

	Activity activity = getActivity();
	// Without an activity no view is built, so the fragment has no UI.
	if(activity == null) return null;

	v = inflater.inflate(R.layout.fragment_equalizerwebview, container, false);

	// Initialise the Web View
	mWebView = (WebView) v.findViewById(R.id.equalizerwebview);
	// Lets the page script run and open windows without a user gesture.
	mWebView.getSettings().setJavaScriptEnabled(true);
	mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	
	// cover top half of the HTML outer boundary surface
	ImageView iv = (ImageView) v.findViewById(R.id.equalizer_top_overlay_iv);
	// Consuming every touch (returning true) keeps touches over this overlay from reaching the web
	// page beneath it.
	iv.setOnTouchListener(new View.OnTouchListener() {
	    
	    @Override
	    public boolean onTouch(View view, MotionEvent event) {
		return true;
	    }
	});
	
	// cover bottom half of the HTML outer boundary surface
	iv = (ImageView) v.findViewById(R.id.equalizer_bottom_overlay_iv);
	// Same touch swallowing as the top overlay, for the lower area.
	iv.setOnTouchListener(new View.OnTouchListener() {
	    
	    @Override
	    public boolean onTouch(View view, MotionEvent event) {
		return true;
	    }
	});
	

	// Set background color of the webview (to native view color)
	mWebView.setBackgroundColor(Color.rgb(29, 24, 10));

	// Set up callbacks
	mWebView.setWebViewClient(new WebViewClient() {

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Hides the spinner only if still attached, then leaves with the device-offline toast.
		SherlockFragmentActivity activity = getSherlockActivity();
		if(activity != null)
		    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		
		ALog.d(LOG_CAT,	"WebView received error: " + errorCode + ", desc:" + description + ", url:" + failingUrl);
		
		closeOnPageLoadError();
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// The spinner is shown on each page start and hidden again in onPageFinished,
		// onReceivedError or onPause.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		ALog.d(LOG_CAT, "WebView Page started loading for url:" + url);
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		ALog.d(LOG_CAT, "WebView Page finished loading for url:" + url);
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		ALog.d(LOG_CAT, "WebView url:" + url);
		// The parsed URL string is compared below: the quit URL must match exactly, while the
		// select-device URL ignores letter case.
		String sUrl = Uri.parse(url).toString();
		if (sUrl.equals(QUIT_ACTION_URL)	|| sUrl.equalsIgnoreCase(SELECT_DEVICE_ACTION_URL)) {
		    // Either action pops the back stack. If the host is not a FragmentActivity, the URL
		    // falls through to the checks below and is then loaded.
		    Activity a = getActivity();
			if(a != null && a instanceof FragmentActivity) {
				((FragmentActivity)a).getSupportFragmentManager().popBackStack();
				return true;
			}
		}
        // respects 'exit' only for Gen1 devices
		if(mDMR != null && mDMR.getFirmwareGeneration() == AirDMR.FIRMWARE_GENERATION.GENERATION_ONE &&
		  (sUrl.equalsIgnoreCase(mDMR.getRemoteUIBaseURL() + INDEX_HTM_PAGE)	|| sUrl.equalsIgnoreCase(mDMR.getRemoteUIBaseURL() + INDEX_PAGE))) {
		    // For first-generation firmware, going to the remote UI's index page (base URL plus
		    // "/index.htm" or "/index", in any letter case) counts as leaving and pops the back
		    // stack.
		    Activity a = getActivity();
		    if(a != null && a instanceof FragmentActivity) {
		   	 ((FragmentActivity)a).getSupportFragmentManager().popBackStack();
		   	 return true;
		    }
		}
		// Every other URL is loaded in this same WebView; returning true keeps the navigation
		// inside it rather than handing it to another app.
		view.loadUrl(url);
		return true;
	    }

	});

	mWebView.setWebChromeClient(new WebChromeClient() {
	    @Override
	    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// The alert text is used as both title and body. Confirming the JsResult on OK, or
		// cancelling it when the dialog is dismissed otherwise, lets the page script continue
		// past alert().
		new AlertDialog.Builder(view.getContext()).setTitle(message).setMessage(message)
		.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			result.confirm();
		    }
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
		    public void onCancel(DialogInterface dialog) {
			result.cancel();
		    }
		}).setCancelable(true).create().show();
		return true;
	    };
	});
	// Gives the WebView focus so it receives key input.
	mWebView.requestFocus(View.FOCUS_DOWN);

	// Disables Web View from loosing control to scroll
	mWebView.setOnTouchListener(new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, android.view.MotionEvent event) {
		// On touch down and up, focus is requested again if the view has lost it. Returning false
		// lets the WebView still handle the touch itself, including scrolling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		    if (!v.hasFocus()) {
			v.requestFocus();
		    }
		    break;
		}
		return false;
	    }
	});

	// Load Equalizer page
	// Either current device UI or if passed device UI
	
	AirDMR currentDmr = ((MainActivity)activity).getCurrentDMR();
	// The host is cast to MainActivity; with no current device, no view is returned and nothing is
	// loaded.
	if(currentDmr == null) return null;
	
	// The default page is the current device's remote UI; a TARGET_URI argument, when present,
	// replaces it.
	String urlToLoad = currentDmr.getRemoteUI().toString();
	
	Bundle args = getArguments();
	if(args != null) {
	    String uriToLoad = args.getString(TARGET_URI);
	    if(uriToLoad != null)
		urlToLoad = uriToLoad;
	}
	ALog.d(LOG_CAT, "WebView loading: " + urlToLoad);
	mWebView.loadUrl(urlToLoad);
	
	return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	
	Activity parent = getActivity();
	// The current device is captured once; a later device change is handled by DMRChangeReceiver
	// closing the fragment, not by updating this field.
	if(parent != null)
	    mDMR = ((MainActivity)parent).getCurrentDMR();
    }
    
    @Override
    public void onResume() {
	super.onResume();
	
	// A missing or offline device triggers the host's back handling, but the receivers below are
	// still registered and get unregistered again in onPause.
	if(mDMR == null || !mDMR.isOnline())
	    closeOnDMROffline();
	
	listenToCurrentDMRBroadcasts();
	listenToAirControllerBroadcasts();
	listenToDMRSelections();
	
	Activity parent = getActivity();
	if(parent != null) {
	    Bundle args = getArguments();
	    if(args != null) {
		// The title argument, if given, becomes the activity title.
		String serviceName = args.getString(SERVICE_TITLE);
		if(serviceName != null)
		    parent.setTitle(serviceName);
	    }
	}
    }
    
    @Override
    public void onPause() {
	super.onPause();
	
    	Activity parent = getActivity();
    	if(parent != null) {

    	    // Each receiver is unregistered and its field cleared, so the next onResume registers
    	    // fresh ones without doubling any.
    	    if (mDMRReceiver != null) {
    		parent.unregisterReceiver(mDMRReceiver);
    		mDMRReceiver = null;
    	    }
    	    
    	    if(mCtrlReceiver != null) {
    		parent.unregisterReceiver(mCtrlReceiver);
    		mCtrlReceiver = null;
    	    }
    	    
    	    if(mChangeReceiver != null) {
    		parent.unregisterReceiver(mChangeReceiver);
    		mChangeReceiver = null;
    	    }
    	    // Hides a spinner that an unfinished page load may have left showing.
    	    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
    	}
    }
    
    @Override
    public void onDestroy() {
  	super.onDestroy();

  	// webview destroy
	    mWebView.destroyDrawingCache();
  	    // Releases the WebView's resources; the view must not be used after this call.
  	    mWebView.destroy();
    }

    // --------------------------------------------------------
    // Broadcast receives
    // --------------------------------------------------------

    private void listenToCurrentDMRBroadcasts() {
    	// Does nothing without a device, since the filter comes from it. An already registered
    	// receiver is dropped first, so only one is active.
    	if(mDMR == null)
    		return;
    	Activity parent = getActivity();
    	if(parent == null) {
    		return;
    	}
    	if (mDMRReceiver != null)
    		parent.unregisterReceiver(mDMRReceiver);
    	mDMRReceiver = new AirDMRReceiver();
    	// The device object builds the filter; the receiver gets only the intents it matches.
    	IntentFilter intentFilter = mDMR
    			.getActionsFilter(24);
    	parent.registerReceiver(mDMRReceiver, intentFilter);
    }
    
    private void closeOnPageLoadError() {

	ALog.d(LOG_CAT, "PageLoadError occured - closing equalizer");
	// Same steps as closeOnDMROffline (offline toast for mDMR, then the host's back handling),
	// differing only in the log line.
	MainActivity activity = (MainActivity) getActivity();
	if(activity != null) {
	    activity.showDMROfflineToast(mDMR);
	    activity.onBackPressed();
	}
    }
    
    private void closeOnDMROffline() {

	ALog.d(LOG_CAT, "Current device went offline - closing equalizer");
	MainActivity activity = (MainActivity) getActivity();
	if(activity != null) {
	    activity.showDMROfflineToast(mDMR);
	    activity.onBackPressed();
	}
    }

    private void listenToAirControllerBroadcasts() {
	Activity parent = getActivity();
	if (parent != null) {
	    IntentFilter filter = new IntentFilter();
	    // Listens for the controller's lost-Wi-Fi action; AirControllerReceiver checks the intent
	    // again before closing.
	    filter.addAction("WIFI_NOT_CONNECTED");
	    mCtrlReceiver = new AirControllerReceiver();
	    parent.registerReceiver(mCtrlReceiver, filter);
	}
    }
    
    private void listenToDMRSelections() {
	Activity parent = getActivity();
    	if(parent != null) {
    	    mChangeReceiver	= new DMRChangeReceiver();
    	    // Sent when another device is selected, which makes this page stale, so the fragment
    	    // goes back.
    	    IntentFilter filter = new IntentFilter("VIEW_DMR_CHANGED");
		    parent.registerReceiver(mChangeReceiver, filter);
    	}
    }

    public class DMRChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    // Checks the intent's action string, which the registered filter already limits to this
	    // one action.
	    if (intent.getAction().equals("VIEW_DMR_CHANGED")) {
		ALog.d(LOG_CAT,     "Received broadcast - current DMR changed, closing Equalizer fragment");
		MainActivity activity = (MainActivity) getActivity();
		if(activity != null)
		    activity.onBackPressed();
	    }	    
	}
    }    

    public class AirControllerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    if (AirIntents.isControllerActionInIntent(intent,
		"WIFI_NOT_CONNECTED")) 
		closeOnDMROffline();	    
	}
    }
    
    public class AirDMRReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

	    // Only an offline event closes the fragment; coming back online and any other device event
	    // are only logged.
	    if (AirIntents.isDeviceActionInIntent(intent, "DMR_OFFLINE"))
		closeOnDMROffline();
	    else if (AirIntents.isDeviceActionInIntent(intent, "DMR_ONLINE")) 
		ALog.d(LOG_CAT,"Current device went online again - ignoring for now");	    
	    else 
		ALog.d(LOG_CAT,"Event received from DMR");
	}
    }    

    // -----------------------------------------------------------------------
    // End of Broadcast receives
    // -----------------------------------------------------------------------

}
