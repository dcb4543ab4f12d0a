package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import com.pv.twonky.mediacontrol.StandInNetwork;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J4 discovery: AirService's controller turns stand-in devices into AirTwonkyDMRs/DMSs in
 * AirController, holding a non-Philips speaker back until a Philips one is found.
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
				actions.add(intent.getAction() + "/" + intent.getStringExtra("UUID"));
			}
		};
		IntentFilter filter = AirController.instance().getAllActionsFilter();
		filter.addAction(AirIntents.createDeviceAction("uuid:other", "DMR_OFFLINE"));
		final String otherLoaded = AirIntents.createDeviceAction("uuid:other", "DEVICE_ICON_UPDATED");
		filter.addAction(otherLoaded);
		app.registerReceiver(recorder, filter);

		TestStack.startAirService(app);
		StandInNetwork.putRenderer("uuid:other", "Other Speaker", null);
		TestStack.await(() -> actions.contains(otherLoaded + "/uuid:other"));
		Thread.sleep(300);
		assertNull(AirController.instance().getDMR("uuid:other"));
		assertFalse(actions.toString(), actions.contains("DMR_LIST_CHANGED/uuid:other"));

		TestStack stack = TestStack.start(app);
		assertTrue(stack.speaker instanceof AirTwonkyDMR);
		assertTrue(stack.speaker.isPhilipsDMR());
		assertEquals(TestStack.SPEAKER_NAME, stack.speaker.getName());
		assertEquals(Integer.toString(TestStack.SPEAKER_UUID.hashCode() & 0xffff), stack.speaker.getInstallID());
		assertEquals(TestStack.SERVER_NAME, stack.server.getName());
		assertTrue(AirService.isPhilipsDMRPreviouslyFound());
		AirDMR other = AirController.instance().getDMR("uuid:other");
		assertNotNull(other);
		assertFalse(other.isPhilipsDMR());
		assertEquals(2, AirController.instance().getOnlineDMRs().size());
		TestStack.await(() -> actions.contains("DMR_LIST_CHANGED/" + TestStack.SPEAKER_UUID)
				&& actions.contains("DMS_LIST_CHANGED/" + TestStack.SERVER_UUID));

		StandInNetwork.takeOff("uuid:other");
		TestStack.await(() -> !other.isOnline() && actions.contains(
				AirIntents.createDeviceAction("uuid:other", "DMR_OFFLINE") + "/uuid:other"));
		assertEquals(1, AirController.instance().getOnlineDMRs().size());
	}
}
