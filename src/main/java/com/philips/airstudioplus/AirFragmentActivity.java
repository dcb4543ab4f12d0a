package com.philips.airstudioplus;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's activities: a SherlockFragmentActivity, so each gets the action bar.
 */
public class AirFragmentActivity extends SherlockFragmentActivity {
}
