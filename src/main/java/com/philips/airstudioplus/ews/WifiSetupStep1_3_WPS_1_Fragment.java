/*
 * First WPS step, for the router's button; next runs no checks and always moves on to the
 * speaker's WPS step, step 2.1.
 */
package com.philips.airstudioplus.ews;

import com.philips.airstudioplus.R;

/**
 * WPS setup: asks the user to press the WPS button on the home router; Next opens the speaker's WPS
 * step.
 */
public class WifiSetupStep1_3_WPS_1_Fragment extends WifiSetupNextStepFragment {

    public WifiSetupStep1_3_WPS_1_Fragment() {
        super(R.layout.fragment_wifisetupstep1_3_wps_1, R.id.fragment_wifisetupstep1_3_wps_1_bn);
    }

    @Override
    protected void next(WifiSetupActivity parent) {
        parent.showStep2_1WPSLayout();
    }
}
