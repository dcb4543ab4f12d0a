package com.philips.airstudioplus;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Simple class that contains action bar helpers
 *
 */
public class VersionHelper {
	
	/**
	 * Makes the activity rebuild its options menu the next time it is shown.
	 */
	static void refreshActionBarMenu(SherlockFragmentActivity activity) {
		activity.supportInvalidateOptionsMenu();
	}

}
