/*
 * Waits for the newly configured speaker to announce itself, then hands off to the parent's
 * setup-done screen, with a timed fallback to the LED light check. Each onResume registers
 * receivers that match a DMR's install ID against the parent's, and arms a 3000 ms starting task.
 * On the UI thread, that task calls connectToSpeaker, which arms a 90000 ms fallback task. A match
 * runs showEndOfSetupMode, which sets mSuccessfullyCompletedStep, swaps the layout and cancels
 * both tasks, and both tasks check the flag before acting. onDestroy cancels any task still
 * pending.
 */
package com.philips.airstudioplus.ews;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSetupCompletedStep2Fragment extends SherlockFragment {
	
	private AirDMRReceiver mDMRReceiver;
	private AirControllerReceiver mCtrlReceiver;
	
	private TextView mTextView = null;
    /**
     * Set on resume. The receivers compare install IDs against it and skip every broadcast while
     * it is null.
     */
    private WifiSetupActivity mParent = null;
	/**
	 * Fallback task armed by connectToSpeaker, kept so showEndOfSetupMode and onDestroy can cancel
	 * it.
	 */
	private TimerTask mTimerTask = null;
	/**
	 * Delay task armed in onResume that leads to connectToSpeaker.
	 */
	private TimerTask mStartingTimerTask = null;
	/**
	 * Set once the speaker is matched. Both timer tasks check it, and the fallback again on the UI
	 * thread, so a task that is already running does nothing after a match.
	 */
	private boolean mSuccessfullyCompletedStep = false;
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
		
		mTextView = (TextView) view.findViewById(R.id.fragment_wifisetupcompleted3_tv);
		
		if(mTextView != null) {
			// First status text. The starting task changes it to waiting_for_speaker_to_connect
			// after 3000 ms.
			mTextView.setText(R.string.starting_setup);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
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
		
		// Receivers live only from here to onPause, but onPause leaves both timer tasks running.
		listenToAirControllerBroadcasts();
		listenToAllDMRBroadcasts();
		
		WifiSetupActivity a = getParentActivity();
		if(a != null) {
			mParent = a;
			
	        ActionBar bar = a.getSupportActionBar();
	        if(bar != null) {
	        	bar.setTitle(R.string.setup);
	        } 
		}
		
		setHasOptionsMenu(true);
		
       	// Created again on every resume, each time on a new Timer, in place of the previous one.
       	// Without a match the fallback fires about 3000 + 90000 ms = 93 s after the resume.
       	if(mStartingTimerTask != null) {
       		mStartingTimerTask.cancel();
       	}
       	mStartingTimerTask = new TimerTask() {
                @Override
                public void run() {                
                	// Checked on the Timer thread, so a match within the first 3000 ms skips
                	// connectToSpeaker even if cancel came too late.
                	if(!mSuccessfullyCompletedStep) {
	                	WifiSetupActivity a = (WifiSetupActivity) getActivity();
	                	if(a != null) {
			            	a.runOnUiThread(
			            			new Runnable() {
					                    @Override
					                    public void run() {
					                    	if(mTextView != null) {
					                    		mTextView.setText(R.string.waiting_for_speaker_to_connect);
					                    	}
					                    	// This already runs on the UI thread, so runOnUiThread
					                    	// in connectToSpeaker runs its Runnable at once and
					                    	// sets the same text a second time.
					                    	connectToSpeaker();
					                    }
					                });
	                	}
                	}
                }
            };
            
            Timer timer = new Timer();
            timer.schedule(mStartingTimerTask, 3000);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Activity a = getActivity();
		// Nulling each receiver after unregistering makes a repeated onPause skip it and lets
		// listenToDMRBroadcasts build a new one on the next resume.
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
    	
    	// Cancel stops only a task that has not run yet. A task already running falls back on its
    	// own activity and flag checks.
    	if(mTimerTask != null) {
    		mTimerTask.cancel();
    		mTimerTask = null;
    	}
    	
    	if(mStartingTimerTask != null) {
    		mStartingTimerTask.cancel();
    		mStartingTimerTask = null;
    	}
    }
	
	/**
	 * Called on the UI thread by the starting task. It arms the fallback 90000 ms later, and
	 * returns without arming anything when the fragment is detached.
	 */
	private void connectToSpeaker() {
		Activity a = getActivity();
		if(a == null) {
			return;
		}
		
		a.runOnUiThread(
				new Runnable() {
                    @Override
                    public void run() {
                    	if(mTextView != null) {
                    		mTextView.setText(R.string.waiting_for_speaker_to_connect);
                    	}
                    }
                });
		
		// Fall back to the LED light check if the speaker hasn't shown up in time; this replaces
		// a fallback armed before.
		if(mTimerTask != null) {
			mTimerTask.cancel();
		}
		mTimerTask = new TimerTask() {
                @Override
                public void run() {                
                	if(!mSuccessfullyCompletedStep) {
	                	WifiSetupActivity a = (WifiSetupActivity) getActivity();
	                	if(a != null) {
			            	a.runOnUiThread(
			            			new Runnable() {
					                    @Override
					                    public void run() {
					                    	WifiSetupActivity a = getParentActivity();
					                    	
					                    	if(a != null && !mSuccessfullyCompletedStep) {
					                    		a.destroyFragment(mFragment);
					                    		
					                    		// On timeout the step still ends, but in the LED
					                    		// light check layout instead of setup done.
					                    		a.showCompletedLEDLightCheckLayout();
					                    	}
					                    }
					                });
	                	}
                	}
                }
            };
            
            Timer timer = new Timer();
            timer.schedule(mTimerTask, 90000);
	}
	
	/**
	 * Acts only on controller DMR_LIST_CHANGED intents that carry a UUID extra, and resolves the
	 * DMR by that key in the shared AirController.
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
					// Only the parsed install ID is matched; the DMR name goes to the log.
					int foundInstallID = Integer.parseInt(installID);
					
					if(foundInstallID == mParent.getInstallID()) {
						ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());
						
						// Makes the found DMR the app-wide current one through MainActivity's
						// static instance.
						MainActivity.instance().setCurrentDMR(dmr);
		            	
						showEndOfSetupMode();
					}
				}
			}
		}
	}
	
	/**
	 * Same match as AirControllerReceiver with no action check, so any broadcast arriving through
	 * a DMR filter with a UUID extra can trigger it.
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
		// Only DMRs known at resume are listened to. An empty set leaves mDMRReceiver null, so
		// onPause skips it.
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
    		// One receiver object is registered with every DMR's filter, and onPause removes it
    		// with a single call.
    		if(mDMRReceiver == null) {
    			mDMRReceiver = new AirDMRReceiver();
    		}
    		
	    	IntentFilter filter = dmr.getActionsFilter(16);
	    	
	    	a.registerReceiver(mDMRReceiver, filter);
		}
	}
	
	private void showEndOfSetupMode() {
		// Set first and outside the activity check, so the timer tasks stand down even when the
		// fragment is detached and no layout change is possible.
		mSuccessfullyCompletedStep = true;

    	WifiSetupActivity a = getParentActivity();
    	
    	if(a != null) {
    		// Receivers and posted Runnables both run on the UI thread, so no timer Runnable can
    		// run between the layout swap and the cancels below.
    		a.destroyFragment(mFragment);
    		
            a.showSetupDone();
            
       		// Without a parent activity these cancels are skipped, and the flag alone stops the
       		// tasks.
       		if(mTimerTask != null) {
        		mTimerTask.cancel();
        		mTimerTask = null;
        	}
        	
        	if(mStartingTimerTask != null) {
        		mStartingTimerTask.cancel();
        		mStartingTimerTask = null;
        	}
    	}
	}
}
