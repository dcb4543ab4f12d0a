/*
 * Builds one list of mixed rows for the chosen browse mode and turns taps on them into playback or
 * queue calls on the current renderer. mItems holds rows of several kinds; BrowseAdapter draws
 * each row by its runtime type, and onItemPicked and onItemAddPicked dispatch on the same types.
 * Network browsing keeps the shown server in mDMS and the opened folders in a stack. Each browse
 * gets a new BrowseListener whose callbacks arrive off the UI thread, are posted to the main
 * looper, and are dropped unless that listener is still mListener. Local mode opens a
 * LocalMediaStore in showLocalList, and onDestroyView closes it; Integer rows are indexes into
 * that store.
 */
package com.philips.airstudioplus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.philips.airstack.ALog;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirDMS;
import com.philips.airstack.AirDMSBrowseListener;
import com.philips.airstack.AirIntents;
import com.philips.airstack.AirMediaContainerObject;
import com.philips.airstack.AirMediaObject;
import com.philips.airstack.AirMediaPlayableObject;
import com.philips.airstack.LocalMediaStore;
import com.philips.airstack.LocalMediaStoreQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Browses music for the current speaker. Type 0 lists the phone's music (all tracks, the music
 * folder's subfolders and the tracks from MediaStore); type 1 lists the online media servers and
 * then their folders. A track is played now, a container is opened on a tap and added whole to the
 * queue on a long press, a local folder or "all tracks" is added to the queue.
 */
public class BrowseFragment extends SherlockFragment {
	/**
	 * Key under which newInstance stores the type; getType reads it back from the arguments, so a
	 * fragment built without newInstance has no arguments to read.
	 */
	private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
	private static final String LOG_CAT = "BrowseNetwork";

	/**
	 * TYPE_LOCAL makes onCreateView build the phone's list. TYPE_NETWORK turns on the DMS receiver
	 * in onResume and the back handling in handleBackNavigation.
	 */
	static final int TYPE_LOCAL = 0;
	static final int TYPE_NETWORK = 1;

	/** Row standing for all local tracks. */
	private static final Object ALL_TRACKS = new Object();

	/**
	 * Bound to the main looper, so BrowseListener's posts run on the UI thread, where mItems and
	 * the views are touched.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// Rows shown: AirDMS (server list), AirMediaObject (a server folder), or ALL_TRACKS, File
	// (local folder) and Integer (local track index).
	private final List<Object> mItems = new ArrayList<Object>();
	/**
	 * Created in onCreateView; updateList skips it while it is still null.
	 */
	private BrowseAdapter mAdapter;
	private TextView mEmptyView;
	/**
	 * Text of the empty view. Each listing sets it before updateList, so an empty list always says
	 * why: loading during a browse, empty folder once the browse finishes, or the failure message.
	 */
	private String mStatusText = null;

	// Network browsing: the server shown (null for the server list) and the opened folders.
	private AirDMS mDMS = null;
	/**
	 * Container identifiers opened below the server's top; an empty stack means the top, which is
	 * browsed with null. Example: open A, then B gives [A, B]; back pops B and browses A; back
	 * pops A and browses null; a further back, with the stack empty, shows the server list.
	 */
	private final Stack<String> mFolders = new Stack<String>();
	/**
	 * Marks the one browse whose results may be shown; setting it to another listener or to null
	 * makes every pending post from older browses do nothing.
	 */
	private BrowseListener mListener = null;
	/**
	 * Non-null only between onResume and onPause of a network fragment.
	 */
	private DMSListReceiver mDMSReceiver = null;

	private LocalMediaStore mLocalStore = null;
	/**
	 * Kept so that the all-tracks row queues tracks with the same filter and sort order that built
	 * the list.
	 */
	private LocalMediaStoreQuery mLocalQuery = null;

	public static BrowseFragment newInstance(int type) {
		BrowseFragment f = new BrowseFragment();

		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE_KEY, type);
		f.setArguments(args);

