/*
 * Step shown after the phone joins the speaker's install network; next runs no checks and always
 * moves on to the setup web view.
 */
package com.philips.airstudioplus.ews;

import com.philips.airstudioplus.R;

/**
 * Shown once the phone has joined the speaker's install network; Next opens the speaker's setup page.
 */
public class WifiSetupStart2Fragment extends WifiSetupNextStepFragment {

    public WifiSetupStart2Fragment() {
        super(R.layout.fragment_wifisetupstart2, R.id.fragment_wifisetupstart2_bn);
    }

    @Override
    protected void next(WifiSetupActivity parent) {
        parent.showSetupWebViewLayout();
    }
}
