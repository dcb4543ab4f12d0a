/*
 * First setup step. The constructor passes its layout and Next button id to
 * WifiSetupNextStepFragment, and next opens step 1.1 only when the activity's Wi-Fi precondition
 * check returns true; otherwise the screen stays.
 */
package com.philips.airstudioplus.ews;

import com.philips.airstudioplus.R;

/**
 * First setup screen: says what setup needs. Next checks the Wi-Fi preconditions (the activity shows
 * a dialog when one fails) and then opens the first step.
 */
public class WifiSetupIntroFragment extends WifiSetupNextStepFragment {

    public WifiSetupIntroFragment() {
        super(R.layout.fragment_wifisetupintro, R.id.fragment_wifisetupintro_bn);
    }

    @Override
    protected void next(WifiSetupActivity parent) {
        // Moves on only when Wi-Fi is on, connected, and not on the install network.
        if (parent.validateWiFiSetupPreconditions()) {
            parent.showStep1_1Layout();
        }
    }
}
