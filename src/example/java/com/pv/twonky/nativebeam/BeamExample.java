/*
 * Walks the beam bar through one beam in a bare activity. It waits for the bar to add its web
 * view, reports a page load, beams a URL and feeds one page message back. After each step it
 * prints the URL the web view last loaded, which shows what the bar sent to its page.
 */
package com.pv.twonky.nativebeam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.pv.twonky.mediacontrol.MediaControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: hosts the beam bar (BeamViewController) in an activity under Robolectric, beams one URL
 * and prints what the bar's web view loaded. Not a test.
 * Run with: mvn -q test -Dtest=BeamExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BeamExample {

	@Test
	public void beamOneUrl() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The media-control stand-in is initialised here; the bar's own NMCStartTask starts it
		// and hears it reach RUNNING, which makes the bar load its page with the stack's port.
		MediaControl.init(activity);
		BeamViewController bar = new BeamViewController(activity);
		bar.setBeamInterface(event -> System.out.println("Beam event: " + event));
		activity.setContentView(bar);

		// The web view is added from the bar's start task, not at once. This waits up to 100 × 50
		// ms, five seconds, and idles the main looper each time so posted work runs.
		for (int i = 0; i < 100 && bar.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WebView web = (WebView) bar.getChildAt(0);
		String page = shadowOf(web).getLastLoadedUrl();
		System.out.println("Bar page: " + page);

		// The web view reports the page loading, as a browser would; the bar injects listener.js.
		shadowOf(web).getWebViewClient().onLoadResource(web, page);
		System.out.println("Then: " + shadowOf(web).getLastLoadedUrl());

		// Printing the last loaded URL again shows how the beam was passed to the page.
		bar.BeamItem("http://www.example.com/music/song.mp3");
		System.out.println("Beam: " + shadowOf(web).getLastLoadedUrl());

		// The page answers through listener.js; "Closed" makes the bar report READY.
		bar.onMessage("{\"state\":\"Closed\"}");
		// Runs the work the bar posted to the main looper in answer to the message before destroy
		// tears the bar down.
		shadowOf(Looper.getMainLooper()).idle();

		bar.destroy();
	}
}
