package com.philips.airstudioplus.ews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstack.ALog;
import com.philips.airstack.AirController;
import com.philips.airstack.CustomWifiManager;
import com.philips.airstudioplus.AirFragmentActivity;
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;

/**
 * This activity is the host Activitie for the Air Wifi Setup screens.
 * 
 */
public class WifiSetupActivity extends AirFragmentActivity {
	/** ID of the {@link FrameLayout} that hosts the content of this container */
	private static final int FRAGMENT_CONTAINER_ID = R.id.fragment_container;

	/**
	 * Install ID that the end-of-setup screens compare with a found speaker's ID. It keeps this
	 * default until setInstallID is called.
	 */
	private int mInstallID = 12345;
	private String mHomeNetworkSSID = null;


	/**
	 * Starts the Air stack before the first screen is shown. The intro screen is put on the back
	 * stack like every other step, so a back press on it is caught in onBackPressed and never
	 * leaves the container empty.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifisetup);

		// Get the action bar.
		ActionBar actionBar = getSupportActionBar();

		// Set some action bar properties such as title and background.
		if (actionBar != null) {
			actionBar.setTitle(R.string.setup);

			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		//We start the Air stack from here
		AirController.instance().start(getApplication());
		ALog.d("Debug", "Start called on Twonky stack");
		
		// A recreated activity keeps the step the fragment manager restored, and the setup's values.
		if (savedInstanceState == null) {
			showIntroLayout();
		} else {
			mInstallID = savedInstanceState.getInt("InstallID", mInstallID);
			mHomeNetworkSSID = savedInstanceState.getString("HomeNetworkSSID");
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("InstallID", mInstallID);
		outState.putString("HomeNetworkSSID", mHomeNetworkSSID);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar leaves setup entirely instead of going back one screen.
        boolean handled = false;
        switch (item.getItemId()) {

        	case android.R.id.home:
            {
                goUp();
    			handled = true;
            }
            break;
            default:
            {
            	handled = super.onOptionsItemSelected(item);
            }
        }
        
        return handled;
	}
	
	private synchronized void goUp() {
		//We give control back to the MainActivity.
		finishAndStartMainActivity();
   	}
	
	protected void onResume() {
		super.onResume();
		
		// Stays true while setup is in use. It is cleared only in onDestroy and
		// finishAndStartMainActivity, not in onPause.
		MainActivity.wifiSetupRunning = true;
		
		//Check if we have all Wifi setup preconditions right
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			// Preconditions are rechecked only when the intro screen is on top, for example after
			// returning from the Wi-Fi settings opened by one of the dialogs.
			Fragment topFragment = fm.findFragmentById(R.id.fragment_container); 
			if ((topFragment != null) && (topFragment instanceof WifiSetupIntroFragment)) {
				validateWiFiSetupPreconditions();
			}
		}
		
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //We are done with Wifi setup here, lets get in to normal view mode for MainActivity
		MainActivity.wifiSetupRunning = false;
    }
    
    public void setInstallID(int installID) {
    	mInstallID = installID;
    }
    
    public int getInstallID() {
    	return mInstallID;
    }
    
    public void setHomeNetworkSSID(String ssid) {
    	mHomeNetworkSSID = ssid;
    }
    
    public String getHomeNetworkSSID() {
    	return mHomeNetworkSSID;
    }
    
    /**
     * Help is pushed onto the back stack, so back returns to the screen that asked for it.
     */
    public void showHelpLayout() {
		ALog.d("Activitie", "showHelpLayout called");
		Fragment startHelpFragment = new WifiSetupHelpFragment();
		showFragment(startHelpFragment, true);
	}
    
    /**
     * Helper to trigger the Air Wifi Setup Intro fragment.
     */
    public void showIntroLayout() {
		ALog.d("Activitie", "showIntroLayout called");
		Fragment introFragment = new WifiSetupIntroFragment();
		showFragment(introFragment, true);
    	
    }
    
    /**
     * Helper to trigger the Air Wifi Step1_1 fragment.
     */
    public void showStep1_1Layout() {
		ALog.d("Activitie", "showStep1_1Layout called");
		Fragment step1_1Fragment = new WifiSetupStep1_1Fragment();
		showFragment(step1_1Fragment, true);
    }

