/*
 * Lets the user choose how the speaker joins the home network: the standard button leads to
 * showStep1_3ALayout and the WPS button to showStep1_3b_1Layout. Buttons are found in onCreateView
 * and wired in onActivityCreated. Each navigation, including the help item from the options menu,
 * goes through getParentActivity, which returns null unless the host is a WifiSetupActivity.
 * onResume sets the setup title and requests the options menu again.
 */
package com.philips.airstudioplus.ews;

import android.app.Activity;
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
import com.philips.airstudioplus.R;

public class WifiSetupStep1_2Fragment extends SherlockFragment {

    /**
     * Null when the layout lacks the id; that button then gets no listener.
     */
    private Button mStandardButton = null;
    private Button mWPSButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the view is created so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetupstep1_2, container, false);
        mStandardButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_2_standard_bn);
        mWPSButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_2_wps_bn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mStandardButton != null) {

            mStandardButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Click handlers run on the UI thread, so the host checked here is the one
                    // called next; a detached fragment ignores the click.
                    if (getParentActivity() != null) {
                        getParentActivity().showStep1_3ALayout();
                    }
                }
            });
        }

        if (mWPSButton != null) {

            mWPSButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (getParentActivity() != null) {
                        getParentActivity().showStep1_3b_1Layout();
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the setup menu through the Sherlock activity's support inflater; the inflater
        // passed in is not used.
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        // Only info_help is handled here and reported as consumed with true; other ids go to the
        // superclass and its result is returned.
        switch (item.getItemId()) {

        case R.id.info_help: {
            showHelp();
            success = true;
        }
        break;

        default: {
            success = super.onOptionsItemSelected(item);

        }

        }
        return success;
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity type; all callers
     * here test for null before use.
     */
    protected WifiSetupActivity getParentActivity() {
        Activity tempActivity = getActivity();
        WifiSetupActivity parent = null;

        if (tempActivity == null) {
            parent = null;
        } else if (tempActivity instanceof WifiSetupActivity) {
            parent = (WifiSetupActivity) tempActivity;
        } else {
            parent = null;
        }

        return parent;
    }

    protected void showHelp() {

        if (getParentActivity() != null) {
            getParentActivity().showHelpLayout();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WifiSetupActivity parent = getParentActivity();

        if (parent != null) {

            ActionBar actionBar = parent.getSupportActionBar();

            if (actionBar != null) {
                // Set on each resume so the setup title returns after another screen, such as
                // help, has set its own.
                actionBar.setTitle(R.string.setup);
            }

        }

        // Also called in onCreate; calling it again on resume keeps the menu requested.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
