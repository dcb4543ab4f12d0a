package com.philips.airstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.StandInDevice;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The speaker and server calls the screens rest on: capabilities (J13), browsing (J6), and the
 * queue and transport calls of J6-J10, checked on the stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class AirTwonkyDMRTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void capabilitiesGiveSourcesSoundSettingsAndFirmware() throws Exception {
		AirDMR speaker = TestStack.start(app).speaker;
		String base = TestStack.url("");
		Vector<DMRSource> sources = speaker.getSourcesAsCopy();
		assertEquals(4, sources.size());
		assertTrue(sources.get(0) instanceof LocalSource);
		assertEquals("Music on this phone", sources.get(0).getName());
		assertTrue(sources.get(1) instanceof NetworkSource);
		WebViewSource radio = (WebViewSource) sources.get(2);
		assertEquals("Internet Radio", radio.getName());
		assertEquals(new URL(base + "/radio.html"), radio.getTargetURL());
		assertEquals(base + "/img/radio.png", radio.getIconURL());
		assertFalse(radio.isStandbyCapable());
		assertTrue(radio.isCallStopAtModeEntry());
		WebViewSource standby = (WebViewSource) sources.get(3);
		assertTrue(standby.isStandbyCapable());
		assertFalse(standby.isCallStopAtModeEntry());
		assertEquals(base + "/eq.html", speaker.getSoundSettingsURL());
		assertFalse(speaker.newFirmwareAvailable());

		// firmware given as an object, no sound settings, no device modes
		TestStack.serve("/caps-fw.json", "{\"DeviceFirmware\":{\"firmwareAvailable\":\"1\"},\"DeviceModes\":[]}");
		TestStack.putPhilipsSpeaker("uuid:fw", "Bedroom", "/caps-fw.json");
		AirDMR fw = TestStack.awaitSpeaker("uuid:fw");
		assertEquals(base + "/soundsettings", fw.getSoundSettingsURL());
		assertTrue(fw.newFirmwareAvailable());
		assertFalse(fw.newFirmwareAvailable());
		assertEquals(base + "/firmware_start", fw.getFirmwareUpgradeUrl());
		sources = fw.getSourcesAsCopy();
		assertEquals(3, sources.size());
		assertEquals("Services", sources.get(2).getName());
		assertEquals(new URL(base + "/index.html"), ((WebViewSource) sources.get(2)).getTargetURL());
	}

	@Test
	public void browsedTracksAndAlbumsPlayAndQueueOnTheSpeaker() throws Exception {
		TestStack stack = TestStack.start(app);
		final AirDMR speaker = stack.speaker;
		final StandInDevice dev = stack.speakerDevice;
		List<AirMediaObject> root = browse(stack.server, null).items;
		assertEquals("Music", root.get(0).getTitle());
		assertEquals(3, ((AirMediaContainerObject) root.get(0)).getType());
		AirMediaContainerObject album = (AirMediaContainerObject) browse(stack.server, root.get(0).getIdentifier()).items.get(0);
		assertEquals(2, album.getType());
		List<AirMediaObject> tracks = browse(stack.server, album.getIdentifier()).items;
		assertEquals(3, tracks.size());
		AirMediaPlayableObject one = (AirMediaPlayableObject) tracks.get(0);
		assertTrue(browse(stack.server, one.getIdentifier()).failed.startsWith("Failed to browse directory"));

		speaker.playNowAsync(one);
		TestStack.await(() -> dev.status() == RendererStatus.PLAYING && speaker.getQueueSize() == 1);
		assertEquals(Arrays.asList("Track One"), dev.queueTitles());
		assertEquals("Track One", speaker.getQueueAsList().get(0).getTitle());
		assertTrue(speaker.isPlayingFromOurQueue());

		speaker.addContainerToQueueAsync(album);
		TestStack.await(() -> speaker.getQueueSize() == 4);
		assertEquals(Arrays.asList("Track One", "Track One", "Track Two", "Track Three"), dev.queueTitles());
		speaker.skipNextAsync();
		TestStack.await(() -> dev.playIndex() == 1);
		speaker.skipPreviousAsync();
		TestStack.await(() -> dev.playIndex() == 0);
		speaker.removeFromQueueAsync(speaker.getQueueAsList().get(3), 3);
		TestStack.await(() -> dev.queueTitles().size() == 3 && speaker.getQueueSize() == 3);

		speaker.setVolume(30);
		speaker.setMute(true);
		assertEquals(30, dev.volumePercent());
		assertTrue(dev.muted());
		speaker.shuffleAsync(true);
		TestStack.await(() -> dev.playModes().contains(PlayMode.RANDOM));
		speaker.repeatAllAsync(true);
		TestStack.await(() -> dev.playModes().contains(PlayMode.REPEAT_ALL) && dev.playModes().contains(PlayMode.RANDOM));

		speaker.addToQueueAsync(new AirTwonkyMediaPlayableNetworkObject("uuid:nowhere,1", "Ghost", null, null, null, null, 0));
		TestStack.await(() -> speaker.getAsyncError() != null);
		assertEquals("Failed to add Ghost to queue", speaker.getAsyncError().getDescription());

		speaker.clearQueue();
		TestStack.await(() -> dev.queueTitles().isEmpty() && speaker.getQueueSize() == 0
				&& dev.status() == RendererStatus.STOPPED);
	}

	private static Browse browse(AirDMS server, String folder) {
		final Browse browse = new Browse();
		assertTrue(server.browse(folder, browse));
		TestStack.await(() -> browse.finished || browse.failed != null);
		return browse;
	}

	/** Collects what a browse reports. */
	private static class Browse implements AirDMSBrowseListener {
		final List<AirMediaObject> items = new Vector<AirMediaObject>();
		volatile boolean finished = false;
		volatile String failed = null;

		public void onBrowseStarted() {}
		public void onContainerSizeDetected(int count) {}
		public void addMediaObject(AirMediaObject mediaObject, int index) { items.add(mediaObject); }
		public void onPlayableMediaObjectDetected() {}
		public void onBrowseUpdated() {}
		public void onBrowseFinished() { finished = true; }
		public void onBrowseCancelled() {}
		public void onBrowseFailed(String message, int errorType) { failed = message; }
	}
}
