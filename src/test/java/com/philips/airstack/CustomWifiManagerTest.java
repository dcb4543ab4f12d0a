/*
 * Exercises CustomWifiManager against Robolectric's Wi-Fi and connectivity shadows, with the test
 * itself moving the connection. join sets the connection info. runJoining watches for each network
 * the manager enables and joins it while the manager's blocking call runs on another thread. One
 * test switches to the install network and back and checks the saved priorities. The other checks
 * that connecting fails when every network has priority 0, and that scanning ends so a reset can
 * return.
 */
package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * CustomWifiManager switching the phone to the speaker's install network and back, against
 * Robolectric's Wi-Fi state; the test plays the phone's Wi-Fi, joining whichever network was last
 * enabled with others disabled.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomWifiManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by both tests and by the helpers, which read the shadow's configured networks and
	 * last enabled network.
	 */
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	@Test
	public void switchesToTheInstallNetworkAndUndoesTheSwitch() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity reports Wi-Fi connected throughout; only the SSID in the connection info
		// changes as networks are joined.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// The scan makes the install network visible. Nowhere is absent, so the switch to it
		// fails.
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP][WPS-PBC][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Philips_Install", "00:00:00:00:00:02", "[ESS]", -40, 2437)));
		WifiConfiguration home = new WifiConfiguration();
		// Configured SSIDs are held in quotes. getSafeSSID yields the bare name, as config's
		// comparison relies on.
		home.SSID = "\"Home\"";
		home.priority = 5;
		int homeId = wm.addNetwork(home);
		join("Home");

		final CustomWifiManager manager = new CustomWifiManager(wm, cm, app);
		WifiNetwork connected = manager.getConnectedWifiNetwork();
		assertEquals("Home", connected.getSsid());
		assertEquals(homeId, connected.getNetworkId());
		assertFalse(manager.switchToWifiNetwork("Nowhere", 1));

		// The switch blocks until the phone is on the target network, so it runs on another thread
		// while this one joins whatever it enables.
		assertTrue(runJoining(() -> manager.switchToWifiNetwork("Philips_Install", 10)));
		WifiConfiguration install = config("Philips_Install");
		assertEquals(41, install.priority);
		assertEquals("Philips_Install", CustomWifiManager.getSsidOfConnectedNetwork(app));

		// The undo gives Home 42, above the install network's 41, and the phone ends up back on
		// Home.
		assertTrue(runJoining(() -> manager.undoSwitchToWifiNetwork()));
		assertEquals(42, config("Home").priority);
		assertEquals("Home", CustomWifiManager.getSsidOfConnectedNetwork(app));
		manager.stopScan();
	}

	/**
	 * Both networks are saved at priority 0 and scanning is stopped before connecting. The connect
	 * call must then give up and leave scanning off, and the reset afterwards must return.
	 */
	@Test
	public void connectGivingUpOnZeroPrioritiesStopsItsScanSoResetReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[ESS]", -50, 2412),
				ShadowScanResult.newInstance("Philips_Install", "00:00:00:00:00:02", "[ESS]", -40, 2437)));
		// both saved at priority 0, as newer Android keeps every network
		for (String ssid : new String[] {"Home", "Philips_Install"}) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			wm.addNetwork(config);
		}
		join("Home");

		CustomWifiManager manager = new CustomWifiManager(wm, cm, app);
		manager.stopScan();
		assertFalse(manager.connectToWifiNetwork("Philips_Install"));
		assertFalse(manager.isScanningEnabled());
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The reset runs on another thread with a 20 s limit, so a reset that never returns fails
		// with a timeout instead of hanging the run.
		executor.submit(() -> manager.resetWifiConnectionManager()).get(20, TimeUnit.SECONDS);
		executor.shutdown();
		assertFalse(manager.isScanningEnabled());
	}

	/** Runs the call on another thread, joining each network it enables with others disabled. */
	private boolean runJoining(Callable<Boolean> call) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The network enabled before the call is remembered, so only networks the call newly
		// enables are joined.
		Pair<Integer, Boolean> joined = shadowOf(wm).getLastEnabledNetwork();
		Future<Boolean> result = executor.submit(call);
		while (!result.isDone()) {
			Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
			// Only an enable with disableOthers true counts, as a phone joins the one network left
			// enabled. The configured SSID is unquoted before joining.
			if (enabled != null && enabled.second && !enabled.equals(joined)) {
				joined = enabled;
				join(CustomWifiManager.getSafeSSID(shadowOf(wm).getWifiConfiguration(enabled.first).SSID));
			}
			// Polls every 50 ms until the call finishes; result.get then returns its value or
			// rethrows its exception.
			Thread.sleep(50);
		}
		executor.shutdown();
		return result.get();
	}

	/**
	 * Only the SSID of the connection info is set; the connectivity state stays as the test set
	 * it.
	 */
	private void join(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
	}

	private WifiConfiguration config(String ssid) {
		// Looks a network up by bare SSID among the configured ones, failing the test if none
		// matches.
		for (WifiConfiguration c : wm.getConfiguredNetworks()) {
			if (CustomWifiManager.getSafeSSID(c.SSID).equals(ssid)) {
				return c;
			}
		}
		throw new AssertionError(ssid + " not configured");
	}
}
