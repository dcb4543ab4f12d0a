/*
 * Drives the queue screen against a TestStack speaker. queueAlbum browses the album's bookmark,
 * adds each track to the speaker's queue and waits until the device holds three titles. The test
 * then opens the queue layout on MainActivity with that speaker current and checks, in order,
 * tap-to-play, per-row remove, clear and the spinner during a whole-album add. Each step waits on
 * both the speaker device and the list adapter, because queue changes reach the screen
 * asynchronously. Remove and clear depend on the three-track queue that queueAlbum leaves, and the
 * final add refills it to three.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.philips.airstack.AirDMSBrowseListener;
import com.philips.airstack.AirMediaObject;
import com.philips.airstack.AirMediaPlayableObject;
import com.philips.airstack.AirTwonkyMediaContainerObject;
import com.philips.airstack.TestStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queue screen: the current speaker's queue with the playing track marked; tap plays, remove
 * and clear change the speaker's queue; the spinner shows while an album is being added.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

	/**
	 * Puts the stand-in album's three tracks into the speaker's queue.
	 */
	static void queueAlbum(TestStack stack) {
		// Only addMediaObject fills this list, and the other callbacks are ignored. A failed
		// browse therefore leaves it empty, and the wait for three titles below times out instead
		// of the loop failing.
		final List<AirMediaPlayableObject> tracks = new CopyOnWriteArrayList<AirMediaPlayableObject>();
		stack.server.browseSynchronous(stack.album.getBookmark(), new AirDMSBrowseListener() {
			public void onBrowseStarted() {}
			public void onContainerSizeDetected(int count) {}
			public void addMediaObject(AirMediaObject mediaObject, int index) {
				tracks.add((AirMediaPlayableObject) mediaObject);
			}
			public void onPlayableMediaObjectDetected() {}
			public void onBrowseUpdated() {}
			public void onBrowseFinished() {}
			public void onBrowseCancelled() {}
			public void onBrowseFailed(String message, int errorType) {}
		}, 0, 0, 5000);
		// Each add is asynchronous, so the loop returns at once and the title count is then polled
		// on the device.
		for (AirMediaPlayableObject track : tracks) {
			stack.speaker.addToQueueAsync(track);
		}
		TestStack.await(() -> stack.speakerDevice.queueTitles().size() == 3);
	}

	@Test
	public void theQueueScreenPlaysRemovesAndClears() {
		TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		queueAlbum(stack);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);
		activity.showDMRQueueLayout();
		TestStack.await(() -> true);
		final ListView list = (ListView) activity.findViewById(R.id.content_queue_lv);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Track One", ((AirMediaPlayableObject) list.getAdapter().getItem(0)).getTitle());

		// Position 1 is the second track. The wait needs both the device's play index and row 1's
		// playing marker, and row 0's marker must then be GONE, so exactly one row is marked.
		list.performItemClick(null, 1, 1);
		TestStack.await(() -> stack.speakerDevice.playIndex() == 1
				&& list.getAdapter().getView(1, null, list).findViewById(R.id.content_queue_row_playing_tv).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.content_queue_row_playing_tv).getVisibility());

		// Removing row 0 ("Track One") must leave "Track Two" and "Track Three" on the device and
		// two rows in the adapter.
		list.getAdapter().getView(0, null, list).findViewById(R.id.content_queue_row_remove_bn).performClick();
		TestStack.await(() -> stack.speakerDevice.queueTitles().equals(Arrays.asList("Track Two", "Track Three"))
				&& list.getAdapter().getCount() == 2);

		activity.findViewById(R.id.content_queue_clear_bn).performClick();
		TestStack.await(() -> stack.speakerDevice.queueTitles().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
		// Clearing empties the list but leaves at least one back-stack entry in MainActivity's
		// fragment manager.
		assertTrue(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);

		// the speaker stops adding without a broadcast; the spinner goes off all the same
		View spinner = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		// The spinner is found by the framework's progress_circular id in the decor view. Adding
		// the album's container must turn it visible before the add ends.
		stack.speaker.addContainerToQueueAsync(new AirTwonkyMediaContainerObject(stack.album.getBookmark()));
		TestStack.await(() -> spinner.getVisibility() == View.VISIBLE);
		TestStack.await(() -> {
			// Each poll advances the main looper's clock by 100 ms so that delayed work in the app
			// can run. The wait ends only once the speaker reports it is no longer adding and the
			// spinner is hidden.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !stack.speaker.isAddingToQueue() && spinner.getVisibility() != View.VISIBLE;
		});
		// The container add put the album's three tracks back into the emptied queue.
		assertEquals(3, list.getAdapter().getCount());
	}
}
