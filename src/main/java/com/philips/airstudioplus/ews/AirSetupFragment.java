/*
 * Base for Wifi setup screens: resolves the host as a WifiSetupActivity, returning null when
 * detached or hosted elsewhere, so showHelp then does nothing.
 */
package com.philips.airstudioplus.ews;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockFragment;

public class AirSetupFragment extends SherlockFragment{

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
	
}
