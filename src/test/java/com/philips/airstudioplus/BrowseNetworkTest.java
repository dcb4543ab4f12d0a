/*
 * Exercises network browsing through MainActivity's fragment container. setUp starts the stack,
 * makes the speaker current, opens the network browse layout and waits for the server row. The
 * helpers look up the top fragment and its list on every call, because each browse level replaces
 * what is in the container. open() chains awaitRow and click, so a row is tapped only once it is
 * listed. Results are checked by waiting on the speaker device's queue and status.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.airstack.TestStack;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.StandInNetwork;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Browse network: the media servers, their folders, a track played now, a container added
 * whole, Back level by level, a server's error message and a server going offline.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseNetworkTest {

	private TestStack stack;
	private MainActivity activity;

	@Before
	public void setUp() {
		stack = TestStack.start(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);
		activity.showBrowseNetworkLayout();
		awaitRow(TestStack.SERVER_NAME);
	}

	@Test
	public void pickingATrackPlaysItOnTheSpeaker() {
		open(TestStack.SERVER_NAME, "Music");
		open("Music", "First Album");
		open("First Album", "Track Two");
		// The last tap is on a track, so no next listing is awaited. The wait below checks what
		// the speaker plays instead.
		open("Track Two", null);
		// The index and queue bounds are checked before get, so a poll that runs while the queue
		// is empty or the index is -1 returns false instead of throwing.
		TestStack.await(() -> {
			List<String> queue = stack.speakerDevice.queueTitles();
			int index = stack.speakerDevice.playIndex();
			return stack.speakerDevice.status() == RendererStatus.PLAYING && index >= 0
					&& index < queue.size() && "Track Two".equals(queue.get(index));
		});
	}

	@Test
	public void holdingAnAlbumAddsAllItsTracks() {
		open(TestStack.SERVER_NAME, "Music");
		open("Music", "First Album");
		// The queue size is taken before the long press. The album's three tracks must then be
		// appended at the end in album order: with before = 0, the queue becomes [Track One, Track
		// Two, Track Three].
		final int before = stack.speakerDevice.queueTitles().size();
		ListView list = list();
		int position = rows().indexOf("First Album");
		// The long-click listener is called directly with a null view and the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		TestStack.await(() -> {
			List<String> queue = stack.speakerDevice.queueTitles();
			return queue.size() == before + 3
					&& queue.subList(before, before + 3).toString().equals("[Track One, Track Two, Track Three]");
		});
	}

	@Test
	public void backGoesUpOneLevelAtATimeThenHome() {
		open(TestStack.SERVER_NAME, "Music");
		open("Music", "First Album");
		activity.onBackPressed();
		awaitRow("Music");
		activity.onBackPressed();
		awaitRow(TestStack.SERVER_NAME);
		activity.onBackPressed();
		// The third Back leaves browsing: the top fragment must be a ContentFragment of type 0.
		TestStack.await(() -> current() instanceof ContentFragment && ((ContentFragment) current()).getType() == 0);
	}

	@Test
	public void serverErrorIsShownAndOfflineServerReturnsToTheList() {
		// This server's root holds a single track titled "Access denied". The test expects that
		// text in the empty view and a list with no rows.
		StandInNetwork.putServer("uuid:locked", "Locked Server", null).root()
				.addTrack("Access denied", null, null, null, 0, TestStack.url("/x.mp3"));
		awaitRow("Locked Server");
		click("Locked Server");
		final TextView empty = (TextView) activity.findViewById(R.id.browse_empty);
		TestStack.await(() -> "Access denied".equals(empty.getText().toString()));
		assertEquals(0, list().getCount());
		// a second try opens at once, not after waiting out the failed browse
		activity.onBackPressed();
		awaitRow("Locked Server");
		// The second open is timed: the click call itself must return within 1000 ms.
		long start = System.currentTimeMillis();
		click("Locked Server");
		assertTrue(System.currentTimeMillis() - start < 1000);
		TestStack.await(() -> "Access denied".equals(empty.getText().toString()));

		// When the server is taken off, the browser must return to the server list, raise a toast
		// naming the server and drop its row.
		StandInNetwork.takeOff("uuid:locked");
		awaitRow(TestStack.SERVER_NAME);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Locked Server"));
		assertTrue(!rows().contains("Locked Server"));
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private ListView list() {
		// The cast has no check, so callers use it only after awaitRow has confirmed that a
		// BrowseFragment is on top.
		return (ListView) current().getView().findViewById(R.id.browse_list);
	}

	private List<String> rows() {
		ListView list = list();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.browse_item_title);
			titles.add(title.getText().toString());
		}
		return titles;
	}

	private void awaitRow(final String title) {
		// The instanceof test runs first, so rows() is never called while a fragment of another
		// kind, or none, is on top.
		TestStack.await(() -> current() instanceof BrowseFragment && rows().contains(title));
	}

	private void click(String title) {
		int position = rows().indexOf(title);
		list().performItemClick(null, position, position);
	}

	/** Taps the row and waits for the next listing to show the expected row. */
	private void open(String title, String expected) {
		awaitRow(title);
		click(title);
		if (expected != null)
			awaitRow(expected);
	}
}
