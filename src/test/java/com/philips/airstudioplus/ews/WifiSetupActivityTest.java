/*
 * Walks WifiSetupActivity's fragment screens on Robolectric's shadowed Wi-Fi and connectivity
 * services. Before each test, homeWifi configures "Home", puts it and the install network in range
 * and connects to it. inRange and connect replace the scan results and the connection info. top
 * idles the main looper and returns the fragment in fragment_container, and click presses a button
 * and then reads top. await polls top and plays the network's part: when the app enables a
 * configured network that is in range, it connects to it. The tests assert which screen each
 * button or event leads to, and the values the activity records along the way.
 */
package com.philips.airstudioplus.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.TextView;

import com.philips.airstack.CustomWifiManager;
import com.philips.airstack.TestStack;
import com.philips.airstudioplus.MainActivity;
import com.philips.airstudioplus.R;
import com.pv.twonky.mediacontrol.StandInNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The Wi-Fi setup screens on Robolectric's Wi-Fi, which the test drives: the networks in
 * range, the configured home network, and the connection that follows an enable of a network in
 * range.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;
    private ShadowWifiManager shadowWifi;
    /**
     * Mirrors the SSIDs of the latest scan results, so that await can tell whether an enabled
     * network can be joined.
     */
    private List<String> inRange = new ArrayList<String>();

    /** Wi-Fi on, connected to "Home" (configured), with "Home" and "Philips_Install" in range. */
    @Before
    public void homeWifi() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowWifi = shadowOf(wifi);
        wifi.setWifiEnabled(true);
        // Reports a connected Wi-Fi network type through ConnectivityManager. This is separate
        // from the WifiManager connection info that connect sets.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration SSIDs carry surrounding quotes; await strips them before matching
        // against inRange.
        home.SSID = "\"Home\"";
        home.priority = 1;
        wifi.addNetwork(home);
        inRange("Home", "Philips_Install");
        connect("Home");
    }

    private void inRange(String... ssids) {
        List<ScanResult> results = new ArrayList<ScanResult>();
        // Replaces the previous list rather than adding to it, so inRange("Home") alone drops the
        // install network from range.
        inRange.clear();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            // "[ESS]" names no security capability, so each result appears as an open network.
            r.capabilities = "[ESS]";
            results.add(r);
            inRange.add(ssid);
        }
        shadowWifi.setScanResults(results);
    }

    private void connect(String ssid) {
        // Only the SSID is set on the new connection info. Swapping it in is how the tests move
        // the device from one network to another.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowWifi.setConnectionInfo(info);
    }

    /** Runs the main looper, joining a network in range once it is enabled, until the screen shows. */
    private void await(WifiSetupActivity a, Class<?> screen, int seconds) throws InterruptedException {
        // The deadline is in wall-clock time, and the 1000L keeps the multiplication in long.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!screen.isInstance(top(a)) && System.currentTimeMillis() < end) {
            // Reads the id and flag from the most recent enableNetwork call. Only a call whose
            // flag is true leads to a connect.
            Pair<Integer, Boolean> enabled = shadowWifi.getLastEnabledNetwork();
            if (enabled != null && enabled.second) {
                // Looks up that id's configuration and strips its quotes. If the network is not in
                // inRange, the connection stays as it was, which is how the no-install-network
                // test never reaches the install network.
                String ssid = shadowWifi.getWifiConfiguration(enabled.first).SSID.replace("\"", "");
                if (inRange.contains(ssid)) {
                    connect(ssid);
                }
            }
            // The 50 ms pause lets background work in the activity progress between looper idles.
            Thread.sleep(50);
        }
        // The screen is checked once more after the loop, so a timeout fails with the expected
        // screen's name in the message.
        assertTrue("not shown: " + screen.getSimpleName(), screen.isInstance(top(a)));
    }

    private static Fragment top(WifiSetupActivity a) {
        // Idling first runs posted fragment transactions, so the returned fragment reflects clicks
        // made just before.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static Fragment click(WifiSetupActivity a, int button) {
        a.findViewById(button).performClick();
        return top(a);
    }

    @Test
    public void standardPathEndsWithTheNewSpeakerCurrent() throws Exception {
        // Started from the intro: no MainActivity exists yet.
        TestStack.startAirService(app);
        WifiSetupActivity a = Robolectric.buildActivity(WifiSetupActivity.class).setup().get();

        assertTrue(click(a, R.id.fragment_wifisetupintro_bn) instanceof WifiSetupStep1_1Fragment);
        assertTrue(click(a, R.id.fragment_wifisetupstep1_1_bn) instanceof WifiSetupStep1_2Fragment);
        assertTrue(click(a, R.id.fragment_wifisetupstep1_2_standard_bn) instanceof WifiSetupStep1_3_Standard_Fragment);
        assertTrue(click(a, R.id.fragment_wifisetupstep1_3_standard_bn) instanceof WifiSetupStartFragment);
        // The start screen's enable of the install network is answered by await. Within 20 s the
        // flow reaches Start2, having recorded "Home" as the network to return to.
        await(a, WifiSetupStart2Fragment.class, 20);
        assertEquals("Home", a.getHomeNetworkSSID());
        assertTrue(CustomWifiManager.isConnectedToPhilipsInstallNetwork(app));

        assertTrue(click(a, R.id.fragment_wifisetupstart2_bn) instanceof WifiSetupWebViewFragment);
        WebView page = (WebView) a.findViewById(R.id.fragment_wifisetupwebview_wv);
        // The web view must have loaded the URL held in the setup_page_url resource.
        assertEquals(a.getString(R.string.setup_page_url), shadowOf(page).getLastLoadedUrl());
        ((WifiSetupWebViewFragment.SetupInterface) shadowOf(page).getJavascriptInterface("AndroidSetupInterface"))
                .onSetupCompleted("4711");
        // Calling the page's JavaScript interface with "4711" moves the flow to completed step 1
        // and stores the ID as the int 4711.
        assertTrue(top(a) instanceof WifiSetupCompletedStep1Fragment);
        assertEquals(4711, a.getInstallID());

        // Back on the home network, the step waits for the speaker with that install ID.
        await(a, WifiSetupCompletedStep2Fragment.class, 20);
        // The renderer's properties carry the same install ID the page reported. Registering the
        // renderer is what lets the waiting step advance to Done.
        Map<String, String> props = new HashMap<String, String>();
        props.put("pns:X_presentationProperties", "1");
        props.put("pns:X_installID", "4711");
        StandInNetwork.putRenderer("uuid:new-speaker", "New Speaker", props);
        await(a, WifiSetupDoneFragment.class, 10);

        click(a, R.id.fragment_wifisetup_done_bn);
        // Done must start MainActivity and finish the setup. A MainActivity built from that same
        // intent must have the new speaker's UUID as its current DMR.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("uuid:new-speaker", main.getCurrentDMR().getUUID());
    }

    @Test
    public void noInstallNetworkOffersTryAgainAndStartOver() throws Exception {
        // Only "Home" is in range, so every enable of the install network goes unanswered. The
        // comment below puts the resulting wait at up to 75 s.
        inRange("Home");
        WifiSetupActivity a = Robolectric.buildActivity(WifiSetupActivity.class).setup().get();
        a.showStartWifiSetupLayout();
        // One try and 60 retries, a second apart.
        await(a, WifiSetupFailedToFindAPFragment.class, 75);

        // Try Again pushes a new start screen on top of the failure screen, so Back returns to the
        // failure screen.
        assertTrue(click(a, R.id.fragment_wifisetup_failed_ap_tryagain_bn) instanceof WifiSetupStartFragment);
        a.onBackPressed();
        assertTrue(top(a) instanceof WifiSetupFailedToFindAPFragment);
        // Start Over returns to the intro and leaves one back-stack entry.
        assertTrue(click(a, R.id.fragment_wifisetup_failed_ap_startover_bn) instanceof WifiSetupIntroFragment);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void ledCheckWhiteMeansDoneOrangeMeansNotConnected() {
        WifiSetupActivity a = Robolectric.buildActivity(WifiSetupActivity.class).setup().get();
        a.showCompletedLEDLightCheckLayout();
        // Idling attaches the LED-check fragment before its buttons are looked up.
        top(a);
        assertTrue(click(a, R.id.fragment_wifisetup_led_light_check_orange_bn)
                instanceof WifiSetupCompletedSpeakerNotConnectedFragment);
        assertTrue(click(a, R.id.fragment_wifisetupcompleted_speaker_not_connected_startover_bn)
                instanceof WifiSetupIntroFragment);

        a.showCompletedLEDLightCheckLayout();
        top(a);
        assertTrue(click(a, R.id.fragment_wifisetup_led_light_check_white_bn) instanceof WifiSetupDoneFragment);
    }

    @Test
    public void wpsPathReachesTheWaitingStep() {
        WifiSetupActivity a = Robolectric.buildActivity(WifiSetupActivity.class).setup().get();
        a.showStep1_2Layout();
        top(a);
        assertTrue(click(a, R.id.fragment_wifisetupstep1_2_wps_bn) instanceof WifiSetupStep1_3_WPS_1_Fragment);
        assertTrue(click(a, R.id.fragment_wifisetupstep1_3_wps_1_bn) instanceof WifiSetupStep2_1_WPS_Fragment);
        assertTrue(click(a, R.id.fragment_wifisetupstep2_1_wps_bn) instanceof WifiSetupCompletedStep2Fragment);
        // The waiting text is set asynchronously, so it is awaited rather than asserted at once.
        TextView text = (TextView) a.findViewById(R.id.fragment_wifisetupcompleted3_tv);
        String waiting = a.getString(R.string.waiting_for_speaker_to_connect);
        TestStack.await(() -> waiting.equals(text.getText().toString()));
    }

    @Test
    public void preconditionDialogsHoldTheIntro() {
        wifi.setWifiEnabled(false);
        WifiSetupActivity a = Robolectric.buildActivity(WifiSetupActivity.class).setup().get();
        // With Wi-Fi off, creating the activity already raises the Wi-Fi-disabled alert.
        assertEquals(a.getString(R.string.wifi_disabled_title), dialogTitle());

        wifi.setWifiEnabled(true);
        connect("Philips_Install");
        // While the device is connected to the install network, the intro button keeps the intro
        // on screen and raises a different alert. Only after reconnecting to "Home" does it
        // advance.
        assertTrue(click(a, R.id.fragment_wifisetupintro_bn) instanceof WifiSetupIntroFragment);
        assertEquals(a.getString(R.string.connected_to_philips_install_title), dialogTitle());

        connect("Home");
        assertTrue(click(a, R.id.fragment_wifisetupintro_bn) instanceof WifiSetupStep1_1Fragment);
    }

    @Test
    public void helpFromTheMenuOpensTheFaqAndBackReturns_aRecreatedSetupKeepsItsStep() {
        ActivityController<WifiSetupActivity> controller = Robolectric.buildActivity(WifiSetupActivity.class).setup();
        WifiSetupActivity a = controller.get();
        a.showStep1_1Layout();
        top(a);
        // The help menu item shows the help fragment. Its button starts an ACTION_VIEW intent with
        // an http URL, and Back then returns to step 1_1.
        shadowOf(a).clickMenuItem(R.id.info_help);
        assertTrue(top(a) instanceof WifiSetupHelpFragment);
        click(a, R.id.fragment_wifisetuphelp_bn);
        Intent faq = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertTrue(faq.getData().toString().startsWith("http"));
        a.onBackPressed();
        assertTrue(top(a) instanceof WifiSetupStep1_1Fragment);

        // Recreated (rotation): the step and the setup's values stay, with no intro on top.
        a.setHomeNetworkSSID("Home");
        a.setInstallID(4711);
        a = controller.recreate().get();
        assertTrue(top(a) instanceof WifiSetupStep1_1Fragment);
        // After recreate, step 1_1 stays on top with two back-stack entries, and the home SSID and
        // install ID set before it survive.
        assertEquals(2, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Home", a.getHomeNetworkSSID());
        assertEquals(4711, a.getInstallID());
    }

    private static String dialogTitle() {
        // Reads the title of the latest alert dialog that Robolectric recorded, which may be a
        // dialog left over from an earlier step.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }
}
