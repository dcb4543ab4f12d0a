/*
 * Covers the home screen and the speaker web pages. The static helpers find rows in the speaker
 * and source lists by name and tap them, and the tests read the top fragment of the container.
 * Each test starts the stack, builds MainActivity and, where it needs one, makes the speaker
 * current before tapping. Some tests change shared state (saved preferences, the served
 * capabilities file) and set or restore it themselves.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.philips.airstack.AirIntents;
import com.philips.airstack.DMRSource;
import com.philips.airstack.TestStack;
import com.philips.airstack.WebViewSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Home and the speaker web pages: picking a speaker on the sources screen, the last used
 * speaker coming back, and a web service source opening its page; a firmware
 * upgrade offered once; the equalizer.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Returns the fragment in fragment_container, or null if there is none yet.
	 */
	static Fragment top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * Rows may hold DMRSource or AirDevice items, and any other item type throws
	 * ClassCastException. It returns the first index whose name matches, or -1.
	 */
	static int indexOf(ListView list, String name) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			String itemName = item instanceof DMRSource ? ((DMRSource) item).getName()
					: ((com.philips.airstack.AirDevice) item).getName();
			if (name.equals(itemName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Every item is cast to DMRSource, so this is only used on the sources list.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((DMRSource) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	static void click(ListView list, String name) {
		int i = indexOf(list, name);
		assertTrue(name + " not listed", i >= 0);
		// The position doubles as the item id. The await with a constant true condition follows
		// each tap.
		list.performItemClick(null, i, i);
		TestStack.await(() -> true);
	}

	@Test
	public void pickingASpeakerShowsItsSourcesAndTheLastUsedOneComesBack() {
		Application app = RuntimeEnvironment.getApplication();
		TestStack.start(app);
		// The static gPreferences is cleared, and the shared preferences file is emptied with mode
		// 0 (MODE_PRIVATE), so no last used speaker remains. The checks at 516 and 517 depend on
		// this.
		MainActivity.gPreferences = null;
		app.getSharedPreferences(MainActivity.PHILIPS_REVERSE_DOMAIN, 0).edit().clear().commit();

		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestStack.await(() -> true);
		ListView speakers = (ListView) first.findViewById(R.id.content_home_speakers_lv);
		ListView sources = (ListView) first.findViewById(R.id.content_home_sources_lv);
		assertNull(first.getCurrentDMR());
		assertEquals(0, sources.getAdapter().getCount());

		click(speakers, TestStack.SPEAKER_NAME);
		assertEquals(TestStack.SPEAKER_UUID, first.getCurrentDMR().getUUID());
		assertTrue(names(sources).toString(), names(sources).contains("Internet Radio"));
		// The chosen speaker lists four sources. The first, Local, opens a BrowseFragment of type
		// 0.
		assertEquals(4, sources.getAdapter().getCount());
		click(sources, names(sources).get(0));	// Local
		assertTrue(top(first) instanceof BrowseFragment);
		assertEquals(0, ((BrowseFragment) top(first)).getType());

		// A new start of the screen: nothing current, the last used speaker is made current again.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestStack.await(() -> true);
		// The second activity starts with the speaker tapped on the first one already current,
		// which comes from the saved preferences.
		assertEquals(TestStack.SPEAKER_UUID, second.getCurrentDMR().getUUID());
		ListView secondSources = (ListView) second.findViewById(R.id.content_home_sources_lv);
		assertTrue(names(secondSources).contains("Internet Radio"));
	}

	@Test
	public void aWebSourceOpensItsPageThatClosesWhenWifiDrops() {
		Application app = RuntimeEnvironment.getApplication();
		TestStack stack = TestStack.start(app);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);
		TestStack.await(() -> true);
		ListView sources = (ListView) activity.findViewById(R.id.content_home_sources_lv);

		// Standby is done on the speaker, without a page.
		click(sources, "Standby");
		// Standby must leave the home fragment on top.
		assertTrue(activity.homeFragmentOnTop());

		click(sources, "Internet Radio");
		// A web source opens a ContentFragment of type 1. Its URL is the source's page, that URL
		// is the last one loaded into the WebView, and the activity title becomes the source's
		// name.
		ContentFragment page = (ContentFragment) top(activity);
		assertEquals(1, page.getType());
		assertEquals(TestStack.url("/radio.html"), page.getWebViewURL());
		WebView webView = (WebView) activity.findViewById(R.id.dmrwebview);
		assertEquals(TestStack.url("/radio.html"), shadowOf(webView).getLastLoadedUrl());
		assertEquals("Internet Radio", activity.getTitle().toString());

		// Wi-Fi dropping closes the page.
		AirIntents.broadcastAction(AirIntents.createControllerAction("WIFI_NOT_CONNECTED"), null);
		// The controller's WIFI_NOT_CONNECTED action must bring home back to the top and close the
		// web page.
		TestStack.await(() -> activity.homeFragmentOnTop());
		assertFalse(activity.dmrWebViewFragmentOnTop(null));
	}

	@Test
	public void theEqualizerOpensAndClosesWhenWifiDrops() throws Exception {
		TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);
		String soundSettings = stack.speaker.getSoundSettingsURL();
		assertEquals(TestStack.url("/eq.html"), soundSettings);
		// The equalizer page is opened from the speaker's sound settings URL and shows as a
		// ContentFragment of type 4.
		activity.showEqualizerWebViewLayout(new WebViewSource(stack.speaker.getUUID(), "Equalizer", null,
				new URL(soundSettings), false, false, false));
		TestStack.await(() -> true);
		assertTrue(activity.equalizerFragmentOnTop());
		assertEquals(4, ((ContentFragment) top(activity)).getType());
		WebView webView = (WebView) activity.findViewById(R.id.equalizerwebview);
		assertEquals(soundSettings, shadowOf(webView).getLastLoadedUrl());

		// A page alert dismissed without OK still answers the page's script.
		JsResult alert = new JsResult(r -> { });
		// The JsResult has a no-op receiver. Cancelling the alert dialog must still cancel the
		// result, which wasCancelled reports.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, soundSettings, "Saved", alert);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TestStack.await(() -> shadowOf(alert).wasCancelled());

		AirIntents.broadcastAction(AirIntents.createControllerAction("WIFI_NOT_CONNECTED"), null);
		TestStack.await(() -> activity.homeFragmentOnTop());
	}

	@Test
	public void nowPlayingOpensTheSpeakersPageWhileAWebServicePlays() {
		TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);
		// The shared capabilities file is served with "nowPlay" switched from "0" to "1". The
		// finally block restores the original, so later tests see the default file even if this
		// one fails.
		TestStack.serve("/caps.json", TestStack.CAPABILITIES_JSON.replaceFirst("\"nowPlay\":\"0\"", "\"nowPlay\":\"1\""));
		try {
			activity.findViewById(R.id.btn_navigation_nowplay).performClick();
			TestStack.await(() -> activity.dmrWebViewFragmentOnTop(null));
			assertEquals(stack.speaker.getNowPlayingURL(), ((ContentFragment) top(activity)).getWebViewURL());
		} finally {
			TestStack.serve("/caps.json", TestStack.CAPABILITIES_JSON);
		}
	}

	@Test
	public void aSpeakerWithNewFirmwareIsOfferedItsUpgradePageOnce() {
		Application app = RuntimeEnvironment.getApplication();
		TestStack.start(app);
		// This speaker's capabilities report "firmwareAvailable" as "1" and an empty "DeviceModes"
		// list.
		TestStack.serve("/caps-fw.json", "{\"DeviceFirmware\":{\"firmwareAvailable\":\"1\"},\"DeviceModes\":[]}");
		TestStack.putPhilipsSpeaker("uuid:fw-speaker", "Kitchen", "/caps-fw.json");
		TestStack.awaitSpeaker("uuid:fw-speaker");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestStack.await(() -> true);

		click((ListView) activity.findViewById(R.id.content_home_speakers_lv), "Kitchen");
		// Tapping the speaker must raise the firmware offer. Accepting it opens the
		// /firmware_start page in a ContentFragment.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.home_firmware_title), shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestStack.await(() -> true);
		assertEquals(TestStack.url("/firmware_start"), ((ContentFragment) top(activity)).getWebViewURL());

		activity.onBackPressed();
		TestStack.await(() -> activity.homeFragmentOnTop());
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// After going back home, the offer must not appear again. Either no new dialog was made,
		// so the latest is still the offer, or the newest dialog has a different title.
		assertTrue(latest == offer || !app.getString(R.string.home_firmware_title).equals(shadowOf(latest).getTitle().toString()));
	}
}
