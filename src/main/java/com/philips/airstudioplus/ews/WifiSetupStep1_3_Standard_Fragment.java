/*
 * Standard-setup step; next runs no checks and always hands over to the activity's
 * showStartWifiSetupLayout, which starts joining the speaker's install network.
 */
package com.philips.airstudioplus.ews;

import com.philips.airstudioplus.R;

/**
 * Standard setup: asks the user to put the speaker in setup mode; Next starts joining the speaker's
 * install network.
 */
public class WifiSetupStep1_3_Standard_Fragment extends WifiSetupNextStepFragment {

    public WifiSetupStep1_3_Standard_Fragment() {
        super(R.layout.fragment_wifisetupstep1_3_standard, R.id.fragment_wifisetupstep1_3_standard_bn);
    }

    @Override
    protected void next(WifiSetupActivity parent) {
        parent.showStartWifiSetupLayout();
    }
}
