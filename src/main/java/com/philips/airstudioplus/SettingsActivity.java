/*
 * Shows the settings preferences, with the app version and the library license entries, and
 * returns to MainActivity on Up or Back. onCreate fills the version summary from the package info
 * plus a build tag, and appends an open-link hint to each license summary.
 */
package com.philips.airstudioplus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstack.ALog;
import com.philips.airstack.AirController;

public class SettingsActivity extends AirPreferenceActivity {

    private String appVersionName = null;
    private int appVersionCode = -1;
    private String buildVersion = null;
    private String fullAppStringVersion = null;
    private String twonkyVersion = null;
    private Preference mPrefAppVersion = null;
    private Preference mPrefLicense = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.settings);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        try {
            // If the package lookup throws, the name stays null and the code stays -1, giving a
            // summary of "AirStudio-nullbuild315 (-1)".
            appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ALog.d("Activitie", e.getMessage());
        }

        buildVersion = "build315";
        twonkyVersion = "TwonkySDK-Android-" + AirController.instance().getVersion();

        // The name and build tag are joined without a separator: name "1.2" with code 12 gives
        // "AirStudio-1.2build315 (12)".
        fullAppStringVersion = "AirStudio-" + appVersionName + buildVersion + " (" + appVersionCode + ")";

        mPrefAppVersion = findPreference("pref_app_version");
        mPrefAppVersion.setSummary(fullAppStringVersion);

        // One field is reused for each license preference. The Twonky entry's summary is replaced
        // by the stack version, while the other entries keep their own summary, and each gets the
        // hint appended on a new line.
        mPrefLicense = findPreference("pref_twonky");
        mPrefLicense.setSummary(twonkyVersion + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense = findPreference("pref_actionbarsherlock");
        mPrefLicense.setSummary(mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense = findPreference("pref_lazylist");
        mPrefLicense.setSummary(mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        mPrefLicense = findPreference("pref_viewpagerindicator");
        mPrefLicense.setSummary(mPrefLicense.getSummary() + "\n" + loadStringResource(R.string.settings_openLink));
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = true;
	switch (item.getItemId()) {
	    // Up in the action bar behaves the same as Back.
	    case android.R.id.home: goUp();  break;
	    default:{
		result = super.onOptionsItemSelected(item);
	    }
	}
	return result;
    }

    private synchronized void goUp() {
        finishAndStartMainActivity();
    }
    
    @Override
    protected void onResume() {
        super.onResume();        
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null when the id is not found, which the summary concatenations above then append as
     * the text "null".
     */
    private String loadStringResource(int id) {
        String result = null;
        try {
            result = getResources().getString(id);
        } catch (Resources.NotFoundException exception_notFound) {
        }
        ;

        return result;
    }

    // --------------------------------
    // hardware key events
    // --------------------------------

    @Override
    public void onBackPressed() {
        finishAndStartMainActivity();
    }
    
    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and the
     * activities above it are closed, instead of a new instance being made; finish then ends this
     * activity as well.
     */
    public void finishAndStartMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
