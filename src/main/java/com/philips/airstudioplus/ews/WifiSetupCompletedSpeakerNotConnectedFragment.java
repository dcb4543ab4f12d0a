/*
 * Screen shown when setup ends without the speaker being reachable; it offers to restart from the
 * intro or to return to MainActivity, while listening for the speaker to appear. On each resume it
 * caches the host in mParent, registers one receiver for controller broadcasts and one receiver
 * shared across the known DMRs' broadcasts, and onPause unregisters both. Either receiver reads a
 * DMR's install ID and, when it equals the host's install ID, makes that DMR current in
 * MainActivity and calls showEndOfSetupMode.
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
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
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

/**
 * Shown at the end of Wifi setup when the new speaker is not connected; offers to start over or cancel the setup.
 */
public class WifiSetupCompletedSpeakerNotConnectedFragment extends SherlockFragment {
	/**
	 * Set in onResume; until then both receivers skip install ID matching.
	 */
	private WifiSetupActivity mParent = null;
	
	private Button mStartOverButton = null;
	private Button mCancelSetupButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the menu callbacks below are not invoked, so the help item would not
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_wifisetupcompleted_speaker_not_connected, container, false);

		// A lookup yields null if the layout lacks the id; onActivityCreated checks each button
		// before attaching a listener.
		mStartOverButton = (Button)root.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_startover_bn);
		mCancelSetupButton = (Button)root.findViewById(R.id.fragment_wifisetupcompleted_speaker_not_connected_cancelsetup_bn);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (mStartOverButton != null) {
			mStartOverButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					WifiSetupActivity parent = getParentActivity();
					
					if (parent != null) {
						// Popping every entry first means the restarted intro has no earlier steps
						// beneath it; Back from the intro then returns to MainActivity through the
						// activity's own handling.
						parent.clearBackStack();
						parent.showIntroLayout();
					}
				}
			});
		}

		if (mCancelSetupButton != null) {
			mCancelSetupButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					WifiSetupActivity parent = getParentActivity();
					
					if (parent != null) {
						// Clears MainActivity's setup flag, brings MainActivity to the front with
						// clear-top and single-top flags, and finishes the setup activity.
						parent.finishAndStartMainActivity();
					}
				}
			});
		}

	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the Sherlock activity's support inflater rather than the one passed in.
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

	        // Help pushes the help screen onto the back stack; all other items go to the default
	        // handling.
	        case R.id.info_help: {
	        	showHelp();
	        	handled = true;
	        }
	        break;
        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
	}

	/**
	 * Callers must null-check, because a detached fragment or a host of another type both give
	 * null.
	 */
	protected WifiSetupActivity getParentActivity() {
		Activity parent = getActivity();
		
		if (parent == null) {
			return null;
		}
		
		if (parent instanceof WifiSetupActivity) {
			return (WifiSetupActivity) parent;
		}
		
		return null;
	}
	
	protected void showHelp() {
		
		WifiSetupActivity parent = getParentActivity();
		if (parent != null) {
			parent.showHelpLayout();
		}

		
	}


	@Override
	public void onResume() {
		super.onResume();

		// Registration on every resume is paired with unregistration in onPause, so the receivers
		// are active only while this screen is in front.
		listenToAirControllerBroadcasts();
		listenToAllDMRBroadcasts();

		WifiSetupActivity myParent = getParentActivity();
		if (myParent != null) {
			mParent = myParent;
			
			ActionBar ab = myParent.getSupportActionBar();
			if (ab != null) {
				ab.setTitle(R.string.setup);
			}
		}
		
		setHasOptionsMenu(true);
	}

	private AirControllerReceiver mCtrlReceiver;
	private AirDMRReceiver mDMRReceiver;

	@Override
	public void onPause() {
		super.onPause();
		
		Activity parent = getActivity();
		// The null checks keep a repeated pause harmless, and nulling the field lets the next
		// resume build a new DMR receiver instead of reusing this one.
		if (parent != null && mCtrlReceiver != null) {
			parent.unregisterReceiver(mCtrlReceiver);
			mCtrlReceiver = null;
		}

		if (parent != null && mDMRReceiver != null) {
			parent.unregisterReceiver(mDMRReceiver);
			mDMRReceiver = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void listenToAirControllerBroadcasts() {
		Activity parent = getActivity();
		if (parent != null) {
			// The filter admits every controller action; AirControllerReceiver narrows this to
			// DMR_LIST_CHANGED itself.
			IntentFilter filter = AirController.instance().getAllActionsFilter();
			mCtrlReceiver = new AirControllerReceiver();

			parent.registerReceiver(mCtrlReceiver, filter);
		}
	}

	private void listenToAllDMRBroadcasts() {
		// Only DMRs known at resume time are registered here; a DMR that appears later can match
		// only through the controller receiver.
		Set<AirDMR> DMRs = AirController.instance().getDMRs();
		for (AirDMR d: DMRs) {
			listenToDMRBroadcasts(d);
		}
	}

	private void listenToDMRBroadcasts(AirDMR dmr) {
		if (dmr != null) {
			Activity parent = getActivity();
			if (parent != null) {
				// One receiver instance serves all DMRs, and each registerReceiver call adds that
				// DMR's filter to it.
				if (mDMRReceiver == null) {
					mDMRReceiver = new AirDMRReceiver();
				}

				IntentFilter filter = dmr.getActionsFilter(16);

				parent.registerReceiver(mDMRReceiver, filter);
			}
		}
	}

	/**
	 * {@link BroadcastReceiver} that listens to the DMR broadcasts.
	 */
	public class AirDMRReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The UUID extra selects the DMR to look up; intents without it are ignored.
			String uuid = intent.getStringExtra("UUID");
			if (uuid != null) {
				AirDMR dmr = AirController.instance().getDMR(uuid);
				
				//check we have the DMR and a parent object
				if ((dmr != null) && (mParent != null)) {
					//check if the install Id is found
					String installID = dmr.getInstallID();
					// A DMR that reports no install ID cannot be matched. For example, "12345"
					// parses to 12345 and matches the host's default install ID.
					if (installID != null) {
						//check if the install Id is what we are looking for...
						int found_installID = Integer.parseInt(installID);
						if (found_installID == mParent.getInstallID()) {
							ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());
							
							MainActivity.instance().setCurrentDMR(dmr);
							
							showEndOfSetupMode();
						}
					}
				}
			}
		}
	}

	/**
	 * {@link BroadcastReceiver} that listens to the Air controller broadcasts.
	 */
	public class AirControllerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String uuid = intent.getStringExtra("UUID");
			
			if (uuid != null) {
				// Other controller actions are ignored even when they carry a UUID.
				if (AirIntents.isControllerActionInIntent(intent, "DMR_LIST_CHANGED")) {
					 AirDMR dmr = AirController.instance().getDMR(uuid);
					 
					 //check we have a parent object
					 if ((dmr != null) && (mParent != null)) {
						//check if the install Id is found
						 String installID = dmr.getInstallID();
						 if (installID != null) {
							 //check if the install Id is what we are looking for...
							 int found_installID = Integer.parseInt(installID);
							 // Uses the same match as the DMR receiver, so the speaker is found
							 // whichever broadcast arrives first.
							 if (found_installID == mParent.getInstallID()) {
								 ALog.d("WIFISetup", "WifiSetupCompleteFragment found our new speaker:" + dmr.getName());
								 
								 MainActivity.instance().setCurrentDMR(dmr);

								 showEndOfSetupMode();
							 }
						 }
					 }
				}	
			}
		}
	}

	private void showEndOfSetupMode() {
		// No further action is taken here once the new speaker is found.
	}

}
