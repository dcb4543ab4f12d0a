/*
 * Wraps one media server that is reached through a server context. load points the context at the
 * server's bookmark, copies its name, ID, base URL, icon URLs and online state, and posts a
 * message that leads to downloadIcon. A browse runs on a BrowseAsyncThread. That thread moves into
 * a folder, turns each entry into a media object and passes it to a listener together with its
 * index. browse and browseSynchronous share the single mBrowseThread field and the single server
 * context. Each of them cancels the current worker, starts a new one and then polls that worker's
 * flags in short timed waits.
 */
package com.philips.airstack;

import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.RemoteException;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.IconInfo;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.ObjectType;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ThumbnailInfo;
import com.pv.twonky.mediacontrol.ThumbnailType;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class AirTwonkyDMS extends AirDMS {

	/**
	 * Counts the icon download retries scheduled after an IOException. Each retry waits one second
	 * longer than the one before.
	 */
	private int mRetries = 0;
	/**
	 * The only browse worker for this server. Each browse call replaces it after first trying to
	 * cancel the old one.
	 */
	private BrowseAsyncThread mBrowseThread;
	/**
	 * A single cursor over the server's content tree. browseFolder, goIndex, checkForDMSError and
	 * the metadata reads all move or read this one position.
	 */
	private ServerContext mServerContext;
	/**
	 * Bookmark of the server root. browseFolder returns to it when the folder string is not a
	 * bookmark, and bookmarkEquals compares against it.
	 */
	private Bookmark mServer;
	
	public AirTwonkyDMS(ServerContext serverContext, Bookmark server) {
		super();
		
		mServerContext = serverContext;
		// mServer is still null at this point, so load closes nothing here. It replaces the
		// context that was just stored with a freshly created one.
		load(server);
		
		// Registration happens after load. If goBookmark failed, load has not set name, UUID or
		// icons.
		AirController.instance().addDMS(this);
	}
	
	@SuppressWarnings("deprecation")
	public void load(Bookmark server) {
		// A reload closes this server's own context; the first load leaves the one it was given.
		if (mServer != null)
			mServerContext.close();
		mServer = server;
		mServerContext = MediaControl.createServerContext();
		mServerContext.goBookmark(server);
		
		// The result check covers the last library call. On error none of the fields below are
		// filled in and no icon download is posted.
		if (MediaControlResult.hasErrorResult()) {
			ALog.d("TwonkyAccess", "Not Monitoring DMS, goBookmark failed: " + MediaControlResult.getLastResult());
		} else {
			mName = mServerContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
			mUUID = mServerContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);

			mBaseURL = mServerContext.extractMetadata(DeviceMetadata.BASE_URL, 0);

			ALog.d("TwonkyAccess", " ::iconCount: " + mServerContext.getIconCount());
			int numIcons = mServerContext.getIconCount();
			// The list is reused across reloads. Clearing it stops icon URLs from an earlier load
			// mixing with the new ones.
			if (mIconURIs == null) {
				mIconURIs = new Vector<String>();
			} else {
				mIconURIs.clear();
			}
			
			for (int i = 0; i < numIcons; i++) {
				IconInfo iconInfo = mServerContext.getIconInfo(i);
				mIconURIs.add(iconInfo.url);
			}
			
			ALog.d("TwonkyAccess", "+DMS: " + mName + ", UUID:" + mUUID);
			mIsOnline = mServerContext.isServerOnline();

			try {
				// The icon is not fetched inside load. A DOWNLOAD_ICON message carrying this
				// object goes to the controller's handler instead.
				Message detectedDMSMsg = new Message();
				detectedDMSMsg.what = AirTwonkyController.NetworkEvent.DOWNLOAD_ICON.ordinal();
				detectedDMSMsg.obj = this;
				AirTwonkyController.sendToHandler(detectedDMSMsg);
			} catch (RemoteException e) {
				ALog.e("TwonkyAccess", "AirTwonkyDMS::load() failed to send message: "+e.getMessage());
			}
		}
	}

	public boolean bookmarkEquals(Bookmark b) {
		// Null on either side gives false. Otherwise the answer comes from Bookmark.equals.
		if ( b == null || mServer == null ) return false;
		if ( b.equals(mServer) ) {
			return true;
		}
		return false;
	}
	
	@Override
	public void downloadIcon() {
		try {
			// Prefer a PNG thumbnail, fall back to any type
			ThumbnailInfo thumbInfo = mServerContext.getBestThumbnailUri(
					ThumbnailType.DEVICE, "image/png", 0, false);
			// The first query asks only for PNG. If it finds nothing, passing null as the MIME
			// type accepts any type.
			if (thumbInfo == null) {				
				thumbInfo = mServerContext.getBestThumbnailUri(
						ThumbnailType.DEVICE, null, 0, false);
			}

			if (thumbInfo!=null && thumbInfo.url != null) {
				// BitmapFactory.decodeStream returns null when the data cannot be decoded, which
				// leaves mIconBitmap null.
				mIconBitmap = BitmapFactory.decodeStream(new URL(thumbInfo.url).openStream());
			}

			// The broadcast is sent even when no thumbnail was found, as long as no exception was
			// thrown.
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), "DEVICE_ICON_UPDATED"), getUUID());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Retries continue while mRetries is at most 3, which allows four retries. The counter
			// is incremented before scheduling, so the delays are 1000, 2000, 3000 and 4000 ms.
			if (mRetries <= 3) {
				final Timer retryTimer = new Timer();
				TimerTask tt =  new TimerTask()
				{
					@Override
					public void run()
					{
						// Each retry has its own Timer. Cancelling it inside the task ends that
						// timer's thread after its single run.
						retryTimer.cancel();
						downloadIcon();
					}
				};
				mRetries++;
				retryTimer.schedule(tt, (1000 * mRetries));
				ALog.d( "Debug", "AirTwonkyDMS::downloadIcon:IOException, retry attempt " + mRetries);
			}
			
			ALog.d( "Debug","AirTwonkyDMS::downloadIcon:IOException, exhausted retries.");
		}
	}

	@Override
	public void setOnline(boolean isOnline) {
		// Both states broadcast a device intent keyed by this server's UUID.
		super.setOnline(isOnline);
		if (!isOnline) {
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(),
					"DMS_OFFLINE"), getUUID());
		} else {
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(),
					"DMS_ONLINE"), getUUID());
		}
	}
	
	/**
	 * Background worker for one browse of one folder range. The thread sets the isStarted,
	 * isRunning and isCancelled flags, and callers poll them. On cancel or finish the worker calls
	 * notifyAll on itself, so timed waits on this object can end early.
	 */
	public class BrowseAsyncThread extends Thread {
		
		private static final int CANCELWAITINTERVAL = 50;
		/**
		 * cancel waits at most MAXCANCELWAITTIME in slices of CANCELWAITINTERVAL, which gives 1500
		 * / 50 = 30 waits.
		 */
		private static final int MAXCANCELWAITTIME = 1500;
		private boolean isCancelled = false, isRunning = false, isStarted = false;
		private String folder;
		private AirDMSBrowseListener listener;
		/**
		 * The range is [startIndex, stopIndex). A stopIndex of 0 means the end of the folder; run
		 * clamps both values.
		 */
		private int startIndex = 0;
		private int stopIndex = 0;
		
		private BrowseAsyncThread(String folder, AirDMSBrowseListener listener) {
			this.folder = folder;
			this.listener = listener;
			this.startIndex = 0;
			this.stopIndex = 0;	
		}

		private BrowseAsyncThread(String folder, AirDMSBrowseListener listener, int startIndex, int stopIndex) {
			this.folder = folder;
			this.listener = listener;
			this.startIndex = startIndex;
			this.stopIndex = stopIndex;
		}
		
		@Override
		public void run() {
			// onBrowseStarted runs before isStarted is set. As a result, browse() sees the worker
			// as started only after the listener callback has returned.
			listener.onBrowseStarted();
			isStarted = true;
			isRunning = true;

			// A failed move into the folder reports failure code 0. A server-side error reports
			// code 1 below.
			if (!browseFolder(folder)) {
				isRunning = false;
				listener.onBrowseFailed("Failed to browse directory: "
						+ ((folder == null) ? "parent" : folder), 0);
			} else {
				int count = mServerContext.getCount();
				listener.onContainerSizeDetected(count);
				ALog.d("TwonkyAccess", "Browsing \"" + ((folder == null) ? "parent" : folder)
								+ "\" on DMS \"" + getName() + "\"   #files: "
								+ count);

				// A server may report an error as a single item whose title is the message
				String DMSError = checkForDMSError();
				if (DMSError != null) {
					isRunning = false;
					listener.onBrowseFailed(DMSError, 1);
					return;
				}

				boolean notifiedOnPlayableItem = false;
				
				// Example with count 120: a stopIndex of 0 or 500 becomes 120. A startIndex of 130
				// then exceeds stopIndex and becomes 0.
				if (stopIndex <= 0 || stopIndex > count) {
					stopIndex = count;
				}
				
				if (startIndex < 0 || startIndex > stopIndex) {
					startIndex = 0;
				}
				
				ALog.d("BrowseNetwork", "Started browsing from: " + startIndex + "    to: " + stopIndex);
				
				for (int i = startIndex; i < stopIndex; i++) {
					
					// Cancellation is checked once per entry. It therefore takes effect before the
					// next goIndex, not partway through an entry.
					if (isCancelled) {
						ALog.d("TwonkyBrowse", "BrowseAsyncTask was cancelled");
						listener.onBrowseCancelled();
						
						synchronized (this) {
							notifyAll();
						}
						
						isRunning = false;
						return;
					}
					
					if (mServerContext.goIndex(i)) {
						AirMediaObject currObj = createMediaObjectForCurrentIndex();
						
						if (currObj == null) {
							// A null slot keeps listener indices aligned with server positions,
							// both for unsupported types and for failed goIndex calls.
							listener.addMediaObject(null, i);
							ALog.d("TwonkyBrowse", "Added null object at index: " + i);
						} else { 
							// Only the first playable object in a run triggers
							// onPlayableMediaObjectDetected.
							if (!notifiedOnPlayableItem && currObj instanceof AirMediaPlayableObject) {
								listener.onPlayableMediaObjectDetected();
								notifiedOnPlayableItem  = true;
							}
							
							listener.addMediaObject(currObj, i);
							ALog.d("TwonkyBrowse", "Added object at index: " + i);
							// Updates are sent for each of the first 20 entries and then every
							// 50th index (50, 100, …). onBrowseFinished covers the tail.
							if (i < 20 || i % 50 == 0 || i == count) {
								listener.onBrowseUpdated();
							}
						}
					} else {
						ALog.d("TwonkyBrowse", "---Failed to go to index: " + i + " Added null object");
						listener.addMediaObject(null, i);
					}
				}
				isRunning = false;
				listener.onBrowseFinished();
				// Wakes cancel or browseSynchronous if they are waiting on this thread object.
				synchronized (this) {
					notifyAll();
				}
			}
		}
		
		/**
		 * If no run is in progress, cancel returns true at once. It still sets isCancelled, so a
		 * worker whose loop has not yet started stops at its first entry. Otherwise it sets the
		 * flag, waits up to 1.5 s for run to clear isRunning, and returns whether that happened.
		 */
		public boolean cancel() {
			boolean success = false;
			
			if (isRunning && !isCancelled) {
				isCancelled = true;
			
				long startTime = System.currentTimeMillis();
				
				for (int i = 0; i < (MAXCANCELWAITTIME / CANCELWAITINTERVAL) && isRunning; i++) {
					try {
						synchronized (BrowseAsyncThread.this) { this.wait(CANCELWAITINTERVAL);}
					} catch (InterruptedException ignore) {}
				}
				
				ALog.d("TwonkyBrowse", "===Waited for " + (System.currentTimeMillis() - startTime) + "ms for Thread to finish");
				success = !isRunning;
			} else {
				success = true;
				isRunning = false;
				isCancelled = true;
			}
			
			return success;
		}
		
	}
	
	@Override
	public synchronized boolean browse(String folder, AirDMSBrowseListener listener) {
		// Start and stop of 0 mean the whole folder.
		return browse(folder, listener, 0, 0);
	}

	@Override
	public synchronized boolean browse(String folder, AirDMSBrowseListener listener, int startIndex, int stopIndex) {
		// The result of cancel only affects the log. A new worker starts either way and shares the
		// same server context.
		if (mBrowseThread != null && mBrowseThread.cancel())
			ALog.d("TwonkyBrowse", "Ongoing DMS Browsing task cancelled by asynchronous browse");
		
		boolean success = false;

		mBrowseThread = new BrowseAsyncThread(folder, listener, startIndex, stopIndex);
		mBrowseThread.start();
		
		// Waits up to 80 × 10 ms = 800 ms for run to set isStarted. If that does not happen the
		// method returns false, but the started thread is not stopped.
		int waitInterval = 10, maxWait = 80;
		for (int i = 0; i < maxWait && !mBrowseThread.isStarted; i++) {
			try {
				synchronized (mBrowseThread) {mBrowseThread.wait(waitInterval);}
			} catch (InterruptedException ignore) {}
		}
		
		if (mBrowseThread.isStarted) {
			success = true;
			ALog.d("TwonkyBrowse", "Succesfully started Asynchronous browsing");
		} else {
			ALog.d("TwonkyBrowse", "Failed to start Asynchronous browsing");
		}
		
		return success;
	}
	
	@Override
	public synchronized boolean browseSynchronous(String folder,
			AirDMSBrowseListener listener, int startIndex, int stopIndex,
			long timeout) {

		long currentTimeStamp = System.currentTimeMillis();
		boolean success = false;
		int waitInterval = 25;
		
		// Only a worker that is still running is cancelled.
		if (mBrowseThread != null && mBrowseThread.isRunning && mBrowseThread.cancel())
			ALog.d("TwonkyBrowse", "Ongoing DMS Browsing task cancelled by synchronous browse");
		
		// Time spent cancelling counts against the timeout. For example, with a timeout of 2000 ms
		// and a cancel that took 1500 ms, 500 ms remain, which gives 20 waits of 25 ms.
		int maxWaitTime = (int) (currentTimeStamp + timeout - System.currentTimeMillis());
		if (maxWaitTime < 0) {
			ALog.d("TwonkyBrowse", "Synchronous browsing failed, timeout reached before finish");
		} else {
			mBrowseThread = new BrowseAsyncThread(folder, listener, startIndex, stopIndex);
			mBrowseThread.start();
						
			int maxWait = (maxWaitTime / waitInterval);
			// Keeps waiting while the worker has not started yet, or while it is running and not
			// cancelled.
			for (int i = 0; i < maxWait && (!mBrowseThread.isStarted || (mBrowseThread.isRunning && !mBrowseThread.isCancelled)); i++) {
				try {synchronized (mBrowseThread) {mBrowseThread.wait(waitInterval);}} catch (InterruptedException ignore) {}
			}
			
			// run clears isRunning on its onBrowseFailed paths as well, so those also yield true
			// here. The failure itself reaches the caller only through the listener.
			success = (!mBrowseThread.isRunning && !mBrowseThread.isCancelled);
			
			if (success) {
				ALog.d("TwonkyBrowse", "Synchronous browsing successfull after: " + (System.currentTimeMillis() - currentTimeStamp) + "ms");
			} else {
				ALog.d("TwonkyBrowse", "Synchronous browsing ended (failed) after: " + (System.currentTimeMillis() - currentTimeStamp) + "ms");
			}
		}
		
		return success;
	}
	
	private boolean browseFolder(String folder) {
		boolean success = true;
		
		// A folder string that does not parse as a bookmark, null included, makes the browse start
		// from the server root.
		Bookmark bookmark = Bookmark.toBookmarkOrNull(folder);
		
		if (bookmark == null) {
			// goDirectory enters the container. After that, getCount and goIndex address its
			// children.
			success = mServerContext.goBookmark(mServer) && mServerContext.goDirectory();
		}
		else { 
			success = mServerContext.goBookmark(bookmark) && mServerContext.goDirectory();
		}
		
		if (!success) {
			ALog.e("TwonkyAccess", "Failed to browse directory: "
					+ ((bookmark == null) ? "parent" : bookmark));
		}
		
		return success;	
	}
	
	/**
	 * Reads metadata at the position goIndex last set. Folders and directories map to container
	 * type 3, music albums to 2, music artists to 1 and playlists to 4, all with a child count of
	 * -1. Audio becomes a playable object with duration 0. Any other type returns null, which run
	 * records as a null slot.
	 */
	private AirMediaObject createMediaObjectForCurrentIndex() {
		AirMediaObject mobj = null;
			
		if (mServerContext != null) {
			Bookmark bookmark = mServerContext.getBookmark();
			
			if (bookmark != null) {
				String identifier = bookmark.toString();
				
				String title = mServerContext.extractMetadata(MediaObjectMetadata.TITLE, 0);
				String artist = mServerContext.extractMetadata(MediaObjectMetadata.ARTIST, 0);
				String album = mServerContext.extractMetadata(MediaObjectMetadata.ALBUM, 0);
				String genre = mServerContext.extractMetadata(MediaObjectMetadata.GENRE, 0);
				String albumArtUri = mServerContext.extractMetadata(MediaObjectMetadata.ALBUM_ART_URI, 0);
				String type = mServerContext.extractMetadata(MediaObjectMetadata.OBJECT_TYPE , 0);
				
				ALog.d("TwonkyBrowse", mServerContext.getIndex() + " - objecttype: " + type + "   " + title);
				ObjectType typeO = ObjectType.fromString(type);
			
				if (typeO == ObjectType.AUDIO) {
					mobj = new AirTwonkyMediaPlayableNetworkObject(identifier, title, artist,
							album, genre, albumArtUri, 0);
				}
				else if (typeO == ObjectType.DIRECTORY || typeO == ObjectType.FOLDER) {
					mobj = new AirTwonkyMediaContainerObject(identifier, title, artist, album, genre, albumArtUri, 
							3, -1);
				}
				else if (typeO == ObjectType.MUSIC_ALBUM) {
					mobj = new AirTwonkyMediaContainerObject(identifier, title, artist, album, genre, albumArtUri, 
							2, -1);
				}
				else if (typeO == ObjectType.MUSIC_ARTIST) {
					mobj = new AirTwonkyMediaContainerObject(identifier, title, artist, album, genre, albumArtUri, 
							1, -1);
				}
				else if (typeO == ObjectType.PLAYLIST) {
					mobj = new AirTwonkyMediaContainerObject(identifier, title, artist, album, genre, albumArtUri, 
							4, -1);
				} else {
					ALog.e("TwonkyBrowse", "Failed to create MediaObject for index: " + mServerContext.getIndex());
				}
			}
		}
		
		return mobj;
	}

	/**
	 * At level 1 or above it, a listing that holds exactly one item whose type is not a container
	 * has that item's title taken as the server's error text. goIndex(0) moves the shared cursor
	 * as a side effect.
	 */
	private String checkForDMSError() {
		String errorMsg = null;

		int level = mServerContext.getLevel();
		int count = mServerContext.getCount();
		if (level <= 1 && count == 1) {
			mServerContext.goIndex(0);
			String type = mServerContext.extractMetadata(
					MediaObjectMetadata.OBJECT_TYPE, 0);

			ObjectType typeO = ObjectType.fromString(type);
			if (typeO == ObjectType.AUDIO || typeO == ObjectType.IMAGE
					|| typeO == ObjectType.VIDEO || typeO == ObjectType.ITEM
					|| typeO == ObjectType.UNKNOWN) {
				String title = mServerContext.extractMetadata(
						MediaObjectMetadata.TITLE, 0);
				if (title != null) {
					errorMsg = title;
					ALog.d("TwonkyBrowse", "Detected a DMS error: " + errorMsg);
				}

			}
		}

		return errorMsg;
	}
}