		return f;
	}

	public int getType() {
		return getArguments().getInt(FRAGMENT_TYPE_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_browse, container, false);

		mEmptyView = (TextView) v.findViewById(R.id.browse_empty);
		ListView list = (ListView) v.findViewById(R.id.browse_list);
		list.setEmptyView(mEmptyView);
		mAdapter = new BrowseAdapter(inflater);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mItems directly because the adapter reads the same list.
				onItemPicked(mItems.get(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only containers consume the long press; every other row returns false.
				return onItemAddPicked(mItems.get(position));
			}
		});

		// Bottom bar with Home and Now Playing
		FragmentManager childMan = getChildFragmentManager();
		// The child manager keeps the bar when the view is rebuilt from the back stack, so it is
		// added only when it is not already there.
		if (childMan.findFragmentById(R.id.browse_navigate) == null) {
			childMan.beginTransaction()
					.add(R.id.browse_navigate, NavigateFragment.newInstance(NavigateFragment.TYPE_BROWSE))
					.commit();
		}

		// The server list is read in onResume. Shown again from the back stack, a server's last
		// listing is kept.
		if (getType() == TYPE_LOCAL)
			showLocalList();
		else
			updateList();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity parent = getActivity();
		// Detached: no title and no receiver.
		if (parent == null)
			return;
		parent.setTitle(getType() == TYPE_LOCAL ? R.string.browse_local_title : R.string.browse_network_title);

		if (getType() == TYPE_NETWORK) {
			mDMSReceiver = new DMSListReceiver();
			// Registered on every resume and removed in onPause, so exactly one registration
			// exists while the screen is shown.
			parent.registerReceiver(mDMSReceiver, new IntentFilter(AirIntents.createControllerAction("DMS_LIST_CHANGED")));
			// A server may have gone while this screen was not shown
			checkDMSOnline();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Activity parent = getActivity();
		if (parent != null && mDMSReceiver != null) {
			parent.unregisterReceiver(mDMSReceiver);
			mDMSReceiver = null;
		}
		// Hides the spinner when leaving; because mListener is kept, a browse that is still
		// running can show it again through its own callbacks.
		showProgress(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// When the view comes back, onCreateView calls showLocalList again and opens a new store.
		if (mLocalStore != null) {
			mLocalStore.close();
			mLocalStore = null;
		}
	}

	/**
	 * Goes up one level: from a folder to its parent, from a server's top folder to the server
	 * list. Returns false at the top, where MainActivity goes back home.
	 */
	public boolean handleBackNavigation() {
		// A local fragment and the server list both report the top level.
		if (getType() != TYPE_NETWORK || mDMS == null)
			return false;

		// At a server's top folder, back leaves the server.
		if (mFolders.isEmpty()) {
			showServerList();
		} else {
			mFolders.pop();
			// After the pop, the top of the stack is the parent folder; an empty stack means the
			// server's root, browsed with null.
			browse(mFolders.isEmpty() ? null : mFolders.peek());
		}
		return true;
	}

	// --------------------------------------------------------
	// Listing
	// --------------------------------------------------------

	private void showServerList() {
		mDMS = null;
		mFolders.clear();
		// Orphans any browse still running, so its late results cannot overwrite the server list.
		mListener = null;
		mItems.clear();

		MainActivity activity = (MainActivity) getActivity();
		if (activity != null) {
			// Sorts a new list, so the activity's own list keeps its order.
			List<AirDMS> servers = new ArrayList<AirDMS>(activity.getOnlineDMSs());
			Collections.sort(servers, new Comparator<AirDMS>() {
				@Override
				public int compare(AirDMS a, AirDMS b) {
					// String.valueOf turns a null name into "null", so the compare never throws;
					// the order ignores case, so "alpha" comes before "Beta".
					return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
				}
			});
			mItems.addAll(servers);
			mStatusText = activity.getString(R.string.browse_no_servers);
		}
		updateList();
	}

	private void showLocalList() {
		mItems.clear();

		MainActivity activity = (MainActivity) getActivity();
		// Keeps MediaStore rows flagged as music, with no selection arguments, sorted by title.
		mLocalQuery = new LocalMediaStoreQuery(MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
				MediaStore.Audio.Media.TITLE);
		// A null renderer is passed when the fragment is detached.
		mLocalStore = new LocalMediaStore(activity == null ? null : activity.getCurrentDMR(), mLocalQuery);

		int numTracks = mLocalStore.getNumLocalTracks();
		// The all-tracks row is shown only when at least one track exists.
		if (numTracks > 0)
			mItems.add(ALL_TRACKS);

		File musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// listFiles returns null when the folder is missing or cannot be read, so that case adds
		// no folder rows.
		File[] files = musicDir == null ? null : musicDir.listFiles();
		if (files != null) {
			// Files sort by path name, and only directories become rows.
			Arrays.sort(files);
			for (File file : files) {
				if (file.isDirectory())
					mItems.add(file);
			}
		}

		// Row value i stands for the store's i-th track. Example: 3 tracks and one folder X give
		// the rows ALL_TRACKS, X, 0, 1, 2.
		for (int i = 0; i < numTracks; i++)
			mItems.add(Integer.valueOf(i));

		if (activity != null)
			mStatusText = activity.getString(R.string.browse_no_music);
		updateList();
	}

	private void browse(String folder) {
		// Clears the old folder's rows and shows the loading text before the server answers.
		mItems.clear();
		Activity activity = getActivity();
		if (activity != null)
			mStatusText = activity.getString(R.string.browse_loading);
		updateList();

		// A new listener for each browse replaces mListener, so results of the previous browse are
		// dropped from here on.
		mListener = new BrowseListener();
		// If the browse does not start, the list stays empty with the loading text.
		if (!mDMS.browse(folder, mListener))
			ALog.e(LOG_CAT, "Browse did not start: " + folder);
	}

	/**
	 * Does nothing to the views before onCreateView has set them; mItems is the adapter's data, so
	 * notifying is what redraws the list.
	 */
	private void updateList() {
		if (mEmptyView != null)
			mEmptyView.setText(mStatusText);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	private void showProgress(boolean on) {
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null)
			activity.setSupportProgressBarIndeterminateVisibility(on);
	}

	/**
	 * Back to the server list when the server shown went offline, with the offline toast. At the
	 * server list the list is read again.
	 */
	private void checkDMSOnline() {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;

		// At the server list, every DMS list change reads the list again; a shown server that is
		// still online is left as it is.
		if (mDMS == null) {
			showServerList();
		} else if (!mDMS.isOnline()) {
			ALog.d(LOG_CAT, "Browsed DMS went offline: " + mDMS.getName());
			activity.showDMSOfflineToast(mDMS);
			showServerList();
		}
	}

	// --------------------------------------------------------
	// Picks
	// --------------------------------------------------------

	private void onItemPicked(Object item) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null)
			return;
		AirDMR dmr = activity.getCurrentDMR();

		if (item instanceof AirDMS) {
			// The tapped server also becomes the activity's current DMS before its root is
			// browsed.
			mDMS = (AirDMS) item;
			activity.setCurrentDMS(mDMS);
			mFolders.clear();
			browse(null);
		} else if (item instanceof AirMediaContainerObject) {
			String folder = ((AirMediaContainerObject) item).getIdentifier();
			// Pushed before the browse, so handleBackNavigation can pop back to the parent.
			mFolders.push(folder);
			browse(folder);
		} else if (item instanceof AirMediaPlayableObject) {
			if (dmr != null)
				dmr.playNowAsync((AirMediaPlayableObject) item);
		} else if (item == ALL_TRACKS) {
			if (dmr != null) {
				// Queues with the same query that built the rows, so the tracks match the listed
				// ones.
				dmr.addAllLocalTracksToQueueAsync(mLocalQuery);
				showAddedToast();
			}
		} else if (item instanceof File) {
			if (dmr != null) {
				// Passes the folder's direct entries as listFiles returns them.
				dmr.addAllByFolderTracksToQueueAsync(((File) item).listFiles());
				showAddedToast();
			}
		} else if (item instanceof Integer) {
			// The Integer is the store index, the same one getView uses for the title.
			AirMediaPlayableObject track = mLocalStore.createLocalMediaObject((Integer) item);
			if (dmr != null && track != null)
				dmr.playNowAsync(track);
		}
	}

	/**
	 * A long press on a server folder, album, artist or playlist adds it whole to the queue.
	 */
	private boolean onItemAddPicked(Object item) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity == null || !(item instanceof AirMediaContainerObject))
			return false;

		AirDMR dmr = activity.getCurrentDMR();
		if (dmr != null) {
			dmr.addContainerToQueueAsync((AirMediaContainerObject) item);
			showAddedToast();
		}
		// The press counts as handled even when no renderer is set.
		return true;
	}

	private void showAddedToast() {
		Activity activity = getActivity();
		if (activity != null)
			Toast.makeText(activity, R.string.browse_added_to_queue, Toast.LENGTH_SHORT).show();
	}

	// --------------------------------------------------------
	// Browse callbacks (on the browse thread, handed to the UI thread)
	// --------------------------------------------------------

	/**
	 * Collects one browse's objects by index. Results of a browse that is no longer the current
	 * one are dropped.
	 */
	private class BrowseListener implements AirDMSBrowseListener {
		/**
		 * Slot n holds the object the browse reported at index n, so objects arriving out of order
		 * land in place; slots not yet filled stay null.
		 */
		private final Vector<AirMediaObject> mObjects = new Vector<AirMediaObject>();

		@Override
		public void onBrowseStarted() {
			post(new Runnable() {
				@Override
				public void run() {
					showProgress(true);
				}
			});
		}

		@Override
		public void onContainerSizeDetected(int size) {
			ALog.d(LOG_CAT, "Container size: " + size);
		}

		@Override
		public void addMediaObject(AirMediaObject object, int index) {
			synchronized (mObjects) {
				// setSize fills the new slots with null. Example: index 5 on a size-2 vector grows
				// it to 6, with slots 2 to 4 null.
				if (mObjects.size() <= index)
					mObjects.setSize(index + 1);
				mObjects.set(index, object);
			}
		}

		@Override
		public void onPlayableMediaObjectDetected() {
		}

		@Override
		public void onBrowseUpdated() {
			// Partial results are shown while the browse is still running.
			postObjects(false);
		}

		@Override
		public void onBrowseFinished() {
			postObjects(true);
		}

		@Override
		public void onBrowseCancelled() {
			ALog.d(LOG_CAT, "Browse cancelled");
		}

		@Override
		public void onBrowseFailed(final String message, int errorCode) {
			ALog.e(LOG_CAT, "Browse failed (" + errorCode + "): " + message);
			// A failure replaces the rows with nothing and shows the server's message as the empty
			// text.
			post(new Runnable() {
				@Override
				public void run() {
					showProgress(false);
					mItems.clear();
					mStatusText = message;
					updateList();
				}
			});
		}

		private void postObjects(final boolean finished) {
			final List<AirMediaObject> objects = new ArrayList<AirMediaObject>();
			// Copies under the lock on the browse thread, so the UI thread never iterates the
			// vector while it grows. Gaps are skipped, so [a, null, c] shows a and c.
			synchronized (mObjects) {
				for (AirMediaObject object : mObjects) {
					if (object != null)
						objects.add(object);
				}
			}
			post(new Runnable() {
				@Override
				public void run() {
					mItems.clear();
					mItems.addAll(objects);
					// The empty-folder text is set only once the browse has finished, so an empty
					// partial update still reads as loading.
					if (finished) {
						showProgress(false);
						Activity activity = getActivity();
						if (activity != null)
							mStatusText = activity.getString(R.string.browse_empty_folder);
					}
					updateList();
				}
			});
		}

		private void post(final Runnable r) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Checked when the post runs on the UI thread, not when it was posted, so a
					// newer browse started in between wins.
					if (mListener == BrowseListener.this)
						r.run();
				}
			});
		}
	}

	public class DMSListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again because the receiver only reacts to a DMS list change.
			if (AirIntents.isControllerActionInIntent(intent, "DMS_LIST_CHANGED"))
				checkDMSOnline();
		}
	}

	// --------------------------------------------------------
	// Rows
	// --------------------------------------------------------

	private class BrowseAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		BrowseAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = mInflater.inflate(R.layout.browse_item, parent, false);

			String title = null;
			String subtitle = null;
			Object item = mItems.get(position);
			// Containers are AirMediaObjects too, so they must be tested before the general
			// media-object branch, or they would show an artist line instead of the container
			// hint.
			if (item instanceof AirDMS) {
				title = ((AirDMS) item).getName();
			} else if (item instanceof AirMediaContainerObject) {
				title = ((AirMediaObject) item).getTitle();
				subtitle = v.getResources().getString(R.string.browse_container_hint);
			} else if (item instanceof AirMediaObject) {
				title = ((AirMediaObject) item).getTitle();
				subtitle = ((AirMediaObject) item).getArtist();
			} else if (item == ALL_TRACKS) {
				title = v.getResources().getString(R.string.browse_all_tracks);
			} else if (item instanceof File) {
				title = ((File) item).getName();
				subtitle = v.getResources().getString(R.string.browse_folder_hint);
			} else if (item instanceof Integer) {
				title = mLocalStore.getTitle((Integer) item);
				subtitle = mLocalStore.getArtist((Integer) item);
			}

			((TextView) v.findViewById(R.id.browse_item_title)).setText(title);
			TextView subtitleView = (TextView) v.findViewById(R.id.browse_item_subtitle);
			subtitleView.setText(subtitle);
			// A row without a subtitle hides the view, so a title-only row is not padded.
			subtitleView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);
			return v;
		}
	}
}
