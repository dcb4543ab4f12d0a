/*
 * Second WPS step, for the speaker's button; next runs no checks and always opens the second
 * completion layout through showSetupCompleted2Layout.
 */
package com.philips.airstudioplus.ews;

import com.philips.airstudioplus.R;

/**
 * WPS setup: asks the user to press the speaker's WPS button; Next waits for the speaker to join the
 * home network.
 */
public class WifiSetupStep2_1_WPS_Fragment extends WifiSetupNextStepFragment {

    public WifiSetupStep2_1_WPS_Fragment() {
        super(R.layout.fragment_wifisetupstep2_1_wps, R.id.fragment_wifisetupstep2_1_wps_bn);
    }

    @Override
    protected void next(WifiSetupActivity parent) {
        parent.showSetupCompleted2Layout();
    }
}
