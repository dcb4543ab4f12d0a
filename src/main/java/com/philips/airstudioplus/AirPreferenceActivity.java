package com.philips.airstudioplus;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Base of the app's preference screens: a SherlockPreferenceActivity, so each gets the action bar.
 */
public class AirPreferenceActivity extends SherlockPreferenceActivity {
}
