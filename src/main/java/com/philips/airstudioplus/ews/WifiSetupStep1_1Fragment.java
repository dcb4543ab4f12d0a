/*
 * Setup step for switching the speaker on; next runs no checks and always moves on to step 1.2,
 * the choice between standard and WPS setup.
 */
package com.philips.airstudioplus.ews;

import com.philips.airstudioplus.R;

/**
 * Setup step asking the user to switch the speaker on and wait for it; Next opens the choice between
 * standard and WPS setup.
 */
public class WifiSetupStep1_1Fragment extends WifiSetupNextStepFragment {

    public WifiSetupStep1_1Fragment() {
        super(R.layout.fragment_wifisetupstep1_1, R.id.fragment_wifisetupstep1_1_bn);
    }

    @Override
    protected void next(WifiSetupActivity parent) {
        parent.showStep1_2Layout();
    }
}
