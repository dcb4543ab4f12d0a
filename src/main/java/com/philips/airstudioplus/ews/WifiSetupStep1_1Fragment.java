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
 * Setup step asking the user to switch the speaker on and wait for it; Next opens the choice between
 * standard and WPS setup.
 */
public class WifiSetupStep1_1Fragment extends AirSetupFragment {

    private Button mNextButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetupstep1_1, container, false);
        mNextButton = (Button) view.findViewById(R.id.fragment_wifisetupstep1_1_bn);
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
                        parent.showStep1_2Layout();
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
