/*
 * Drives discovery through AirService's controller. Three renderers present at start are found and
 * get icons but stay out of AirController. TestStack.start then adds the speaker and server, after
 * which all four renderers are online. Taking the others off the network marks each offline, and
 * after the stack is stopped and restarted, a server found later still gets its icon. A recorder
 * logs each action with its UUID extra so the test can wait for events of one device.
 */
package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import com.pv.twonky.mediacontrol.StandInNetwork;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Discovery: AirService's controller turns stand-in devices into AirTwonkyDMRs/DMSs in
 * AirController, holding non-Philips speakers back until a Philips one is found, loads their
 * icons, and tracks speakers found together until each is lost.
 */
@RunWith(RobolectricTestRunner.class)
public class AirTwonkyControllerTest {

	@Test
	public void discoveryHoldsOtherSpeakersUntilAPhilipsOneAndMarksLostOnesOffline() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> actions = new CopyOnWriteArrayList<String>();
		BroadcastReceiver recorder = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Entries look like DMR_LIST_CHANGED/uuid:test-philips-speaker, so list and device
				// actions can be matched to one device.
				actions.add(intent.getAction() + "/" + intent.getStringExtra("UUID"));
			}
		};
		// Per-device actions come from AirIntents.createDeviceAction, so each one the test waits
		// for is added to the filter before registering.
		IntentFilter filter = AirController.instance().getAllActionsFilter();
		String[] others = {"uuid:other-1", "uuid:other-2", "uuid:other-3"};
		for (String uuid : others) {
			filter.addAction(AirIntents.createDeviceAction(uuid, "DMR_OFFLINE"));
			filter.addAction(AirIntents.createDeviceAction(uuid, "DEVICE_ICON_UPDATED"));
		}
		filter.addAction(AirIntents.createDeviceAction(TestStack.SERVER_UUID, "DEVICE_ICON_UPDATED"));
		app.registerReceiver(recorder, filter);

		// on the network when the app starts, so they are found together, each while the others load
		for (String uuid : others) {
			StandInNetwork.putRenderer(uuid, "Other Speaker", null);
		}
		// The service starts after the renderers are already present, so all three turn up in the
		// same discovery pass.
		TestStack.startAirService(app);
		for (String uuid : others) {
			TestStack.await(() -> actions.contains(AirIntents.createDeviceAction(uuid, "DEVICE_ICON_UPDATED") + "/" + uuid));
		}
		// The wait goes past the icon events so a late list change for a held-back renderer would
		// be seen before the assert.
		Thread.sleep(300);
		for (String uuid : others) {
			assertNull(AirController.instance().getDMR(uuid));
			assertFalse(actions.toString(), actions.contains("DMR_LIST_CHANGED/" + uuid));
		}

		TestStack stack = TestStack.start(app);
		assertTrue(stack.speaker instanceof AirTwonkyDMR);
		assertTrue(stack.speaker.isPhilipsDMR());
		assertEquals(TestStack.SPEAKER_NAME, stack.speaker.getName());
		// This matches what putPhilipsSpeaker advertised: the low 16 bits of the UUID's hash, in
		// decimal.
		assertEquals(Integer.toString(TestStack.SPEAKER_UUID.hashCode() & 0xffff), stack.speaker.getInstallID());
		assertEquals(TestStack.SERVER_NAME, stack.server.getName());
		assertTrue(AirService.isPhilipsDMRPreviouslyFound());
		for (String uuid : others) {
			assertFalse(AirController.instance().getDMR(uuid).isPhilipsDMR());
		}
		// Four means the speaker plus the three held-back renderers, released once the matching
		// speaker was found.
		assertEquals(4, AirController.instance().getOnlineDMRs().size());
		TestStack.await(() -> actions.contains("DMR_LIST_CHANGED/" + TestStack.SPEAKER_UUID)
				&& actions.contains("DMS_LIST_CHANGED/" + TestStack.SERVER_UUID));
		// both icons are served as image/png
		TestStack.await(() -> stack.speaker.getIconBitmap() != null && stack.server.getIconBitmap() != null
				&& actions.contains(AirIntents.createDeviceAction(TestStack.SERVER_UUID, "DEVICE_ICON_UPDATED")
						+ "/" + TestStack.SERVER_UUID));

		for (String uuid : others) {
			AirDMR other = AirController.instance().getDMR(uuid);
			// Each renderer is removed and awaited before the next, so one offline event cannot
			// stand for another.
			StandInNetwork.takeOff(uuid);
			TestStack.await(() -> !other.isOnline()
					&& actions.contains(AirIntents.createDeviceAction(uuid, "DMR_OFFLINE") + "/" + uuid));
		}
		// Only the speaker stays online, since the server is not counted among DMRs.
		assertEquals(1, AirController.instance().getOnlineDMRs().size());

		// stopped, then discovering again: a server found then still gets its icon
		AirTwonkyController controller = AirService.getTwonkyController();
		// startAirService starts MediaControl again if stopStack left it not running. discoverDMSs
		// restarts server discovery before the new server is put on the network.
		controller.stopStack();
		TestStack.startAirService(app);
		controller.discoverDMSs();
		StandInNetwork.putServer("uuid:later-server", "Later", Collections.singletonMap("iconURL", TestStack.url("/icon.png")));
		TestStack.await(() -> AirController.instance().getDMS("uuid:later-server") != null
				&& AirController.instance().getDMS("uuid:later-server").getIconBitmap() != null);
	}
}
