/*
 * Asks which colour the speaker's LED shows and routes on the answer: white leads to
 * showSetupDone, orange to showCompletedSpeakerNotConnectedLayout. Buttons are found in
 * onCreateView and wired in onActivityCreated. Each click resolves the host through the inherited
 * getParentActivity and does nothing when it returns null. onResume sets the setup title and
 * requests the options menu.
 */
package com.philips.airstudioplus.ews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.philips.airstudioplus.R;

public class WifiSetupLEDLightCheckFragment extends AirSetupFragment {

    /**
     * Null if the layout lacks the matching id; that colour then gets no listener.
     */
    private Button mWhiteLightButton = null;
    private Button mOrangeLightButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifisetup_led_light_check, container, false);
        mWhiteLightButton = (Button) view.findViewById(R.id.fragment_wifisetup_led_light_check_white_bn);
        mOrangeLightButton = (Button) view.findViewById(R.id.fragment_wifisetup_led_light_check_orange_bn);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mWhiteLightButton != null) {

            mWhiteLightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Click handlers run on the UI thread, so the host checked here is the same
                    // one called on the next line.
                    if (getParentActivity() != null) {
                        getParentActivity().showSetupDone();
                    }
                }
            });
        }

        if (mOrangeLightButton != null) {

            mOrangeLightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (getParentActivity() != null) {
                        getParentActivity().showCompletedSpeakerNotConnectedLayout();
                    }
                }
            });
        }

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

        // This class defines no onCreateOptionsMenu of its own, so any menu shown comes from
        // AirSetupFragment.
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
