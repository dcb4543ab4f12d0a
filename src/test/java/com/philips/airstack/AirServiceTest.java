/*
 * Checks that AirService, started from the intent AirController.start asks Android for, leaves
 * MediaControl not running and finds no speaker when no test has started the media stack. Its
 * Wi-Fi receiver must still turn system connectivity broadcasts into WIFI_CONNECTED and
 * WIFI_NOT_CONNECTED actions. A receiver on AirController's all-actions filter records every
 * action in order. The test sets Robolectric's Wi-Fi and connectivity state and then sends the
 * broadcast the receiver reacts to.
 */
package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.StandInNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * AirService as the app starts it, with no media stack started by the test: the licence is
 * refused, so nothing is found; the Wi-Fi receiver its start registers still reports the
 * Wi-Fi state.
 */
@RunWith(RobolectricTestRunner.class)
public class AirServiceTest {

	@Test
	public void refusedLicenceFindsNothingButWifiStateIsBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A thread-safe list, because the receiver appends while await conditions read it.
		final List<String> actions = new CopyOnWriteArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				actions.add(intent.getAction());
			}
		}, AirController.instance().getAllActionsFilter());

		AirController.instance().start(app);
		// AirController.start only records a service start under Robolectric. The test takes that
		// intent and creates and starts the service itself.
		Robolectric.buildService(AirService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		TestStack.await(() -> AirService.isServiceRunning());
		// A renderer put on the network after start gives discovery the chance to find it. The
		// sleep and the idle let any pending callbacks run before the test asserts that nothing
		// was found.
		StandInNetwork.putRenderer(TestStack.SPEAKER_UUID, "Speaker", null);
		Thread.sleep(500);
		// A condition that is always true makes await idle the main looper once and return, which
		// flushes queued main-thread work.
		TestStack.await(() -> true);
		assertNotEquals(MediaControl.RunState.RUNNING, MediaControl.getRunState());
		assertTrue(AirController.instance().getDMRs().isEmpty());
		assertNull(AirController.instance().getDMR(TestStack.SPEAKER_UUID));

		// Wi-Fi on and connected to "Home", then the connection drops
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The state is set before the broadcast, so whatever the receiver reads already shows a
		// connected network.
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wm).setConnectionInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		TestStack.await(() -> actions.contains("WIFI_CONNECTED"));
		// Only the connected action may appear. WIFI_NOT_CONNECTED alongside it would mean both
		// states were reported for one change.
		assertTrue(actions.toString(), !actions.contains("WIFI_NOT_CONNECTED"));

		// The list is cleared so that a supplicant-state change with the network still connected
		// can be checked to produce no action at all.
		actions.clear();
		app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		TestStack.await(() -> true);
		assertEquals("[]", actions.toString());

		// The disconnect arrives as a Wi-Fi state change rather than a network state change. Since
		// the clear, only WIFI_NOT_CONNECTED may have been recorded.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		TestStack.await(() -> actions.contains("WIFI_NOT_CONNECTED"));
		assertTrue(actions.toString(), !actions.contains("WIFI_CONNECTED"));
	}
}
