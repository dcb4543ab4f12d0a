/*
 * Moves the phone onto the home Wi-Fi network whose SSID the parent WifiSetupActivity supplies,
 * and meanwhile watches for a speaker whose install ID matches the parent's. Once the activity
 * exists, a background thread builds a CustomWifiManager and calls connectToHomeNetwork. That
 * method retries on one-shot Timers until it connects or gives up, then swaps in the next layout
 * or the LED check layout on the UI thread. Broadcast receivers, live from onResume to onPause,
 * mark the speaker as found on the screen. mCustomWifiManager, mTimer and
 * mAccessPointRetryAttempts are touched by the worker and Timer threads, mParent by the UI thread.
 */
package com.philips.airstudioplus.ews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstack.ALog;
import com.philips.airstack.AirController;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirIntents;
import com.philips.airstack.CustomWifiManager;
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupCompletedStep1Fragment extends SherlockFragment {
	private AirDMRReceiver mDMRReceiver;
	private AirControllerReceiver mCtrlReceiver;
	
	private ProgressBar mProgressBar = null;
	private TextView mTextView = null;
	/**
	 * Counts retries. Each retry task raises it after its nested attempt, and it is compared with
	 * 60 before a new Timer is armed. Nothing resets it, so the limit covers the whole life of
	 * this fragment instance.
	 */
	private int mAccessPointRetryAttempts = 0;
	private WifiManagerThread mWifiThread = null;
	private WifiSetupActivity mParent = null;
	private CustomWifiManager mCustomWifiManager = null;
	/**
	 * Holds only the Timer of the latest retry, because each retry makes a fresh one, so onDestroy
	 * cancels just the one still pending.
	 */
	private Timer mTimer = null;
	/**
	 * Set in onCreate so the anonymous Runnables can hand this fragment to destroyFragment.
	 */
	private SherlockFragment mFragment = null;
	
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
		
	 	mFragment = this;
	 	
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wifisetupcompleted, container, false);
		
		mProgressBar = (ProgressBar) view.findViewById(R.id.fragment_wifisetupcompleted_pb);
		mTextView = (TextView) view.findViewById(R.id.fragment_wifisetupcompleted3_tv);
		
		if(mTextView != null) {
			// Status text shown until showEndOfSetupMode replaces it with setup_done.
			mTextView.setText(R.string.checking_wifi_network);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // Keeps the connect attempt and its retries off the UI thread. Each call of
	    // onActivityCreated starts another thread and replaces mWifiThread.
	    mWifiThread = new WifiManagerThread();
	    mWifiThread.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SherlockFragmentActivity sa = getSherlockActivity();
        sa.getSupportMenuInflater().inflate(R.menu.setup, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.info_help:      
	            showHelp();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	protected WifiSetupActivity getParentActivity() {
		Activity a = getActivity();
		if(a == null) {
			return null;
		}
		
		// Returns null both when the fragment is detached and when the host is another activity,
		// so callers need one null check.
		return (a instanceof WifiSetupActivity) ? (WifiSetupActivity) a : null;
	}
	
	protected void showHelp() {
		if(getParentActivity() != null) {
			getParentActivity().showHelpLayout();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so a speaker is only matched while the
		// fragment is resumed.
		listenToAirControllerBroadcasts();
		listenToAllDMRBroadcasts();
		
		WifiSetupActivity a = getParentActivity();
		if(a != null) {
			// The receivers compare install IDs against mParent. If the host is not a
			// WifiSetupActivity it stays null and every broadcast is ignored.
			mParent = a;
			
	        ActionBar bar = a.getSupportActionBar();
	        if(bar != null) {
	        	bar.setTitle(R.string.setup);
	        } 
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Activity a = getActivity();
		// Nulling each field after unregistering makes a repeated onPause skip it and makes
		// listenToDMRBroadcasts build a new receiver on the next resume.
		if((a != null) && (mCtrlReceiver != null)) {
			a.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}
		
		if((a != null) && (mDMRReceiver != null)) {
			a.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
	}
	
    @Override
    public void onDestroy () {
    	super.onDestroy();
    	
    	// Null after a successful connect, so stopScan here only covers a manager that is still
    	// scanning or retrying. A pending retry is cancelled too.
    	if(mCustomWifiManager != null) {
    		mCustomWifiManager.stopScan();
    	}
    	
    	if(mTimer != null) {
    		mTimer.cancel();
    	}
    }

	class WifiManagerThread extends Thread {
		public void run() {
			// A null activity, meaning the fragment was detached before the thread ran, ends the
			// thread with no connection attempt.
			WifiSetupActivity a = (WifiSetupActivity) getActivity();
			if(a != null) {
				WifiManager wifiManager = 
			   			(WifiManager) a.getSystemService(a.WIFI_SERVICE);
				
			   	ConnectivityManager connectivityManager =
			   			(ConnectivityManager) a.getSystemService(a.CONNECTIVITY_SERVICE);
			   	
			   	// connectToHomeNetwork returns without retrying while this is null.
			   	mCustomWifiManager = new CustomWifiManager(wifiManager, connectivityManager, a);
			   	
			   	connectToHomeNetwork();
			}
		}
	}
	
	private void connectToHomeNetwork() {
	   	ALog.d("WIFISetup", "CustomWifiManager created...");
	   	
	   	// Runs on WifiManagerThread for the first attempt and on a Timer thread for each retry,
	   	// never on the UI thread, so all view and layout work below goes through runOnUiThread.
	   	WifiSetupActivity a = (WifiSetupActivity) getActivity();
	   	if(a == null) {
	   		return;
	   	}
	   	
	   	String homeNetworkSSID = a.getHomeNetworkSSID();
	   	
	   	// Either null stops the chain for good: nothing is scheduled and the layout is not
	   	// changed.
	   	if(homeNetworkSSID == null || mCustomWifiManager == null) {
	   		return;
	   	}
	   	
	   	boolean connectedToHomeNetwork = 
	   			mCustomWifiManager.connectToWifiNetwork(homeNetworkSSID);
	   	
	   	if(!connectedToHomeNetwork) {
	   		TimerTask timerTask = new TimerTask() {
	                @Override
	                public void run() {
	                   	// Each retry ends its own Timer, so its thread does not linger.
	                   	mTimer.cancel();
	                   	connectToHomeNetwork();
	                   	// The counter rises only after the nested call returns, so that call tests
	                   	// the count from before this retry. For example, counts 0 through 59 each
	                   	// arm one more Timer, and the call that finds 60 gives up.
	                   	mAccessPointRetryAttempts++;
	                }
	            };
	            
	            // Retry once per second, up to 60 attempts
	            if(mAccessPointRetryAttempts < 60) {
		            mTimer = new Timer();
		            // The 1000 ms delay runs from the end of this attempt, so the spacing is one
		            // second plus however long connectToWifiNetwork took.
		            mTimer.schedule(timerTask, 1000);
		            
		            ALog.d("WIFISetup", "Retrying to connect to appdev access point");
	            }
	            else {
	            	ALog.e("WIFISetup", "Exceeded retry attempts.");
	            	// Giving up still ends this step. The fragment is removed and the LED light
	            	// check layout is shown instead of the next step.
	            	WifiSetupActivity wa = (WifiSetupActivity) getActivity();
	            	if(wa != null) {
	            		wa.runOnUiThread(
		            			new Runnable() {
				                    @Override
				                    public void run() {
				                    	// Looked up again on the UI thread, since the fragment may
				                    	// have been detached after the Runnable was posted.
				                    	WifiSetupActivity a = getParentActivity();
				                    			            	
				                    	if(a != null) {
				                    		a.destroyFragment(mFragment);
				                    		
				                    		a.showCompletedLEDLightCheckLayout();
				                    	}
				                    }
				                });
	            	}
	            }
	   	}
	   	else {
	   		// Nulling the manager makes any later call of this method return at the null check,
	   		// and leaves onDestroy nothing to stop.
	   		if(mCustomWifiManager != null) {
	   			mCustomWifiManager.stopScan();
	   			mCustomWifiManager = null;
	   		}
	   		
	   		if(a != null) {
	   			a.runOnUiThread(
	   					new Runnable() {
	   						@Override
	   						public void run() {
	   							WifiSetupActivity a = getParentActivity();
	   							
	   							if(a != null) {
	   								a.destroyFragment(mFragment);
	   								
	   								// On success the fragment is replaced by the step-two layout
	   								// instead of the LED check.
	   								a.showSetupCompleted2Layout();
	   							}
	   						}
	   					});
	   		}
	   	}
	}

	/**
	 * Acts only on controller DMR_LIST_CHANGED intents that carry a UUID extra, and looks the DMR
	 * up by that key in the shared AirController.
	 */
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key = intent.getStringExtra("UUID");
			
			if(key == null || !AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED")) {
				return;
			}
			
			AirDMR dmr = AirController.instance().getDMR(key);
			if(dmr == null) {
				return;
			}
			
			if(mParent != null) {
				String installID = dmr.getInstallID();
				if(installID != null) {
					// The parsed install ID is the only thing matched; the DMR name is only
					// logged.
					int foundInstallID = Integer.parseInt(installID);
					
					if(foundInstallID == mParent.getInstallID()) {
						ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());
						
						// Makes the found DMR the app-wide current one through MainActivity's
						// static instance before updating the views.
						MainActivity.instance().setCurrentDMR(dmr);
		            	
						showEndOfSetupMode();
					}
				}
			}
		}
	}
	
	/**
	 * Same matching as AirControllerReceiver but with no action check, so any broadcast arriving
	 * through a DMR filter with a UUID extra can trigger it.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String key = intent.getStringExtra("UUID");
	    	
	    	if(key == null) {
	    		return;
	    	}
	
	    	AirDMR dmr = AirController.instance().getDMR(key);
	    	if(dmr == null) {
	    		return;
	    	}
	    	
	    	if(mParent != null) {
	    		String installID = dmr.getInstallID();
	    		if(installID != null) {
	    			int foundInstallID = Integer.parseInt(installID);
	    			
	    			if(foundInstallID == mParent.getInstallID()) {
	    				ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());
	    				
	    				MainActivity.instance().setCurrentDMR(dmr);
	    				
	    				showEndOfSetupMode();
	    			}
	    		}
	    	}
		}
	};
	
	private void listenToAirControllerBroadcasts() {
    	Activity a = getActivity();
    	if(a != null) {
	    	IntentFilter filter = AirController.instance().getAllActionsFilter();
	    	
	    	mCtrlReceiver = new AirControllerReceiver();
	    	a.registerReceiver(mCtrlReceiver, filter);
		}
	}
	
	private void listenToAllDMRBroadcasts() {
		// Only DMRs known at resume are covered. Speakers added later reach the fragment through
		// the controller receiver. An empty set creates no DMR receiver, and onPause then skips
		// it.
		Set<AirDMR> dmrs = AirController.instance().getDMRs();
		for(AirDMR dmr : dmrs) {
			listenToDMRBroadcasts(dmr);
		}
	}
	
	private void listenToDMRBroadcasts(AirDMR dmr) {
		if(dmr == null) {
			return;
		}
		
    	Activity a = getActivity();
    	if(a != null) {
    		// One receiver object is registered with every DMR's filter, and onPause unregisters
    		// it with a single call.
    		if(mDMRReceiver == null) {
    			mDMRReceiver = new AirDMRReceiver();
    		}
    		
	    	IntentFilter filter = dmr.getActionsFilter(16);
	    	
	    	a.registerReceiver(mDMRReceiver, filter);
		}
	}
	
	/**
	 * Only the views change here. The connect retries keep running and the fragment stays until
	 * the connect result replaces it.
	 */
	private void showEndOfSetupMode() {
		if(mProgressBar != null) {
			mProgressBar.setVisibility(View.INVISIBLE);
			mProgressBar.setEnabled(false);
		}
		
		if(mTextView != null) {
			mTextView.setText(R.string.setup_done);
		}
	}
}
