/*
 * Reads the parsed capabilities back from discovered speakers. It starts with the default speaker,
 * whose file is CAPABILITIES_JSON. It then uses a second speaker served a file with firmware as an
 * object and an empty mode list. Sources come back as a copy, with the local and network sources
 * first and one web source per device mode.
 */
package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.URL;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A speaker's capabilities file gives its web sources, sound settings URL and firmware flag.
 */
@RunWith(RobolectricTestRunner.class)
public class AirTwonkyDMRTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void capabilitiesGiveSourcesSoundSettingsAndFirmware() throws Exception {
		// Starting the shared stack waits until the speaker is online, by which point its
		// capabilities have been applied.
		AirDMR speaker = TestStack.start(app).speaker;
		String base = TestStack.url("");
		Vector<DMRSource> sources = speaker.getSourcesAsCopy();
		// The four are the local source, the network source, then a WebViewSource for each device
		// mode.
		assertEquals(4, sources.size());
		assertTrue(sources.get(0) instanceof LocalSource);
		assertEquals("Music on this phone", sources.get(0).getName());
		assertTrue(sources.get(1) instanceof NetworkSource);
		WebViewSource radio = (WebViewSource) sources.get(2);
		assertEquals("Internet Radio", radio.getName());
		// The relative target radio.html and img img/radio.png resolve against the speaker's base
		// URL.
		assertEquals(new URL(base + "/radio.html"), radio.getTargetURL());
		assertEquals(base + "/img/radio.png", radio.getIconURL());
		// These flags come from the mode's standby and callStopAtModeEntry fields, and Internet
		// Radio gives neither field. Standby gives "1" and "0".
		assertFalse(radio.isStandbyCapable());
		assertTrue(radio.isCallStopAtModeEntry());
		WebViewSource standby = (WebViewSource) sources.get(3);
		assertTrue(standby.isStandbyCapable());
		assertFalse(standby.isCallStopAtModeEntry());
		// The SoundSettings target /eq.html resolves against the base URL.
		assertEquals(base + "/eq.html", speaker.getSoundSettingsURL());
		assertFalse(speaker.newFirmwareAvailable());

		// firmware given as an object, no sound settings, no device modes
		TestStack.serve("/caps-fw.json", "{\"DeviceFirmware\":{\"firmwareAvailable\":\"1\"},\"DeviceModes\":[]}");
		// A separate speaker with its own capabilities path reads the new file.
		TestStack.putPhilipsSpeaker("uuid:fw", "Bedroom", "/caps-fw.json");
		AirDMR fw = TestStack.awaitSpeaker("uuid:fw");
		// Without a SoundSettings entry, the URL is base/soundsettings.
		assertEquals(base + "/soundsettings", fw.getSoundSettingsURL());
		// The first call reports true and the next false, so reading the flag consumes it.
		assertTrue(fw.newFirmwareAvailable());
		assertFalse(fw.newFirmwareAvailable());
		assertEquals(base + "/firmware_start", fw.getFirmwareUpgradeUrl());
		sources = fw.getSourcesAsCopy();
		// With no device modes there are three sources: local, network and Services, which points
		// at the presentation page index.html.
		assertEquals(3, sources.size());
		assertEquals("Services", sources.get(2).getName());
		assertEquals(new URL(base + "/index.html"), ((WebViewSource) sources.get(2)).getTargetURL());
	}
}