    /**
     * Helper to trigger the Air Wifi Step1_2 fragment.
     */
    public void showStep1_2Layout() {
		ALog.d("Activitie", "showStep1_2Layout called");
		Fragment step1_2Fragment = new WifiSetupStep1_2Fragment();
		showFragment(step1_2Fragment, true);
    }

    /**
     * Helper to trigger the Air Wifi Step1_3 standard fragment.
     */
    public void showStep1_3ALayout() {
		ALog.d("Activitie", "showStep1_3Layout called");
		Fragment step1_3Fragment = new WifiSetupStep1_3_Standard_Fragment();
		showFragment(step1_3Fragment, true);
    }

    /**
     * Helper to trigger the Air Wifi Step1_3b fragment.
     */
    public void showStep1_3b_1Layout() {
		ALog.d("Activitie", "showStep1_3b_1Layout called");
		Fragment step1_3b_1Fragment = new WifiSetupStep1_3_WPS_1_Fragment();
		showFragment(step1_3b_1Fragment, true);
    }

    /**
     * Helper to trigger the Air Wifi Step2_1 WPS fragment.
     */
    public void showStep2_1WPSLayout() {
		ALog.d("Activitie", "showStep2_1WPSLayout called");
		Fragment step2_1WPSFragment = new WifiSetupStep2_1_WPS_Fragment();
		showFragment(step2_1WPSFragment, true);
    }

