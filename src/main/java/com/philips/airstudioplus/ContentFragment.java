/*
 * Builds one of MainActivity's screens, chosen by the type code in the arguments. onCreateView
 * picks the layout, and onActivityCreated adds the navigation bar and any child screen once to the
 * child fragment manager. The home and queue screens are drawn here from ArrayAdapters that are
 * refilled on each resume and on each broadcast. A single mReceiver is swapped on every refresh,
 * so only the latest set of actions is followed; onPause removes it together with the firmware
 * dialog and the queue recheck. Taps go through MainActivity to change the current device or open
 * another screen, and act on the current AirDMR asynchronously.
 */
package com.philips.airstudioplus;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.philips.airstack.ALog;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirMediaPlayableObject;
import com.philips.airstack.DMRSource;
import com.philips.airstack.LocalSource;
import com.philips.airstack.NetworkSource;
import com.philips.airstack.WebViewSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One screen of MainActivity, chosen by the type in its arguments: 0 home (the online devices and
 * the current device's sources), 1 a device web page (DMRWebViewFragment), 2 the player
 * (DMRPlayerFragment), 3 the current device's queue, 4 the equalizer (EqualizerWebViewFragment).
 * Each screen has the NavigateFragment bar of the same type code at the bottom.
 */
public class ContentFragment extends SherlockFragment {
	/**
	 * Argument keys; the URL and title keys are set only by newWebViewInstance.
	 */
	private static final String FRAGMENT_TYPE_KEY = "com.philips.airstudio.fragmenttypekey";
	private static final String WEBVIEW_URL_KEY = "com.philips.airstudio.webviewurl";
	private static final String WEBVIEW_TITLE_KEY = "com.philips.airstudio.webviewtitle";
	private static final String LOG_CAT = "Content";

	/**
	 * The type chooses the layout in onCreateView, the child in onActivityCreated and the refresh
	 * in onResume.
	 */
	static final int TYPE_HOME = 0;
	static final int TYPE_DMRWEBVIEW = 1;
	static final int TYPE_DMRPLAYER = 2;
	static final int TYPE_DMRQUEUE = 3;
	static final int TYPE_EQUALIZER = 4;

	/**
	 * Each adapter is created only for its own screen type and is null otherwise, so refreshHome
	 * runs only for home and refreshQueue only for the queue.
	 */
	private ArrayAdapter<AirDMR> mSpeakersAdapter;
	private ArrayAdapter<DMRSource> mSourcesAdapter;
	private ArrayAdapter<AirMediaPlayableObject> mQueueAdapter;
	/**
	 * The one registered receiver, which listenTo swaps; null while paused.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * Kept so that a new dialog, or onPause, dismisses the shown one; at most one is open.
	 */
	private AlertDialog mFirmwareDialog = null;
	private final Handler mHandler = new Handler();
	/** Looks at the queue again while the current device is adding to it (see refreshQueue). */
	private final Runnable mAddingCheck = new Runnable() {
		@Override
		public void run() {
			refreshQueue();
		}
	};

	public static ContentFragment newInstance(int type) {
		ContentFragment f = new ContentFragment();

		Bundle args = new Bundle();
		args.putInt(FRAGMENT_TYPE_KEY, type);
		f.setArguments(args);

		return f;
	}

	/**
	 * A web page screen (type 1 or 4) for the source's target URL, titled with the source's name.
	 */
	public static ContentFragment newWebViewInstance(int type, WebViewSource source) {
		ContentFragment f = newInstance(type);

		URL target = source.getTargetURL();
		// A source without a target stores null, which the child screen then receives.
		f.getArguments().putString(WEBVIEW_URL_KEY, target != null ? target.toString() : null);
		f.getArguments().putString(WEBVIEW_TITLE_KEY, source.getName());

		return f;
	}

	public int getType() {
		return getArguments().getInt(FRAGMENT_TYPE_KEY);
	}

	/**
	 * The target URL of a web page screen, null for the other types.
	 */
	public String getWebViewURL() {
		// Null whenever the key was never set.
		return getArguments().getString(WEBVIEW_URL_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		switch (getType()) {
		case TYPE_HOME:
			v = inflater.inflate(R.layout.fragment_content_home, container, false);
			createHomeViews(v);
			break;
		case TYPE_DMRQUEUE:
			v = inflater.inflate(R.layout.fragment_content_queue, container, false);
			createQueueViews(v);
			break;
		// The web page, player and equalizer screens share a frame that holds only the bar and the
		// child container.
		default:
			v = inflater.inflate(R.layout.fragment_content_frame, container, false);
			break;
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The child fragments stay in the child fragment manager while this fragment waits on the
		// back stack, so they are added only once.
		FragmentManager childMan = getChildFragmentManager();
		if (childMan.findFragmentById(R.id.content_navigate_container) == null) {
			// The navigation bar's TYPE_ codes equal this fragment's types.
			childMan.beginTransaction()
				.replace(R.id.content_navigate_container, NavigateFragment.newInstance(getType()))
				.commit();
		}

		if (childMan.findFragmentById(R.id.content_child_container) == null) {
			Fragment child = null;
			switch (getType()) {
			case TYPE_DMRWEBVIEW:
				// Web page screens get both the URL and the title from the arguments that
				// newWebViewInstance filled.
				child = DMRWebViewFragment.newInstance(getWebViewURL(), getArguments().getString(WEBVIEW_TITLE_KEY));
				break;
			case TYPE_DMRPLAYER:
				child = new DMRPlayerFragment();
				break;
			case TYPE_EQUALIZER:
				child = EqualizerWebViewFragment.newInstance(getWebViewURL(), getArguments().getString(WEBVIEW_TITLE_KEY));
				break;
			default:
				break;
			}
			// Home and queue have no child fragment.
			if (child != null) {
				childMan.beginTransaction().replace(R.id.content_child_container, child).commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both lists are read again on every resume, since devices and the queue may have changed
		// while the screen was paused.
		if (getType() == TYPE_HOME) {
			getActivity().setTitle(R.string.sources_screen_title);
			refreshHome();
		} else if (getType() == TYPE_DMRQUEUE) {
			getActivity().setTitle(R.string.home_queue_title);
			refreshQueue();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mReceiver != null) {
			// Pairs with the registration made in listenTo.
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mFirmwareDialog != null) {
			// Closed on leaving; refreshHome shows it again on the next resume if the update is
			// still available.
			mFirmwareDialog.dismiss();
			mFirmwareDialog = null;
		}
		if (getType() == TYPE_DMRQUEUE) {
			// Ends the 500 ms recheck loop and hides the spinner that refreshQueue may have turned
			// on.
			mHandler.removeCallbacks(mAddingCheck);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	private MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Registers mReceiver for the given actions, in place of the previous registration.
	 */
	private void listenTo(IntentFilter filter) {
		// Removes the old registration first; without this, every refresh would add one more live
		// receiver.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts that arrive after onPause has begun are ignored.
				if (!isResumed()) {
					return;
				}
				// Only home and queue screens ever register, so any other screen here is the
				// queue.
				if (getType() == TYPE_HOME) {
					refreshHome();
				} else {
					refreshQueue();
				}
			}
		};
		getActivity().registerReceiver(mReceiver, filter);
	}

	/**
	 * Copies only the actions of from into to; categories and data types are not copied.
	 */
	private static void addActions(IntentFilter to, IntentFilter from) {
		Iterator<String> it = from.actionsIterator();
		while (it.hasNext()) {
			to.addAction(it.next());
		}
	}

	// -----------------------
	// 		home
	// -----------------------

	private void createHomeViews(View v) {
		ListView speakersList = (ListView) v.findViewById(R.id.content_home_speakers_lv);
		// Resource 0 works only because getView is overridden and inflates its own rows.
		mSpeakersAdapter = new ArrayAdapter<AirDMR>(getActivity(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				AirDMR dmr = getItem(position);
				View row = deviceRow(convertView, parent, dmr.getName(), dmr.getIconBitmap());
				// The current device is shown in bold.
				TextView name = (TextView) row.findViewById(R.id.content_row_name_tv);
				// equals on a null current device returns false, so no row is bold.
				name.setTypeface(null, dmr.equals(getMainActivity().getCurrentDMR()) ? Typeface.BOLD : Typeface.NORMAL);
				return row;
			}
		};
		speakersList.setAdapter(mSpeakersAdapter);
		speakersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickedSpeaker(mSpeakersAdapter.getItem(position));
			}
		});

		ListView sourcesList = (ListView) v.findViewById(R.id.content_home_sources_lv);
		mSourcesAdapter = new ArrayAdapter<DMRSource>(getActivity(), 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DMRSource source = getItem(position);
				// Only web sources carry a service icon; the others get the default drawable.
				Bitmap icon = source instanceof WebViewSource ? ((WebViewSource) source).getServiceIcon() : null;
				return deviceRow(convertView, parent, source.getName(), icon);
			}
		};
		sourcesList.setAdapter(mSourcesAdapter);
		sourcesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clickedSource(mSourcesAdapter.getItem(position));
			}
		});
	}

	/**
	 * Both the name and the icon are set on every call, so a recycled row never keeps its previous
	 * icon.
	 */
	private View deviceRow(View convertView, ViewGroup parent, String name, Bitmap icon) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_content_row_device, parent, false);
		}
		((TextView) row.findViewById(R.id.content_row_name_tv)).setText(name);
		ImageView iv = (ImageView) row.findViewById(R.id.content_row_icon_iv);
		if (icon != null) {
			iv.setImageBitmap(icon);
		} else {
			iv.setImageResource(R.drawable.content_device_default);
		}
		return row;
	}

	/**
	 * Lists the online devices and the current device's sources, and listens for changes to
	 * either. A current device with new firmware is offered its upgrade page.
	 */
	private void refreshHome() {
		MainActivity activity = getMainActivity();
		if (activity == null) {
			return;
		}
		// getCurrentDMR also makes the last used device current again once it is online.
		AirDMR current = activity.getCurrentDMR();

		// Sorts a new list, by name and ignoring case, with null names read as "null".
		List<AirDMR> speakers = new ArrayList<AirDMR>(activity.getOnlineDMRs());
		Collections.sort(speakers, new Comparator<AirDMR>() {
			@Override
			public int compare(AirDMR a, AirDMR b) {
				return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
			}
		});
		mSpeakersAdapter.clear();
		for (AirDMR dmr : speakers) {
			mSpeakersAdapter.add(dmr);
		}

		mSourcesAdapter.clear();
		// An offline or missing current device shows no sources.
		if (current != null && current.isOnline()) {
			for (DMRSource source : current.getSourcesAsCopy()) {
				mSourcesAdapter.add(source);
			}
		}

		// Rebuilt on every refresh, so newly listed speakers' actions are followed and those of
		// vanished ones are dropped.
		IntentFilter filter = new IntentFilter("DMR_LIST_CHANGED");
		filter.addAction("VIEW_DMR_CHANGED");
		for (AirDMR dmr : speakers) {
			// icon updated (0x20) and sources updated (0x40)
			addActions(filter, dmr.getActionsFilter(0x20 | 0x40));
		}
		listenTo(filter);

		// Offered on every refresh while an update is available; showFirmwareDialog replaces an
		// open dialog instead of stacking another.
		if (current != null && current.isOnline() && current.newFirmwareAvailable()) {
			showFirmwareDialog(current);
		}
	}

	private void clickedSpeaker(AirDMR dmr) {
		MainActivity activity = getMainActivity();
		if (activity == null) {
			return;
		}
		ALog.d(LOG_CAT, "Picked DMR: " + dmr.getName());

		// The status polling that onResume started follows the current device.
		AirDMR previous = activity.getCurrentDMR();
		// Null when no device has been chosen yet.
		if (previous != null) {
			previous.stopAsyncWebSourcesPolling();
		}
		activity.setCurrentDMR(dmr);
		// Polling starts only for devices that have a status URL.
		if (dmr.hasDeviceStatusURL()) {
			dmr.startAsyncWebSourcesPolling();
		}
		// Redraws, so the bold mark and the sources follow the new device.
		refreshHome();
	}

	private void clickedSource(DMRSource source) {
		MainActivity activity = getMainActivity();
		AirDMR dmr = activity != null ? activity.getCurrentDMR() : null;
		if (dmr == null) {
			return;
		}
		ALog.d(LOG_CAT, "Picked source: " + source.getName());

		// Local and network sources open the browse screens through MainActivity.
		if (source instanceof LocalSource) {
			activity.showBrowseLocalLayout();
		} else if (source instanceof NetworkSource) {
			activity.showBrowseNetworkLayout();
		} else if (source instanceof WebViewSource) {
			WebViewSource webSource = (WebViewSource) source;
			if (webSource.isStandbyCapable()) {
				// Standby has no page; the device's new state comes back as a sources update.
				dmr.issueStandbyAsync(webSource);
			} else {
				// For a source that asks for it, playback of our queue is stopped before its page
				// opens.
				if (webSource.isCallStopAtModeEntry() && dmr.isPlayingFromOurQueue()) {
					dmr.stopAsync();
				}
				activity.showDMRWebViewLayout(webSource);
			}
		}
	}

	private void showFirmwareDialog(final AirDMR dmr) {
		// Without an upgrade URL, no dialog is shown.
		final String upgradeURL = dmr.getFirmwareUpgradeUrl();
		if (upgradeURL == null) {
			return;
		}
		if (mFirmwareDialog != null) {
			mFirmwareDialog.dismiss();
		}
		// Replaces the literal "%s" with the device's name, or with "null" when the name is null.
		String text = getResources().getString(R.string.home_firmware_text).replace("%s", String.valueOf(dmr.getName()));
		mFirmwareDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.home_firmware_title)
			.setMessage(text)
			.setPositiveButton(R.string.home_firmware_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MainActivity activity = getMainActivity();
					if (activity == null) {
						return;
					}
					try {
						// new URL throws MalformedURLException on a bad string, which is caught
						// and logged, so a bad URL just leaves the dialog with no page opened.
						activity.showDMRWebViewLayout(new WebViewSource(dmr.getUUID(), dmr.getName(), null, new URL(upgradeURL), false, false, false));
					} catch (Exception e) {
						ALog.e(LOG_CAT, "Firmware upgrade URL not usable: " + upgradeURL);
					}
				}
			})
			.setNegativeButton(R.string.home_firmware_later, null)
			.show();
	}

	// -----------------------
	// 		queue
	// -----------------------

	private void createQueueViews(View v) {
		ListView queueList = (ListView) v.findViewById(R.id.content_queue_lv);
		// As with the speakers adapter, resource 0 is never used because getView inflates the
		// queue row.
		mQueueAdapter = new ArrayAdapter<AirMediaPlayableObject>(getActivity(), 0) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null) {
					row = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_content_row_queue, parent, false);
				}
				final AirMediaPlayableObject item = getItem(position);
				((TextView) row.findViewById(R.id.content_queue_row_title_tv)).setText(item.getTitle());
				((TextView) row.findViewById(R.id.content_queue_row_artist_tv)).setText(item.getArtist());

				AirDMR dmr = getMainActivity().getCurrentDMR();
				// The playing mark goes by queue position, not by item.
				boolean playing = dmr != null && dmr.isTrackPlaying(position);
				row.findViewById(R.id.content_queue_row_playing_tv).setVisibility(playing ? View.VISIBLE : View.GONE);

				row.findViewById(R.id.content_queue_row_remove_bn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AirDMR dmr = getMainActivity().getCurrentDMR();
						if (dmr != null) {
							// Removal passes both the item and its position, which the remove
							// button's listener keeps from the time the row was drawn.
							dmr.removeFromQueueAsync(item, position);
						}
					}
				});
				return row;
			}
		};
		queueList.setAdapter(mQueueAdapter);
		queueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AirDMR dmr = getMainActivity().getCurrentDMR();
				if (dmr != null) {
					dmr.playNowAsync(mQueueAdapter.getItem(position));
				}
			}
		});

		Button clearButton = (Button) v.findViewById(R.id.content_queue_clear_bn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AirDMR dmr = getMainActivity().getCurrentDMR();
				if (dmr != null) {
					dmr.clearQueue();
					// The list is refreshed at once rather than waiting for a queue broadcast.
					refreshQueue();
				}
			}
		});
	}

	/**
	 * Lists the current device's queue with the playing track marked, shows the progress spinner
	 * while tracks are being added, and listens for queue and playback changes.
	 */
	private void refreshQueue() {
		MainActivity activity = getMainActivity();
		if (activity == null) {
			return;
		}
		AirDMR dmr = activity.getCurrentDMR();

		mQueueAdapter.clear();
		// No device, or no queue, leaves the list empty.
		Vector<AirMediaPlayableObject> queue = dmr != null ? dmr.getQueueAsList() : null;
		if (queue != null) {
			for (AirMediaPlayableObject item : queue) {
				mQueueAdapter.add(item);
			}
		}
		boolean adding = dmr != null && dmr.isAddingToQueue();
		activity.setSupportProgressBarIndeterminateVisibility(adding);
		// The device stops adding without a broadcast, so the screen looks again until it has.
		mHandler.removeCallbacks(mAddingCheck);
		if (adding) {
			// While adding, each run reposts itself 500 ms later; the first refresh that finds
			// adding false posts nothing, and the loop ends.
			mHandler.postDelayed(mAddingCheck, 500);
		}

		// Without a device, no new filter is set and the previous receiver stays registered.
		if (dmr != null) {
			// queue updated (0x4000) and media playing (0x80), which moves the playing mark
			listenTo(dmr.getActionsFilter(0x4000 | 0x80));
		}
	}
}
