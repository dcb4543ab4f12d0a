package com.philips.airstudioplus.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.philips.airstudioplus.R;

/**
 * WPS setup: asks the user to press the WPS button on the home router; Next opens the speaker's WPS
 * step.
 */
public class WifiSetupStep1_3_WPS_1_Fragment extends AirSetupFragment {

    private Button mNextButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetupstep1_3_wps_1, container, false);
        mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_3_wps_1_bn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mNextButton != null) {

            mNextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    WifiSetupActivity parent = getParentActivity();

                    if (parent != null) {
                        parent.showStep2_1WPSLayout();
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getSherlockActivity().getSupportMenuInflater().inflate(R.menu.setup, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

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

    @Override
    public void onResume() {
        super.onResume();

        WifiSetupActivity parent = getParentActivity();

        if (parent != null) {

            ActionBar actionBar = parent.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle(R.string.setup);
            }

        }

        setHasOptionsMenu(true);
    }
}