	/**
	 * Helper to trigger the Air Wifi Setup Start fragment.
	 */
	public void showStartWifiSetupLayout() {
		ALog.d("Activitie", "showStartWifiSetupLayout called");
		Fragment startSetupFragment = new WifiSetupStartFragment();
		showFragment(startSetupFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Setup Start 2 fragment.
	 */
	public void showStart2WifiSetupLayout() {
		ALog.d("Activitie", "showStart2WifiSetupLayout called");
		Fragment start2SetupFragment = new WifiSetupStart2Fragment();
		showFragment(start2SetupFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Failed to Find AP Setup fragment.
	 */
	public void showStartFailedToFindAPLayout() {
		ALog.d("Activitie", "showStartFailedToFindAPLayout called");
		Fragment failedAPSetupFragment = new WifiSetupFailedToFindAPFragment();
		showFragment(failedAPSetupFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Setup Web View fragment.
	 */
	public void showSetupWebViewLayout() {
		ALog.d("Activitie", "showSetupWebViewLayout called");
		Fragment webViewFragment = new WifiSetupWebViewFragment();
		showFragment(webViewFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Setup Completed fragment.
	 */
	public void showSetupCompletedLayout() {
		ALog.d("Activitie", "showSetupCompletedLayout called");
		Fragment completedFragment = new WifiSetupCompletedStep1Fragment();
		showFragment(completedFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Setup Completed 2 fragment.
	 */
	public void showSetupCompleted2Layout() {
		ALog.d("Activitie", "showSetupCompleted2Layout called");
		Fragment completed2Fragment = new WifiSetupCompletedStep2Fragment();
		showFragment(completed2Fragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Completed Speaker not connected fragment.
	 */
	public void showCompletedSpeakerNotConnectedLayout() {
		ALog.d("Activitie", "showCompletedSpeakerNotConnectedLayout called");
		Fragment completedFragment = new WifiSetupCompletedSpeakerNotConnectedFragment();
		showFragment(completedFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi Completed LED light check fragment.
	 */
	public void showCompletedLEDLightCheckLayout() {
		ALog.d("Activitie", "showCompletedLEDLightCheckLayout called");
		Fragment ledLightCheckFragment = new WifiSetupLEDLightCheckFragment();
		showFragment(ledLightCheckFragment, true);
	}

	/**
	 * Helper to trigger the Air Wifi setup exit fragment.
	 */
	public void showSetupDone() {
		ALog.d("Activitie", "showSetupDone called");
		Fragment doneFragment = new WifiSetupDoneFragment();
		showFragment(doneFragment, true);
	}

	/**
	 * Pops the top back-stack entry, if there is one, and then removes the given fragment in a
	 * separate transaction. Any exception is swallowed, and the caller gets no signal either way.
	 */
	public synchronized void destroyFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
        	try {
        		//As a safety precaution pop top fragment off stack, then remove the given fragment
        		int backStackCount = fm.getBackStackEntryCount();
	        	if (backStackCount > 0) {
	        		// The pop is queued, not run at once. It runs in order before the removal
	        		// committed below.
	        		fm.popBackStack();
	        	}
	        	
                FragmentTransaction ft = fm.beginTransaction();
                if (ft != null) {
                	ft.remove(fragment).commit();
                }
            } catch (Exception e) {
            	//Ignore any exceptions here
            }

        }
	}

	/**
	 * Each popBackStack call queues one pop, so count calls empty the stack once the queue runs.
	 * Fragments are still in place when this returns, and a screen committed afterwards lands on
	 * the emptied stack.
	 */
	public synchronized void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
        	int backStackCount = fm.getBackStackEntryCount();
        	for (int i = 0; i < backStackCount; i++ ) {
        		fm.popBackStack();
        	}
        }
	}

	/**
	 * Replaces the container content and pushes an unnamed back-stack entry when addNewToBackStack
	 * is true. Returns the id from commit. It returns -1 if commit throws, for example after state
	 * has been saved, and then the screen does not change.
	 */
	private synchronized int showFragment(Fragment topFragment, boolean addNewToBackStack) {
		FragmentManager fragMan = getSupportFragmentManager();
		FragmentTransaction fragTrans = fragMan.beginTransaction();
		
		fragTrans.replace(R.id.fragment_container, topFragment);
		if (addNewToBackStack) {
			fragTrans.addToBackStack(null);
			ALog.d("Activitie", "Added fragment to back stack: " + topFragment.getClass());
		}
		
		int backStackEntry = -1;
		try {
			backStackEntry = fragTrans.commit(); 
			ALog.d("Activitie", "Added new fragment: " + topFragment.getClass());
		}
		catch (Exception e) {
			ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
		}

		return backStackEntry;
	}

	/**
	 * The flag is cleared here because onDestroy may run later. CLEAR_TOP with SINGLE_TOP brings
	 * an existing MainActivity forward through onNewIntent instead of creating a new one, and
	 * finish then drops this activity.
	 */
	public void finishAndStartMainActivity() {
		MainActivity.wifiSetupRunning = false;
		
		Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
	}
	
	@Override
	public synchronized void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			Fragment topFragment = fm.findFragmentById(R.id.fragment_container); 
			
			if ((topFragment != null) && (topFragment instanceof WifiSetupIntroFragment)) {
				finishAndStartMainActivity();
			}
			else if ((topFragment == null) || 
				//We take care of following back presses ourselves and do not let the system just go back to a previous fragment. 
				!(topFragment instanceof WifiSetupCompletedStep1Fragment) && 
				!(topFragment instanceof WifiSetupCompletedStep2Fragment) && 
				!(topFragment instanceof WifiSetupDoneFragment) && 
				!(topFragment instanceof WifiSetupLEDLightCheckFragment) 
				) {
				super.onBackPressed();
			} 
			
		}

	}

	/**
	 * Checks in order that Wi-Fi is on, that it is connected to a network, and that it is not on
	 * the install network. Only the first failing check shows a dialog, and each dialog offers
	 * Wi-Fi settings. Returns false whenever a dialog was shown.
	 */
	public boolean validateWiFiSetupPreconditions() {
		boolean success = true;
		
		if (!CustomWifiManager.isWifiOn(this)){
			success = false;
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.wifi_disabled_title)
	    		.setMessage(R.string.wifi_disabled_description)
	    		.setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	    			}
	    		})
	    		.setCancelable(true);
			// Dismissing the dialog leaves the user on the intro screen, and the check runs again
			// on the next onResume.
			builder.show();

		}
		else if (!CustomWifiManager.isWifiConnectedToANetwork(this)) {
			success = false;
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.wifi_not_connected_title)
	    		.setMessage(R.string.wifi_not_connected_description)
	    		.setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	    			}
	    		})
	    		.setCancelable(true);
			builder.show();
		}
		else if (CustomWifiManager.isConnectedToPhilipsInstallNetwork(this)) {
			success = false;
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.connected_to_philips_install_title)
	    		.setMessage(R.string.connected_to_philips_install_description)
	    		.setPositiveButton(R.string.open_wifi_settings, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	    			}
	    		})
	    		.setCancelable(true);
			builder.show();
		}
		
		return success;
	}

}
