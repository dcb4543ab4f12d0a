/*
 * Drives the About flow under Robolectric. The test starts the service and waits until it reports
 * running, taps About on MainActivity and builds SettingsActivity from the intent that was
 * captured. It then checks the two version summaries and taps each licence preference through the
 * preference screen's root adapter, expecting an ACTION_VIEW intent for that preference's URI.
 * Last, it checks that Up and then Back each start MainActivity and finish the settings screen.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.philips.airstack.AirController;
import com.philips.airstack.AirService;
import com.philips.airstack.TestStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About shows the app and media SDK versions, opens the licence pages, and returns to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsVersionsOpensLicencesAndReturnsToMain() {
		Application app = RuntimeEnvironment.getApplication();
		TestStack.startAirService(app);
		TestStack.await(() -> AirService.isServiceRunning());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_about);
		Intent about = shadowOf(main).getNextStartedActivity();
		// Robolectric records started activities without launching them, so the captured intent is
		// passed to buildActivity to give SettingsActivity the same extras.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, about).setup().get();

		assertEquals("AirStudio-1.0build315 (1)", settings.findPreference("pref_app_version").getSummary());
		String openLink = app.getString(R.string.settings_openLink);
		assertEquals("TwonkySDK-Android-" + AirController.instance().getVersion() + "\n" + openLink,
				settings.findPreference("pref_twonky").getSummary());
		assertTrue(AirController.instance().getVersion() != null);

		// Each licence entry opens its page when tapped.
		String[] keys = {"pref_twonky", "pref_actionbarsherlock", "pref_lazylist", "pref_viewpagerindicator"};
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (String key : keys) {
			Preference pref = settings.findPreference(key);
			assertTrue(pref.getSummary().toString().endsWith("\n" + openLink));
			for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
				if (screen.getRootAdapter().getItem(i) == pref) {
					screen.onItemClick(settings.getListView(), null, i, i);
				}
			}
			Intent page = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pref.getIntent().getData(), page.getData());
		}

		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		// A second instance is built from the same About intent to test Back on its own, because
		// the first one is already finishing.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, about).setup().get();
		again.onBackPressed();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}
}
