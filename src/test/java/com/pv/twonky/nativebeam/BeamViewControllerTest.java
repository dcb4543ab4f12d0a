/*
 * Drives one BeamViewController end to end inside a Robolectric activity, using the
 * ShadowWebView's last loaded URL as the record of every page load and injected script. The page's
 * behaviour is simulated by calling the WebViewClient's onLoadResource and by invoking the
 * registered JavaScript bridge through reflection, as the page's scripts would. The test idles the
 * main looper before measuring, so that work posted there runs first. The media stack is static,
 * process-wide state: the test reads its port through MediaControl and ends by waiting for it to
 * stop.
 */
package com.pv.twonky.nativebeam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.philips.airstack.TestStack;
import com.pv.twonky.mediacontrol.MediaControl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The beam bar starts the media stack, loads the bar with the stack's port, injects the
 * listener once, beams an item, resizes on the page's messages and stops the stack on destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class BeamViewControllerTest {

	@Test
	public void beamBarLoadsWithThePortBeamsAndResizes() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BeamViewController bar = new BeamViewController(activity);
		// A CopyOnWriteArrayList, so the test thread can read events added on whatever thread the
		// controller calls back on.
		final List<BeamInterface.BeamEvent> events = new CopyOnWriteArrayList<BeamInterface.BeamEvent>();
		bar.setBeamInterface(event -> events.add(event));
		activity.setContentView(bar);
		// The web view may be added only after setContentView returns, so the test polls for the
		// first child before casting it.
		TestStack.await(() -> bar.getChildCount() > 0);
		BeamWebView web = (BeamWebView) bar.getChildAt(0);
		ShadowWebView shadow = shadowOf(web);
		// ioCtl answers the given default "-1" when no port is available, and the assertion
		// message then shows the value received.
		String port = MediaControl.ioCtl("GetNMCPortNumber", "-1");
		assertTrue(port, !port.equals("-1"));
		// The port is appended as a further query parameter, so with port 8080 the loaded URL ends
		// in "&twonky-nmc-port=8080".
		assertEquals(BeamViewController.BEAM_MAIN_URL + "&twonky-nmc-port=" + port, shadow.getLastLoadedUrl());
		assertTrue(bar.getUserAgentString().startsWith("TwonkyNativeBeamSDK/"));
		assertEquals(bar.getUserAgentString(), web.getSettings().getUserAgentString());

		// Simulates the page fetching application.html, after which the bridge script must be the
		// last URL loaded.
		shadow.getWebViewClient().onLoadResource(web, "http://host/ui/application.html");
		String script = shadow.getLastLoadedUrl();
		assertTrue(script, script.startsWith("javascript:") && script.contains("AndroidEventInterface.onMessage"));

		assertTrue(bar.BeamItem("http://127.0.0.1/song.mp3"));
		String post = shadow.getLastLoadedUrl();
		String prefix = "javascript:parent.window.postMessage(";
		assertTrue(post, post.startsWith(prefix) && post.endsWith(", '*');"));
		// The seven characters cut from the end are ", '*');". The argument left is wrapped as a
		// one-element JSON array, read back as text and parsed, so postMessage("{...}", '*')
		// yields the object {...}.
		JSONObject beam = new JSONObject(new JSONArray("[" + post.substring(prefix.length(), post.length() - 7) + "]").getString(0));
		assertEquals("beam", beam.getString("type"));
		assertEquals("http://127.0.0.1/song.mp3", beam.getJSONObject("data").getString("data-href"));
		// Loading the same resource again must leave the beam post as the last URL, which shows
		// that no second script was loaded.
		shadow.getWebViewClient().onLoadResource(web, "http://host/ui/application.html");
		assertEquals(post, shadow.getLastLoadedUrl());

		// The page reaches the bridge's @JavascriptInterface methods alone, and the bridge has no others.
		Object bridge = shadow.getJavascriptInterface("AndroidEventInterface");
		List<String> exposed = new ArrayList<String>();
		Method onMessage = null;
		// getMethods also lists inherited public methods, so anything public beyond Object's own
		// counts as exposed; the annotated method is kept to be invoked.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getDeclaringClass() != Object.class) {
				exposed.add(m.getName());
			}
			if (m.isAnnotationPresent(JavascriptInterface.class)) {
				onMessage = m;
			}
		}
		assertEquals(Arrays.asList("onMessage"), exposed);
		// If no method carried the annotation, onMessage is still null and this call fails the
		// test.
		onMessage.invoke(bridge, "{\"state\":\"Beaming\"}");
		// Runs the main-looper work due within 300 ms, so a resize posted on hearing the message
		// takes effect before measuring.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		web.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		assertEquals(112, web.getMeasuredHeight());
		// Beaming changes the height but sends the listener no event; only Closed sends READY.
		assertTrue(events.isEmpty());
		onMessage.invoke(bridge, "{\"state\":\"Closed\"}");
		assertEquals(BeamInterface.BeamEvent.READY, events.get(0));

		// A second bar that has not loaded its own page beams into no other bar's web view.
		BeamViewController second = new BeamViewController(activity);
		assertFalse(second.BeamItem("http://127.0.0.1/other.mp3"));
		assertEquals(post, shadow.getLastLoadedUrl());

		bar.destroy();
		// The stack may stop only after destroy returns, so the test polls, and it leaves the
		// static stack STOPPED for later tests.
		TestStack.await(() -> MediaControl.getRunState() == MediaControl.RunState.STOPPED);
	}
}
