/*
 * Checks local browsing. A ContentProvider registered under the "media" authority answers
 * MediaStore audio queries with two tracks. Files made in a public Music subfolder get their title
 * and duration from the shadow metadata retriever. The test opens the local browse list with the
 * speaker current, taps rows by title and waits on the speaker device's queue, status and play
 * index after each tap. rows() and click() read the list as it stands at each call, so every tap
 * follows the list's current order.
 */
package com.philips.airstudioplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.airstack.TestStack;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.metadata.MediaObjectMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Browse local: the phone's MediaStore tracks and music subfolders put on the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseLocalTest {

	/** MediaStore.Audio.Media with two music tracks. */
	public static class MusicProvider extends ContentProvider {
		/**
		 * Builds one row per title, with the columns in the caller's projection order. Title, data
		 * path, duration and album id get fixed values, and any other column gets "Some <column>".
		 * For example, projection {TITLE, DATA} gives ("Alpha", "/sdcard/Music/Alpha.mp3") and
		 * ("Beta", "/sdcard/Music/Beta.mp3"). Selection, arguments and sort order are ignored. A
		 * null projection throws NullPointerException in the column loop.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String title : new String[] {"Alpha", "Beta"}) {
				List<Object> row = new ArrayList<Object>();
				for (String column : projection) {
					row.add(column.equals(MediaStore.Audio.Media.TITLE) ? title
							: column.equals(MediaStore.Audio.Media.DATA) ? "/sdcard/Music/" + title + ".mp3"
							: column.equals(MediaStore.Audio.Media.DURATION) ? "200000"
							: column.equals(MediaStore.Audio.Media.ALBUM_ID) ? "7" : "Some " + column);
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * Only query serves data. onCreate returns true so the provider counts as started, and the
		 * other operations return null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void localTracksAndFoldersGoToTheSpeaker() throws Exception {
		final TestStack stack = TestStack.start(RuntimeEnvironment.getApplication());
		// Registering under the "media" authority, which MediaStore content URIs use, routes the
		// app's audio queries to MusicProvider.
		Robolectric.buildContentProvider(MusicProvider.class).create("media");
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Road Trip");
		folder.mkdirs();
		for (String title : new String[] {"Road One", "Road Two"}) {
			File file = new File(folder, title + ".mp3");
			file.createNewFile();
			// The metadata is keyed by the file's absolute path, so the app finds it only when it
			// opens the file by that same path.
			DataSource source = DataSource.toDataSource(file.getAbsolutePath());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.setCurrentDMR(stack.speaker);
		activity.showBrowseLocalLayout();
		final ListView list = (ListView) TestStack.await(() -> activity.findViewById(R.id.browse_list));
		// The expected order is the "All tracks" row, then the folder, then the provider's tracks.
		// The failure message prints the actual rows.
		assertTrue(rows(list).toString(), rows(list).equals(List.of("All tracks", "Road Trip", "Alpha", "Beta")));

		click(list, "All tracks");
		// Tapping "All tracks" must queue both provider tracks in provider order.
		TestStack.await(() -> stack.speakerDevice.queueTitles().equals(List.of("Alpha", "Beta")));
		// the speaker gets the album art of a local track, served by the stack
		RendererContext speaker = MediaControl.createRendererContext();
		// A separate renderer context is positioned on the speaker's bookmark and on queue item 0.
		// The album art URI it reads must point to the loopback HTTP server, and the context is
		// closed once read.
		speaker.goBookmark(Bookmark.toBookmarkOrNull(TestStack.SPEAKER_UUID));
		speaker.goQueueItemIndex(0);
		assertTrue(String.valueOf(speaker.extractQueueItemMetadata(MediaObjectMetadata.ALBUM_ART_URI, 0)).startsWith("http://127.0.0.1:"));
		speaker.close();
		// Beta is already queued, so the wait checks both PLAYING and the title at the play index,
		// not the queue.
		click(list, "Beta");
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PLAYING
				&& "Beta".equals(stack.speakerDevice.queueTitles().get(stack.speakerDevice.playIndex())));
		// a folder added while the first track is paused goes to the end of the queue
		click(list, "Alpha");
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PLAYING && stack.speakerDevice.playIndex() == 0);
		// The pause goes through the app's speaker object. The wait for PAUSED_PLAYBACK makes sure
		// the folder is tapped while the device really is paused.
		stack.speaker.pause();
		TestStack.await(() -> stack.speakerDevice.status() == RendererStatus.PAUSED_PLAYBACK);
		click(list, "Road Trip");
		TestStack.await(() -> stack.speakerDevice.queueTitles().containsAll(List.of("Alpha", "Beta", "Road One", "Road Two")));
		// containsAll shows that the folder's two tracks arrived. The first two entries must still
		// be Alpha and Beta, so the folder went after them and not in front.
		assertEquals(List.of("Alpha", "Beta"), stack.speakerDevice.queueTitles().subList(0, 2));
	}

	/**
	 * getView(i, null, list) inflates a fresh row for each position, so titles are read even for
	 * rows that were never laid out.
	 */
	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.browse_item_title);
			titles.add(title.getText().toString());
		}
		return titles;
	}

	/**
	 * The position doubles as the item id. If a title appears twice, the first match is clicked.
	 */
	private static void click(ListView list, String title) {
		int position = rows(list).indexOf(title);
		list.performItemClick(null, position, position);
	}
}
