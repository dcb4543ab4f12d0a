/*
 * Shows the screen reached when the speaker's setup access point could not be found, and offers
 * two ways onward: try again returns to the start-setup screen, while start over clears the back
 * stack and shows the intro. Buttons are looked up in onCreateView and get their listeners in
 * onActivityCreated, once the host activity exists. Clicks and the help menu item act only through
 * getParentActivity, so they do nothing unless the host is a WifiSetupActivity. onResume sets the
 * action bar title each time the screen returns.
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

public class WifiSetupFailedToFindAPFragment extends SherlockFragment {

    /**
     * Set from the inflated layout in onCreateView; it stays null if the layout lacks the id, and
     * then onActivityCreated attaches no listener to it.
     */
    private Button mTryAgainButton = null;
    private Button mStartOverButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, so the help item would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_wifisetup_failed_ap, container, false);
        mTryAgainButton = (Button) view.findViewById(R.id.fragment_wifisetup_failed_ap_tryagain_bn);
        mStartOverButton = (Button) view.findViewById(R.id.fragment_wifisetup_failed_ap_startover_bn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mTryAgainButton != null) {

            mTryAgainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The host is looked up when the click happens rather than cached, so a
                    // detached fragment, whose getActivity is null, ignores the click.
                    WifiSetupActivity parent = getParentActivity();

                    if (parent != null) {
                        parent.showStartWifiSetupLayout();
                    }
                }
            });
        }

        if (mStartOverButton != null) {

            mStartOverButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    WifiSetupActivity parent = getParentActivity();

                    if (parent != null) {

                        // Unlike try again, start over calls clearBackStack before
                        // showIntroLayout.
                        parent.clearBackStack();
                        parent.showIntroLayout();

                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates through the Sherlock activity's support inflater rather than the inflater
        // passed in, adding the setup menu whose info_help item is handled below.
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        // info_help is consumed here and reported as handled with true; any other id is passed to
        // the superclass and its result is returned unchanged.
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
     * Returns the host only when it is a WifiSetupActivity, and null when the fragment is detached
     * or hosted by another activity type; every caller here checks for null.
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
                // Set on every resume so the setup title comes back after another screen, such as
                // help, has set its own.
                actionBar.setTitle(R.string.setup);
            }

        }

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
