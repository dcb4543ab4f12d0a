/*
 * Drives one network media renderer through the Twonky media-control library and keeps a local
 * mirror of its play queue in step with the renderer's own queue. The constructor starts a private
 * looper thread. Public *Async methods package requests as Messages, with user actions sent to the
 * front and bulk adds to the back, and the handler runs the matching private method on that
 * thread, one message at a time. Queue and cursor work is also guarded by the object lock.
 * Listeners registered in load update the cached state (current track, media state, volume, mute)
 * and announce changes as per-device intents through AirIntents, while web sources are built from
 * the renderer's capabilities JSON, refreshed by an optional timer, with service icons fetched on
 * extra threads.
 */
package com.philips.airstack;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.webkit.URLUtil;

import com.philips.airupnp.R;
import com.pv.twonky.mediacontrol.AsyncListener;
import com.pv.twonky.mediacontrol.AsyncOperation;
import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.IconInfo;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.PlayMode;
import com.pv.twonky.mediacontrol.QueueStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererState;
import com.pv.twonky.mediacontrol.RendererStatus;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.twonky.mediacontrol.ThumbnailInfo;
import com.pv.twonky.mediacontrol.ThumbnailType;
import com.pv.twonky.mediacontrol.util.MediaControlException;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.pv.util.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AsyncListener so that this object can be passed as the callback to Twonky async
 * operations; every such result, whichever call issued it, lands in onAsyncResult.
 */
public class AirTwonkyDMR extends AirDMR implements AsyncListener<Object>{

	/**
	 * Message codes for the looper handler: the sender stores a constant's ordinal in Message.what
	 * and handleMessage maps it back through asyncEvent, so both sides stay consistent because
	 * they use ordinals of the same enum.
	 */
	public enum AsyncTwonkyEvents {LOAD_DMR, 
		LOAD_AND_SET_ONLINE, 
		ADD_TO_QUEUE, 
		ADD_ALL_LOCAL_TO_QUEUE, 
		ADD_ALL_BYFOLDER_TO_QUEUE,
		ADD_CONTAINER_TO_QUEUE, 
		REMOVE_FROM_QUEUE, 
		PLAY_QUEUE, 
		PLAY_QUEUE_WITH_MEDIAOBJECT, 
		PLAY_NOW, 
		SKIP_PREV, 
		SKIP_NEXT, 
		CREATE_MEDIA_OBJECT_FROM_Q_INDEX, 
		STOP_HANDLER, 
		STOP_PLAYBACK_VIA_HANDLER}
	
	/**
	 * Timeout argument passed to each Twonky *Async call made here: the container add, async queue
	 * play, async stop and the async play-mode changes.
	 */
	private final static int DMR_ACTION_TIMEOUT			= 5000;

	/**
	 * Retry counter for downloadIconSync; nothing in this class resets it, so the failed-download
	 * retries are counted over the whole life of the object.
	 */
	private int	mRetries			= 0;

	/**
	 * Local mirror of the renderer's queue. Positions in mQueue.mList are used directly as
	 * renderer queue indexes (getPlayIndex, goQueueItemIndex, elementAt), so every add and remove
	 * has to change both queues at the same position and in the same order.
	 */
	private AirStackQueue		mQueue					= null;
	/**
	 * True while playback is taken to come from this queue; set by the play requests and
	 * onQueuePlaying, cleared by stop, stopAsync and the queue-stop callbacks, and read through
	 * isPlayingFromOurQueue.
	 */
	private boolean				bQueuePlaying			= false;

	/**
	 * Worker thread that owns the Looper. mHandler and mMessenger are assigned on that thread
	 * inside its run(), so both stay null until it has started, and the send helpers drop messages
	 * until then.
	 */
	private LooperThread mLooper	= null;
	private Handler			mHandler	= null;
	private Messenger		mMessenger	= null;

	/**
	 * Timer running the periodic web-source refresh; it is replaced on each
	 * startAsyncWebSourcesPolling call and cancelled and nulled by stopAsyncWebSourcesPolling.
	 */
	private Timer		mSourceUpdateTimer	= null;
	
	/**
	 * Cached copy of the renderer's play modes. It is refreshed from the renderer by load and by
	 * each shuffle or repeat change, passed to every playFromPosition call, and read by
	 * isShuffleMode and isRepeatAllMode, so those depend on load having run.
	 */
	private EnumSet<PlayMode> mPlayModes;

	/**
	 * Twonky handle to the renderer. It is null before load and after cleanup, and nearly every
	 * method returns early or falls back to cached state while it is null.
	 */
	private RendererContext mRendererContext;

	/**
	 * Lookup table from Message.what back to the event constant, used by the handler's switch.
	 */
	static AsyncTwonkyEvents[] asyncEvent = AsyncTwonkyEvents.values();
	
	// used to track status of addContainerToQueue
	private boolean bAddingToQueue	= false; 
	
	/**
	 * Set by SendQueueUpdateBroadcast and cleared by the broadcast thread once it has sent
	 * DMR_QUEUE_UPDATED, so several requests made between two sends collapse into one broadcast.
	 */
	private boolean mOutstandingQueueUpdateBroadcast	= false;
	/**
	 * Period of the web-source polling timer, in milliseconds as java.util.Timer.schedule takes
	 * it.
	 */
	private int mSourceUpdateFrequency					= 5000;

	/**
	 * Created lazily by the first SendQueueUpdateBroadcast call. The Thread object itself is also
	 * the monitor used for wait and notify between the requesters and the thread.
	 */
	private Thread mBroadcastThread						= null;
	/**
	 * Loop flag for the broadcast thread; the thread sets it when it starts and close clears it.
	 */
	private boolean mBroadcastThreadRunning				= false;
	/**
	 * Task argument given to PerformAsynch; only this value makes it run downloadIconSync.
	 */
	private static String DOWNLOAD_ICON					= "DownloadIcon";
	
	/**
	 * Bookmark of the renderer: load opens it with goBookmark and bookmarkEquals compares against
	 * it.
	 */
	private Bookmark mRenderer;
	
	/**
	 * Starts the looper thread, which creates the handler and then posts LOAD_DMR itself, so the
	 * renderer loads asynchronously and the object is not ready for use when the constructor
	 * returns.
	 */
	public AirTwonkyDMR(Bookmark renderer){
		mRenderer = renderer;
		mQueue = new AirStackQueue();
		mLooper = new LooperThread();
		mLooper.start();
	}
	
	/**
	 * Stores the bookmark and queues LOAD_DMR. It is only called from the looper thread, right
	 * after mMessenger has been created there.
	 */
	private void loadAsync(Bookmark renderer) {
		mRenderer = renderer;
		try{
			Message msg = new Message();
			msg.what = AsyncTwonkyEvents.LOAD_DMR.ordinal();
			mMessenger.send(msg);
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as loadAsync, except the handler also calls setOnline(true) after load, which
	 * broadcasts DMR_ONLINE. It uses mMessenger directly, which exists only once the looper thread
	 * has created it.
	 */
	public void loadOnlineAsync(Bookmark renderer) {
		mRenderer = renderer;
		try{
			Message msg = new Message();
			msg.what = AsyncTwonkyEvents.LOAD_AND_SET_ONLINE.ordinal();
			mMessenger.send(msg);
		}
		catch(RemoteException e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the looper thread. It opens a renderer context at mRenderer, reads the device name,
	 * id, base URL and pns extension metadata, records icons, mute, volume and play state,
	 * registers the status and queue listeners, then has the controller's thread download the
	 * device icon, builds the source list and finally registers with AirController. If goBookmark
	 * reports an error it returns before any of this, with the new context still assigned.
	 */
	private void load(){
		ALog.d("TwonkyAccess", "+DMR0: load");

		mRendererContext = MediaControl.createRendererContext();
		mRendererContext.goBookmark(mRenderer);
		// Twonky calls report failure through the global last result rather than a return value,
		// so the result is checked right after goBookmark.
		if (MediaControlResult.hasErrorResult()) {
			ALog.e("TwonkyAccess", "Not Monitoring DMR, goBookmark failed: "+ MediaControlResult.getLastResult());
			
			return;
		} 
		mName = mRendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
		mUUID = mRendererContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);
			
		// check if this DMR supports Philips 'pns' DLNA extensions
		mBaseURL = mRendererContext.extractMetadata(DeviceMetadata.BASE_URL, 0);
		// Only the presence of pns:X_presentationProperties matters: any non-null value marks the
		// renderer as supporting the pns extensions, and the value itself is never used.
		String pnsProperties = mRendererContext.extractMetadata("pns:X_presentationProperties", 0);
		if(pnsProperties != null) {
			mPhilipsDMR = true;

			mPresentationURL = mRendererContext.extractMetadata("PresentationURL", 0);
			if(mPresentationURL != null && ! mPresentationURL.equals("")) {
				// let's try to form the URL that we need to have to launch/control the remote UI
				try {
					URL presURL = new URL(mPresentationURL);
					mRemoteUIBaseURL = presURL.getProtocol() + "://" + presURL.getAuthority();
				} catch (MalformedURLException e) {
				}				
			}
		
		}
		
		// The install id, the capabilities URL and the device status URL each keep their earlier
		// value when the renderer does not report them.
		String pnsInstallID = mRendererContext.extractMetadata("pns:X_installID",0);
		if(pnsInstallID != null) {
			mInstallID = pnsInstallID;
		}
		ALog.d("TwonkyAccess", "DMR: " + mName + " has installID:" + mInstallID);
		

		String pnsCapabilitiesFileURL = mRendererContext.extractMetadata("pns:X_capabilitiesFileURL",0);
		if(pnsCapabilitiesFileURL != null) {
			mCapabilitiesFileURL = pnsCapabilitiesFileURL;
		}
	
		String pnsDeviceStatusURL = mRendererContext.extractMetadata("pns:X_deviceStatusURL",0);
		if(pnsDeviceStatusURL != null) {
			mDeviceStatusURL = pnsDeviceStatusURL;
		}

		// The icon list is reused across reloads; clearing it first stops a second load from
		// appending the same URLs again.
		int numIcons = mRendererContext.getIconCount();
		if(mIconURIs == null) {
			mIconURIs = new Vector<String>();
		} else {
			mIconURIs.clear();
		}
		
		for(int i = 0; i < numIcons; i++){
			IconInfo iconInfo = mRendererContext.getIconInfo(i);
			mIconURIs.add(iconInfo.url);
		}
		mIsMuted = mRendererContext.isMuted();
		mVolPercent = mRendererContext.getVolumePercent();
        // Starts as STOPPED; only PAUSED_PLAYBACK and PLAYING change it, and both also build
        // mCurrentTrack from the media the renderer currently has.
        mMediaState = MediaStatus.STOPPED;
        
        final RendererState state = mRendererContext.getState();
        if(state != null) {
            switch(state.status) {
            	case PAUSED_PLAYBACK:
            		mMediaState = MediaStatus.PAUSED;
            		setCurrentTrack();
            		break;
            	case PLAYING:
            		mMediaState = MediaStatus.PLAYING;
            		setCurrentTrack();
            		break;
                default:
                   break;
            }
        }

		ALog.d("TwonkyAccess", "+DMR1: " + mName + ", uuid:" + mUUID + ", volume:" + mVolPercent);

		// Listeners are added after the initial state snapshot, so events arriving from now on
		// update the values read above.
		listenForDLNAEvents();
        listenForQueueEvents(null);
        
        mIsOnline = mRendererContext.isRendererOnline(); 
        mPlayModes = mRendererContext.getPlayModes();
        
       	ALog.d("TwonkyAccess", "+DMR2: " + mName + ", uuid:" + mUUID);

        // download endpoint icon in Twonky thread.
        try{
			// The icon download goes to the controller's handler as DOWNLOAD_ICON with this object
			// as payload rather than running on this thread; a send failure is only logged.
			Message downloadIconMsg = new Message();
			downloadIconMsg.what = AirTwonkyController.NetworkEvent.DOWNLOAD_ICON.ordinal();
			downloadIconMsg.obj = this;
			AirTwonkyController.sendToHandler(downloadIconMsg);
		}catch(RemoteException e){
			ALog.e("TwonkyAccess", "AirTwonkyDMR::load() failed to send message: "+ e.getMessage());
		}
        
        // load web sources through capabilities callback
        setWebSources(mCapabilitiesFileURL);
        
       	ALog.d("TwonkyAccess", "+DMR3: " + mName + ", uuid:" + mUUID);

        // Registration with AirController comes last, so the controller only receives this DMR
        // once metadata, listeners and sources have been set up.
        AirController.instance().addDMR(this);
	}
	
	/**
	 * Asks the renderer context each time rather than returning the cached mIsOnline; false while
	 * there is no context.
	 */
	@Override
	public boolean isOnline(){
		if(mRendererContext == null)
			return false;
		return mRendererContext.isRendererOnline(); 
	}

	/**
	 * False when either bookmark is null, including when both are null.
	 */
	public boolean bookmarkEquals(Bookmark bookmark){
		return (bookmark == null || mRenderer == null) ? false : bookmark.equals(mRenderer);
	}

	/**
	 * Builds or refreshes mCurrentTrack from the media the renderer currently has, under the
	 * object lock. If the current track is already a playable object only its position and
	 * duration are updated; otherwise a new network object is created from title, artist, album,
	 * genre, art URL and duration. Nothing changes when title and artist are both missing.
	 */
	private void setCurrentTrack(){
		if(mRendererContext == null)
			return;
		synchronized(this){
	        Bookmark bookmark = mRendererContext.getBookmark();
			if (bookmark != null) {
		        String uri = mRendererContext.getBookmark().toString();
				String title = mRendererContext.extractMetadata(MediaObjectMetadata.TITLE, 0);
				String artist = mRendererContext.extractMetadata(MediaObjectMetadata.ARTIST, 0);
				String album = mRendererContext.extractMetadata(MediaObjectMetadata.ALBUM, 0);
				String genre = mRendererContext.extractMetadata(MediaObjectMetadata.GENRE, 0);
				String albumArtURL = mRendererContext.extractMetadata(MediaObjectMetadata.ALBUM_ART_URI, 0);
				
				if(title != null || artist != null){
					// A title equal to the device name together with a bookmark equal to the
					// device UUID means the metadata describes the renderer itself rather than a
					// track, so all four fields are replaced with Unknown.
					if(title != null && title.equals(getName()) && uri.equals(getUUID())){
						title = "Unknown";
						artist = "Unknown";
						album = "Unknown";
						genre = "Unknown";
					}
		
					String pos = mRendererContext.getState().position;
					String dur = mRendererContext.getState().duration;
					// toInt turns the h:mm:ss duration into milliseconds: 0:03:30 gives
					// (0×60+3)×60 = 180 s, plus 30 s, so 210000.
					long durationLong = toInt(dur); //milli
					
					if(mCurrentTrack != null && mCurrentTrack instanceof AirMediaPlayableObject)
						((AirMediaPlayableObject)mCurrentTrack).setTrackTiming(pos, dur);
					else {
						AirTwonkyMediaPlayableNetworkObject mediaObject = new AirTwonkyMediaPlayableNetworkObject(uri, title, artist, album, genre, albumArtURL, durationLong);
						mediaObject.setTrackTiming(pos, dur);
						mCurrentTrack = mediaObject;
					}
				}
			}
		}
	}
	
	/**
	 * Moves the queue cursor to the item's bookmark and copies title, artist, album and genre from
	 * that queue item onto the object; the duration comes from the renderer's current playback
	 * state, not from the queue item. Returns the same object, or null when there is no context,
	 * no identifier, or an identifier that is not a bookmark.
	 */
	private AirMediaPlayableObject setLocalMetadata(AirMediaPlayableObject mediaObject) {
		
		if(mRendererContext == null)
			return null;
			
		synchronized(this) {
			if (mediaObject.getIdentifier() != null) {
		        Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaObject.getIdentifier());
		        if (bookmark != null) {
			        // Moves the shared queue cursor; the extractQueueItemMetadata calls below read
			        // the item under it, and the cursor stays there afterwards.
			        mRendererContext.goQueueItemBookmark(bookmark);
			        String uri = mRendererContext.getBookmark().toString();
			        String title = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.TITLE, 0);
				    String artist = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.ARTIST, 0);
				    String album = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.ALBUM, 0);
				    String genre = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.GENRE, 0);
				    
				    if(title != null || artist != null){
				        if(title != null && title.equals(getName()) && uri.equals(getUUID())){
				            title = "Unknown";
				            artist = "Unknown";
				            album = "Unknown";
				            genre = "Unknown";
				        }
				    }
				    String dur = mRendererContext.getState().duration;
				    long durationLong = toInt(dur); //milli
				    
				    mediaObject.setTitle(title);
				    mediaObject.setArtist(artist);
				    mediaObject.setAlbum(album);
				    mediaObject.setGenre(genre);
				    mediaObject.setDuration(durationLong);
				    return mediaObject;
		        }
			}
		}
		return null;
	}
	
	/**
	 * Runs downloadIconSync on an AsyncTask so the network fetch stays off the calling thread; the
	 * retry timer also comes back through this method.
	 */
	@Override
	public void downloadIcon(){
		PerformAsynch task = new PerformAsynch(this); 
		task.execute(new String[] { DOWNLOAD_ICON });  
	}
	
	/**
	 * Prefers a PNG device thumbnail and falls back to any type, decodes it into mIconBitmap, and
	 * broadcasts DEVICE_ICON_UPDATED even when no thumbnail was found. On IOException it schedules
	 * another downloadIcon after mRetries seconds: with the counter at 0 the retries come after 1,
	 * 2, 3 and 4 s, and once it reaches 4 no more are scheduled.
	 */
	private void downloadIconSync(){
		
		if(mRendererContext == null)
			return;
			
		try{
			ThumbnailInfo thumbnail = mRendererContext.getBestThumbnailUri(ThumbnailType.DEVICE, "image/png", 0, false);
			if(thumbnail == null)
				thumbnail = mRendererContext.getBestThumbnailUri(ThumbnailType.DEVICE, null, 0, false);
			if(thumbnail != null &&  thumbnail.url != null){
		        mIconBitmap = BitmapFactory.decodeStream(new URL(thumbnail.url).openStream());
			}
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(),
					"DEVICE_ICON_UPDATED"), getUUID());
			
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			if(mRetries <= 3){
				// One-shot Timer per retry; the task cancels its own timer so the timer thread
				// ends after firing once.
				final Timer timer = new Timer();
				TimerTask task = new TimerTask(){
					@Override
					public void run(){
						timer.cancel();
						downloadIcon();
					}
				};
				mRetries++;
				timer.schedule(task, mRetries * 1000);
				ALog.e("Debug", "AirTwonkyDMR::downloadIcon:IOException, retry attempt " + mRetries);
			}
			ALog.e("Debug", "AirTwonkyDMR::downloadIcon:IOException, exhausted retries.");
		}catch(Exception e){
		}
	}
	
	/**
	 * Besides updating the base state, going offline broadcasts DMR_OFFLINE and closes the
	 * renderer context through cleanup, so later calls see a null context and take their
	 * early-return paths until load runs again.
	 */
	@Override
	public void setOnline(boolean online){
		super.setOnline(online);
		ALog.d("TwonkyAccess", "DMR: " + getName() + " setOnline:" + online);

		if (!online) {
		    ALog.d("TwonkyAccess", "DMR: " + getName() + " is going offline");
		    AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(),
					"DMR_OFFLINE"), getUUID());
		    cleanup();
		}
		else {
		    ALog.d("TwonkyAccess", "DMR: " + getName() + " is online");
		    AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
		    		"DMR_ONLINE"), getUUID());
		}
	}

	/**
	 * Removes the status listeners before closing so no callback runs against a closed context,
	 * and nulls the field last, which is what the null checks elsewhere test. Does nothing when
	 * the context is already null.
	 */
	private void cleanup() {
	    if (mRendererContext != null) {
		    ALog.d("TwonkyAccess", "DMR: " + getName() + " cleaning up...");
		    mRendererContext.removeAllRendererStatusListeners();
		    ALog.d("TwonkyAccess", "DMR: " + getName() + " removed status listeners...");
	       	mRendererContext.close();
		    ALog.d("TwonkyAccess", "DMR: " + getName() + " closed");
	        mRendererContext = null;
	    }
	}
	
	/**
	 * Shuts down in order: the broadcast thread, then the looper through a STOP_HANDLER message,
	 * then the renderer context, and finally waits briefly for the looper thread to end.
	 */
	@Override
	public void close(){
		ALog.d("TwonkyAccess", "close()::DMR: " + getName());
		
		// Clearing the flag first lets the broadcast thread leave its loop once the interrupt ends
		// its wait or sleep. The join waits at most 100 ms.
		mBroadcastThreadRunning = false;
		try{
			if(mBroadcastThread != null){
				mBroadcastThread.interrupt();
				mBroadcastThread.join(100);
			}
		} catch(InterruptedException e){
			ALog.d("Player", "DMRPlayerFragment::onPause(): Thread didn't terminate in time.");
		}
		
		// STOP_HANDLER goes to the back of the handler queue, so already queued messages run
		// before the looper quits, possibly after cleanup below has already nulled the context.
		try {
			Message stopMsg = new Message();
			stopMsg.what = AsyncTwonkyEvents.STOP_HANDLER.ordinal();
			if(mLooper != null && mLooper.isAlive()){
				mMessenger.send(stopMsg);
				ALog.d("TwonkyAccess", "close()::message sent DMR: " + getName());
			}
		} catch(RemoteException e){
			e.printStackTrace();
		}
		
		cleanup();
		ALog.d("TwonkyAccess", "close()::cleaned up DMR: " + getName());
		try{
			ALog.d("TwonkyAccess", "close()::waiting for thread DMR: " + getName());
			// Bounded join: if the looper thread is still busy after 250 ms, close returns anyway
			// and leaves it to finish on its own.
			mLooper.join(250);
			ALog.d("TwonkyAccess", "close()::thread terminated DMR: " + getName());
		} catch(InterruptedException e){
			e.printStackTrace();
			ALog.e("TwonkyAccess", "close()::exception:" + e.getMessage());
		}
	}
	
    /**
     * Registers one adapter for renderer transport events. Each callback refreshes cached state;
     * volume, mute and pause broadcast only when the cached value actually changes, while play and
     * stop broadcast on every event.
     */
    private void listenForDLNAEvents(){
    	if(mRendererContext == null)
    		return;
        mRendererContext.addRendererStatusListener(new RendererStatusAdapter() {
            @Override
            public void onRendererStopped(RendererContext rendererContext){
                // A renderer stop only triggers a queue-updated broadcast here; mMediaState is
                // left alone, the queue-stop callbacks in listenForQueueEvents set STOPPED.
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
        				"DMR_QUEUE_UPDATED"), getUUID());
                ALog.d("TwonkyAccess", " ::Stopped " + rendererName);
            }

            @Override
            public void onRendererPlaying(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
	            setCurrentTrack();
    	        mMediaState = MediaStatus.PLAYING;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
        				"DMR_MEDIA_PLAYING"), getUUID());
                ALog.d("TwonkyAccess", " ::Playing: " + rendererName);
            }

            @Override
            public void onRendererTransitioning(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                setCurrentTrack();
                mMediaState = MediaStatus.TRANSITIONING;
                ALog.d("TwonkyAccess", " ::Transitioning: " + rendererName);
            }

            @Override
            public void onRendererPausedPlayback(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                setCurrentTrack();
                // The pause broadcast fires only on a move from another state such as PLAYING or
                // TRANSITIONING; a pause seen while already PAUSED or STOPPED is silent and leaves
                // STOPPED unchanged.
                if(mMediaState != MediaStatus.PAUSED && mMediaState != MediaStatus.STOPPED){
                    mMediaState = MediaStatus.PAUSED;
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
            				"DMR_MEDIA_PAUSED"), getUUID());
                }
                ALog.d("TwonkyAccess", " ::Paused: " + rendererName);
            }

            @Override
            public void onRendererNoMediaPresent(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                ALog.d("TwonkyAccess", " ::No Media Present: " + rendererName);
            }

            @Override
            public void onRendererVolumeChanged(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                int volPercent = rendererContext.getVolumePercent();
                // -1 means the volume was never read: the first event just records the value
                // without broadcasting. With 40 cached, an event reporting 40 does nothing and one
                // reporting 45 stores 45 and broadcasts.
                if(mVolPercent == -1)
                    mVolPercent = volPercent;
                else if(mVolPercent != volPercent){
                    mVolPercent = volPercent;
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
            				"DMR_VOLUME_CHANGED"), getUUID());
                }
                ALog.d("TwonkyAccess", " ::Volume +/- " + rendererContext.getVolumePercent() + "%, " + rendererName);
            }

            @Override
            public void onRendererMuteChanged(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                boolean muted = rendererContext.isMuted();
                if(mIsMuted != muted){
                    mIsMuted = muted;
                    AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
            				"DMR_MUTE_CHANGED"),getUUID());
                }
                ALog.d("TwonkyAccess", " ::Mute: " + rendererContext.isMuted() + ", " + rendererName);
            }
        });
    }

	/**
	 * Local objects are checked by their identifier when that is a valid URL, otherwise by the
	 * metadata URL the object builds for this context; network objects are checked as Twonky
	 * bookmarks. Any other type, a null identifier or a missing context gives false.
	 */
	@Override
    public boolean canPlay(AirMediaPlayableObject mediaObject){
        boolean canPlay = false;
    	if(mRendererContext == null)
    		return false;
        if(!(mediaObject instanceof AirMediaPlayableObject))
            ALog.e("TwonkyAccess", "Can`t play - Not a playable object");
        else if(mediaObject instanceof AirTwonkyMediaPlayableLocalObject){
        	if(mediaObject.getIdentifier() != null){
        		canPlay = URLUtil.isValidUrl(mediaObject.getIdentifier()) ? mRendererContext.canPlay(mediaObject.getIdentifier()) :  
        			mRendererContext.canPlay(mediaObject.getMetadataURL(mRendererContext));
        	}
        }
        else if(mediaObject instanceof AirTwonkyMediaPlayableNetworkObject){
        	if(mediaObject.getIdentifier() != null){
	            Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaObject.getIdentifier());
	            if(bookmark != null && mRendererContext.canPlay(bookmark))
	                canPlay = true;
        	}
        }
        return canPlay;
    }
	
	/**
	 * Sets mCurrentTrack and bQueuePlaying at once so readers see the new track before the
	 * renderer acts, then posts PLAY_NOW at the front of the handler queue so it overtakes pending
	 * bulk adds. A message sent before the looper has created mHandler is dropped.
	 */
	@Override
    public void playNowAsync(AirMediaPlayableObject mediaObject){
        try{
        	bQueuePlaying = true;
        	mCurrentTrack = mediaObject;
    		ALog.d("TwonkyAccess", "playNowAsync::CurrentTrack: set to " + mediaObject.getTitle());
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.PLAY_NOW.ordinal();
            msg.obj = mediaObject;
            sendToHandlerPriority(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "playNowAsync failed to send message: " + e.getMessage());
        }
	}
	
	/**
	 * Starts the object immediately. If it is not yet in the queue it is inserted after the
	 * playing track and played; if it is, the renderer stops and jumps to its existing queue
	 * index. Shuffle is switched off around the play call and restored afterwards if it was on.
	 * Returns true only when a play call was made, false when nothing could be started.
	 */
	private boolean playNow(AirMediaPlayableObject mediaObject){
		
		// Captured before any mode change so that the original shuffle setting can be restored
		// after the play call.
		boolean shuffleState = isShuffleMode();
		
    	if(mRendererContext == null)
    		return false;
		
        if(!(mediaObject instanceof AirMediaPlayableObject)){
            ALog.e("TwonkyAccess", "Can`t play - Not a playable object");
            return false;
        }
        else{
            ALog.d("TwonkyAccess", "PlayNow::About to play: " + mediaObject.getTitle() + 
							", switching CurrentTrack:");
            synchronized(this){
            	mCurrentTrack = mediaObject;
        		ALog.d("TwonkyAccess", "playNow::CurrentTrack: set to " + mediaObject.getTitle());
        		
        		if(mediaObject instanceof AirTwonkyMediaPlayableLocalObject){
        			// Local objects are matched by their local identifier, network objects further
        			// down by their identifier.
        			if(!mQueue.isInQueue(((AirTwonkyMediaPlayableLocalObject)mediaObject).getLocalIdentifier())){
        				if(addToQueue(mediaObject, true)){
        					shuffleSync(false);
        	                // playFromPosition starts at offset 0; which item plays follows from
        	                // the renderer's queue cursor as addToQueue left it.
        	                mRendererContext.playFromPosition(0, mPlayModes);
        	                if(shuffleState) {
        	                	shuffleSync(true);
        	                }
        	                ALog.d("TwonkyAccess", "PlayNow:: " + mediaObject.getTitle() + 
                			", switched to CurrentTrack:");
        	                ALog.d("TwonkyAccess", "Playing local content: " + mediaObject.getTitle());
        	                return true;
        				}
        			} else {
        				int index = getLocalCurrentTrackIndex(((AirTwonkyMediaPlayableLocalObject)mediaObject).getLocalIdentifier());
        				if(index != -1){
        					ALog.d("TwonkyAccess", "playNow index: " + index + ", track:" + mediaObject.getTitle());
    	                    // Stop, select the index, then play: the play call starts whichever
    	                    // item goQueueItemIndex has selected.
    	                    mRendererContext.stop();
    	                    if(mRendererContext.goQueueItemIndex(index)) {
    	                    	shuffleSync(false);
    	    	                mRendererContext.playFromPosition(0, mPlayModes);
    	    	                if(shuffleState) {
    	    	                	shuffleSync(true);
    	    	                }
    	    	                ALog.d("TwonkyAccess", "playNow Playing local content: " + mediaObject.getTitle());
    	    	                return true;
    	                    } else {
    	                    	try{
    	                    		// checkResult throws when the last Twonky result is an error;
    	                    		// here that only becomes a log line, after which the method
    	                    		// falls through to the final return false.
    	                    		MediaControlException.checkResult("Failed to play queue item: "+ mediaObject.mIdentifier);
    	                    	} catch(MediaControlException e){
    	                    		ALog.e("TwonkyAccess", "Failed to play queue item: " + mediaObject.mIdentifier);
    	                    	}
    	                    }
        				}
        			}
        		}
        		
        		if(mediaObject instanceof AirTwonkyMediaPlayableNetworkObject){
        			Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaObject.getIdentifier());
        			if(bookmark != null){
        				if(mRendererContext.canPlay(bookmark)){
        					if(!mQueue.isInQueue(mediaObject.getIdentifier())){
        						if(addToQueue(mediaObject, true)){
        							shuffleSync(false);
        	        	            mRendererContext.playFromPosition(0, mPlayModes);
        	        	            if(shuffleState) {
        	        	            	shuffleSync(true);
        	        	            }
        	        	            ALog.d("TwonkyAccess", "Playing network content: " + mediaObject.getTitle());
        	        	            return true;
        						}
        					}
        					else {
        						int index = getCurrentTrackIndex(mediaObject.getIdentifier());
    		        			if(index != -1){
    	        					mRendererContext.stop();
    	        					if(mRendererContext.goQueueItemIndex(index)) {
    	        						shuffleSync(false);
    	        	                    mRendererContext.playFromPosition(0, mPlayModes);
    	        	                    if(shuffleState) {
    	        	                    	shuffleSync(true);
    	        	                    }
    	        	                    ALog.d("TwonkyAccess", "Playing network content: " + mediaObject.getTitle());
    	        	                    return true;
    	        					} else {
    	        						try{
    	        							MediaControlException.checkResult("Failed to play queue item: "+ mediaObject.mIdentifier);
    	        						} catch(MediaControlException e){
    	        							ALog.e("TwonkyAccess", "Failed to play queue item: " + mediaObject.mIdentifier);
    	        						}
    	        					}
    	        				}
        					}
        				}
        			}
        		}
            }
        }
        return false;
    }
	
	/**
	 * Linear search of the mirror by identifier. The position found is used directly as a renderer
	 * queue index, so it is only right while both queues hold the same order; -1 when absent.
	 */
	private int getCurrentTrackIndex(String id){
		int index = 0;
		Collection<AirMediaPlayableObject> items = mQueue.getSharelist();
		for(Iterator<AirMediaPlayableObject> it = items.iterator(); it.hasNext();){
			AirMediaPlayableObject object = it.next();
			if(object.getIdentifier().equals(id)){
				return index;
			}
			index++;
		}
		return -1;
	} 
	
	/**
	 * Like getCurrentTrackIndex but matches local objects by local identifier; nulls and network
	 * items are skipped yet still advance the index. For [network, local A, local B] and B's id
	 * the result is 2.
	 */
	private int getLocalCurrentTrackIndex(String id){
		int index = 0;
		Collection<AirMediaPlayableObject> items = mQueue.getSharelist();
		for(Iterator<AirMediaPlayableObject> it = items.iterator(); it.hasNext();){
			AirMediaPlayableObject object = it.next();
			if(object != null && object instanceof AirTwonkyMediaPlayableLocalObject && ((AirTwonkyMediaPlayableLocalObject)object).getLocalIdentifier().equals(id)){
				return index;
			}
			index++;
		}
		return -1;
	} 
	
	@Override
    public boolean isAddingToQueue(){
        return bAddingToQueue;
    }
	
    /**
     * Posted at the back of the handler queue; the handler raises bAddingToQueue before starting
     * the add.
     */
    @Override
    public void addContainerToQueueAsync(AirMediaContainerObject mediaContainer){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.ADD_CONTAINER_TO_QUEUE.ordinal();
            msg.obj = mediaContainer;
            sendToHandler(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "addContainerToQueueAsync failed to send message: " + e.getMessage());
        }
    }

    /**
     * Moves the cursor past the end with Integer.MAX_VALUE so the container is appended, then
     * issues the async add. The outcome arrives in onAsyncResult and each added item through
     * onQueueItemAdded, which builds the mirror entries. Always returns false; completion is
     * reported through those callbacks.
     */
    private boolean addContainerToQueue(AirMediaContainerObject mediaContainer){
    	if(mRendererContext == null || mediaContainer == null)
    		return false;
       synchronized(this){
        	mRendererContext.goQueueItemIndex(Integer.MAX_VALUE);
            Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaContainer.getIdentifier());
            if (bookmark != null) {
            	mRendererContext.addToQueueAsync(bookmark, this, DMR_ACTION_TIMEOUT);
            	ALog.d("TwonkyAccess", "addContainerToQueue issued");
            } 
        }
        return false;
    }
    
    /**
     * Appends through the handler with addAfterPlayingTrack false; on success non-network items
     * get an immediate DMR_QUEUE_UPDATED, on failure mAsyncError is set and DMR_QUEUE_ERROR is
     * broadcast.
     */
    @Override
    public void addToQueueAsync(AirMediaPlayableObject item){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.ADD_TO_QUEUE.ordinal();
            msg.obj = item;
            sendToHandler(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "addToQueueAsync failed to send message: " + e.getMessage());
        }
    }

    /**
     * Posted at the back of the handler queue so the whole scan and add runs on the looper thread.
     */
    @Override
    public void addAllLocalTracksToQueueAsync(LocalMediaStoreQuery query){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.ADD_ALL_LOCAL_TO_QUEUE.ordinal();
            msg.obj = query;
            sendToHandler(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "addAllLocalTracksToQueueAsync failed to send message: " + e.getMessage());
        }
    }

    /**
     * Runs on the looper thread. Walks every track the query matches: when the queue is empty the
     * first one is started with playNow and the rest are appended. Queue updates are broadcast for
     * each of the first 20 tracks, then at indexes 50, 100 and so on, and once more at the end.
     * Any exception ends the loop silently, and the store is closed either way.
     */
    private void addAllLocalTracksToQueue(LocalMediaStoreQuery query){
    	if(query == null)
    		return;
    	
    	bAddingToQueue = true;
    	// Looks this DMR up again through AirController by UUID; that instance receives the
    	// playNow and addToQueue calls below.
    	AirTwonkyDMR dmr = (AirTwonkyDMR)AirController.instance().getDMR(this.getUUID());
    	
    	LocalMediaStore mediaStore = new LocalMediaStore(dmr, query);
    	
    	try {
    		int numTracks = mediaStore.getNumLocalTracks();
    		for(int i=0; i < numTracks; i++) {
    			AirMediaPlayableObject track = mediaStore.createLocalMediaObject(i);
    			if(track != null) {
    				// Only index 0 can start playback: a query of three tracks into an empty queue
    				// plays track 0 now and appends tracks 1 and 2.
    				if(i == 0 && dmr.getQueueSize()  == 0) {
    					dmr.playNow(track);
    					ALog.d("BrowseLocal", "Added track & play on current dmr - " + track.getTitle());
    				} else {
    					dmr.addToQueue(track, false);
    					ALog.d("BrowseLocal", "Added track to current dmr - " + track.getTitle());
    				}
        	    	
                    // send queue updated broadcast for first 20 items and then only every 50 items
                    if(i < 20){
                    	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
        						"DMR_QUEUE_UPDATED"),getUUID());
                    }
                    else if(i % 50 == 0){
                    	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
        						"DMR_QUEUE_UPDATED"), getUUID());
                    }
    			}	
    		}
    	}catch(Exception e){
    		
    	}
    	finally {
    		if(mediaStore != null){
    			mediaStore.close();
    		}
    	}
    	bAddingToQueue = false;
    	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
				"DMR_QUEUE_UPDATED"), getUUID());
    	ALog.d("TwonkyAccess", "addAllLocalTracksToQueue finished");
    }
    
    /**
     * Posted at the back of the handler queue; the file array is handed over as is.
     */
    @Override
    public void addAllByFolderTracksToQueueAsync(File[] files){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.ADD_ALL_BYFOLDER_TO_QUEUE.ordinal();
            msg.obj = files;
            sendToHandler(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "addAllByFolderToQueueAsync failed to send message: " + e.getMessage());
        }
    }
	
    /**
     * Same flow as addAllLocalTracksToQueue for a file array. Entries that are not regular files
     * are skipped but still advance i, so when files[0] is a directory no track is started with
     * playNow and every file is appended. Exceptions are logged and end the loop.
     */
    private void addAllByFolderTracksToQueue(File[] files){
    	if(files == null)
    		return;
    	
    	bAddingToQueue = true;
    	AirTwonkyDMR dmr = (AirTwonkyDMR)AirController.instance().getDMR(this.getUUID());
    	
    	try {
    		for(int i=0; i < files.length; i++) {
    			File file = files[i];
    			if(file.isFile()){
    				AirMediaPlayableObject track = createLocalMediaObject(file);
	    			if(track != null) {
	    				if(i == 0 && dmr.getQueueSize()  == 0) {
	    					dmr.playNow(track);
	    					ALog.d("BrowseLocal", "Added track & play on current dmr - " + track.getTitle());
	    				} else {
	    					dmr.addToQueue(track, false);
	    					ALog.d("BrowseLocal", "Added track to current dmr - " + track.getTitle());
	    				}
	    	    	
	                    // send queue updated broadcast for first 20 items and then only every 50 items
	                    if(i < 20){
	                    	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	        						"DMR_QUEUE_UPDATED"),getUUID());
	                    }
	                    else if(i % 50 == 0){
	                    	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	        						"DMR_QUEUE_UPDATED"), getUUID());
	                    }
	    			}
    			}
    		}
    	}catch(Exception e){
    		ALog.e("Queue", "addAllByFolderTracksToQueue failed: "+ e.getLocalizedMessage());
    	}
    	bAddingToQueue = false;
    	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
				"DMR_QUEUE_UPDATED"), getUUID());
    	ALog.d("TwonkyAccess", "addAllByFolderTracksToQueue finished");
    }
	
    /**
     * Reads tags with MediaMetadataRetriever. If any step throws, such as an unreadable file or a
     * missing duration that makes parseLong fail, the object is still built from the path alone
     * with null tags and duration 0, so the caller normally gets an object either way.
     */
    @Override
    public AirMediaPlayableObject createLocalMediaObject(File track) {
		
		AirMediaPlayableObject object = null;
		try {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(track.getAbsolutePath());
			String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			mediaMetadataRetriever.release();
			long duration = Long.parseLong(durationString);
			
			ALog.d("BrowseLocal", "local Media: " + track.getPath() + ", title: " + title + ", artist: " + artist);
	   		object = createPlayableObjectFromLocalFile(track.getPath(), title, artist, album, genre, null, duration);
		} catch(Exception e) {
			if(e != null)
				ALog.e("BrowseLocal", "Failed to create localMedia: " + (e == null ? "" : e.getLocalizedMessage()));
			object = createPlayableObjectFromLocalFile(track.getPath(), null, null, null, null, null, 0);
		}
		
		return object;
	}

    /**
     * Only for local objects: adds the item to the renderer with its metadata string and
     * identifier, and only if the renderer accepts it inserts it into the mirror at the given
     * index and copies the queue metadata back through setLocalMetadata. Errors on the mirror side
     * are logged but still return true, since the renderer already holds the item.
     */
    private boolean addLocalMediaObjectToQueue(int index, AirMediaPlayableObject item){
    	if(mRendererContext == null || item == null)
    		return false;
    	synchronized(this){
	        if((item instanceof AirTwonkyMediaPlayableLocalObject)){    
	        	if(mRendererContext.addToQueue(item.getMetadataString(mRendererContext), item.getIdentifier())){
		            try {
		        		mQueue.addMediaObject(index, item);
		        		setLocalMetadata(item);
		            } catch(Exception e) {
		            	ALog.e("TwonkyAccess", "addLocalMediaObjectToQueue error:" + e.getMessage());
		            }
		            return true;
	        	} 
	        }
    	} 
    	return false;
    }
    
    
    /**
     * Picks the insertion point, moves the renderer cursor, then adds. With addAfterPlayingTrack
     * and state PLAYING or PAUSED the slot follows the play index: play index 3 in a 10-item queue
     * gives 4, and a play index of 10 with 10 items gives 10. Otherwise it appends, using the
     * mirror size as slot and Integer.MAX_VALUE as cursor. Network items are added by bookmark if
     * the renderer can play them; everything else takes the local path with the computed slot.
     */
    private boolean addToQueue(AirMediaPlayableObject mediaObject, boolean addAfterPlayingTrack){
    	boolean result = false;
    	int indexToAddTrack = 0;
    	try {
	        if(mRendererContext == null || mediaObject == null) {
	        	return result;
	        }
	        if(!(mediaObject instanceof AirMediaPlayableObject)){
	            ALog.e("TwonkyAccess", "Can`t add to Queue - Not a playable object");
	            return result;
	        }
	        else{
	        	synchronized(this){
	        		// insert after the playing track, otherwise append at the end of the queue
	        		if(addAfterPlayingTrack && (getState() == MediaStatus.PLAYING || getState() == MediaStatus.PAUSED)) { 
	        			try {
							mRendererContext.goQueueItemIndex(mRendererContext.getPlayIndex());
						} catch(Exception e) {	
							ALog.e("TwonkyAccess", "addToQueue error: " + e.getMessage());
						}
						if(mRendererContext.getPlayIndex() >= mRendererContext.getQueueItemCount()) {
							indexToAddTrack = mRendererContext.getPlayIndex();
						} else {
							indexToAddTrack = mRendererContext.getPlayIndex()+1;
						}
	        		} else {
	        			indexToAddTrack = mQueue.getCount();
	        			mRendererContext.goQueueItemIndex(Integer.MAX_VALUE);
	        		}
	        		// Network items are not put in the mirror here; the onQueueItemAdded callback
	        		// builds their mirror entry on the looper thread.
	        		if(mediaObject instanceof AirTwonkyMediaPlayableNetworkObject){
	        			Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaObject.getIdentifier()); 
	        			if(bookmark != null){
	        				if(mRendererContext.canPlay(bookmark)){
	        					if(mRendererContext.addToQueue(bookmark)){
	        						result = true;
	        						ALog.d("TwonkyAccess", "Added " + mediaObject.getTitle() + " to queue");
	        					} 
	        				}
	        				else
	        					ALog.e("TwonkyAccess", "Failed to add item to queue because it cannot be played on this DMR: "+ mediaObject.getTitle());
	        			}
	        		}
			        else if((mediaObject instanceof AirTwonkyMediaPlayableLocalObject) || (mediaObject instanceof AirMediaPlayableObject)){
			        	result = addLocalMediaObjectToQueue(indexToAddTrack, mediaObject);
			        }
	        	}
	        }
		} catch(Exception e) {	
			ALog.e("TwonkyAccess", "addToQueue error: " + e.getMessage());
		}
        return result;
    }

    /**
     * Posted at the front of the handler queue; arg1 carries the queue index and obj the item.
     */
    @Override
    public void removeFromQueueAsync(AirMediaPlayableObject mediaObject, int index){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.REMOVE_FROM_QUEUE.ordinal();
            msg.arg1 = index;
            msg.obj = mediaObject;
            sendToHandlerPriority(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "removeFromQueueAsync failed to send message: " + e.getMessage());
        }
    }

    /** Removes the item from the Twonky queue and the local queue. If the playing track is
     * removed, playback continues with the next track (or restarts in repeat-all mode).
     * @param mediaObject the queue object
     * @param indexInQueue the index of the item in the queue
     */
    private boolean removeFromQueue(AirMediaPlayableObject  mediaObject, int indexInQueue){
    	// Fails early without a context, without a renderer state, or with a null item.
    	if(mRendererContext == null)
    		return false;
    	RendererState state = mRendererContext.getState();
        if(state == null){
            return false;
        }
        if(mediaObject == null)
            return false;
        else{
        	ALog.d("TwonkyAccess", "removeFromQueue::track:" + mediaObject.getTitle() + 
        			", index:" + indexInQueue + 
        			", queueSize:" + mRendererContext.getQueueItemCount());
            synchronized(this){
	            int result = 0;
                // Play index and count are read before the removal, so the decisions below
                // describe the queue as it was.
                int playingIndex = mRendererContext.getPlayIndex();
                int qCount = mRendererContext.getQueueItemCount();
                boolean shouldStop = false;
                boolean lastTrack = false;
                
                RendererStatus status = state.status;
                // Playback can only be affected while playing or paused. shouldStop means the
                // removed item is the playing one, lastTrack that it sat at the end. With 5 items
                // and index 2 playing, removing 2 stops and restarts at the renderer's current
                // queue index; removing index 4 while it plays stops, and playback resumes at 0
                // only in repeat-all mode.
                if(status == RendererStatus.PAUSED_PLAYBACK || status == RendererStatus.PLAYING){
                    if(indexInQueue == playingIndex && playingIndex == qCount-1 && !isRepeatAllMode())
                        shouldStop = true;
                    if(indexInQueue == playingIndex)
                        shouldStop = true;
                    if(indexInQueue == qCount-1)
                    	lastTrack = true;
                }
                
                ALog.d("TwonkyAccess", "removeFromQueue::playingIndex:" + playingIndex + 
                		", lastTrack:" + lastTrack + 
                		", shouldStop:" + shouldStop);
                
                if(mediaObject instanceof AirTwonkyMediaPlayableLocalObject){
	                  if(mQueue.isInQueue(((AirTwonkyMediaPlayableLocalObject)mediaObject).getLocalIdentifier())){
		            	  ALog.d("TwonkyAccess", "removeFromQueue::isInQueue:true" + ", indexInQueue:" + indexInQueue);
	                  	  // Local items are found by index here; other items in the else branch
	                  	  // are found by bookmark.
	                  	  mRendererContext.goQueueItemIndex(indexInQueue);
		                  try{
		                	  MediaControlException.checkResult("Error navigating to queue item: "+ mediaObject.mIdentifier);
		                  } catch(MediaControlException e){
		                	  ALog.e("TwonkyAccess", "Error navigating to queue item: " + mediaObject.mIdentifier);
		                	  return false;
		                  }
		                  
		                  // The mirror is only changed after the renderer confirms the removal,
		                  // which keeps both queues in the same order.
		                  result = mRendererContext.removeFromQueue() ? 0 : -1;
		                  if(result == 0){
			            	  ALog.d("TwonkyAccess", "removeFromQueue::removeFromQueue:true");
			            	  mQueue.removeMediaObject(mediaObject, indexInQueue);
			            	  // For local items an emptied queue also enters the stop-and-restart
			            	  // branch, not only the removal of the playing track.
			            	  if(shouldStop || mRendererContext.getQueueItemCount() == 0){
			            		  int currentQIndex = mRendererContext.getQueueItemIndex();
			            		  mRendererContext.stop();
			            		  if(lastTrack){
		                			  if(isRepeatAllMode()){
		                				  playQueue(0);
		                			  }
		                		  }
		                		  else
		                			  playQueue(currentQIndex);
			            	  }
			            	  ALog.d("TwonkyAccess", "Removed item from queue.");
	                		  return true;
	         	          }
	                 }
                } else{
    	            // Non-local items need a bookmark identifier; without one the method returns
    	            // false.
    	            Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaObject.getIdentifier());
                    if(bookmark != null){
                        mRendererContext.goQueueItemBookmark(bookmark);
                        try{
                            MediaControlException.checkResult("Error navigating to queue item: " + mediaObject.mIdentifier);
                        } catch(MediaControlException e){
                        	ALog.e("TwonkyAccess", "Error navigating to queue item: " + mediaObject.mIdentifier+ ", error:" + e.getResult().toString());
                            return false;
                        }
                        if(mRendererContext.removeFromQueue()){
                        	mQueue.removeMediaObject(mediaObject, indexInQueue);
                            if(shouldStop){
		            			int currentQIndex = mRendererContext.getQueueItemIndex();
		            			mRendererContext.stop();
		            			if(lastTrack){
		                			if(isRepeatAllMode()){
		                				playQueue(0);
		                			}
		                		}
		                		else
		                			playQueue(currentQIndex);
            		  		}
                            ALog.d("TwonkyAccess", "Removed item from queue.");
                            return true;
                        }
                    }
            	}
            }
        }
        return false;
    }

    
	/**
	 * Runs on the caller's thread, not the handler. The renderer queue is cleared first and the
	 * mirror only if that succeeds, followed by an async stop.
	 */
	@Override
    public void clearQueue(){
        if(mRendererContext != null){
        	ALog.d("TwonkyAccess", "Clear queue of DMR:" + mName);
            if(mRendererContext.clearQueue()) {
            	mQueue.clear();
            	ALog.d("TwonkyAccess", "Cleared queue of DMR:" + mName);
            	stopAsync();
            }
        }
    }

	/**
	 * Sends the same PLAY_QUEUE message as playQueueAsync but at the front of the handler queue,
	 * ahead of pending adds.
	 */
	@Override
    public void playQueueNowAsync(){
        try{
        	bQueuePlaying = true;
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.PLAY_QUEUE.ordinal();
            sendToHandlerPriority(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "playQueueAsync() failed to send message: " + e.getMessage());
        }
    }

	/**
	 * Appended behind pending messages, so queued adds are done before the queue starts playing.
	 */
	@Override
    public void playQueueAsync(){
        try{
        	bQueuePlaying = true;
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.PLAY_QUEUE.ordinal();
            sendToHandler(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "playQueueAsync() failed to send message: " + e.getMessage());
        }
    }

    /**
     * Selects the renderer's play index, or 0 when the renderer queue is empty, sets mCurrentTrack
     * to the mirror item at that index and starts async playback reported to onAsyncResult. With
     * an empty mirror elementAt throws, and the handler's catch logs it before any play call.
     */
    private void playQueue(){
    	if(mRendererContext == null)
    		return;
        synchronized(this) {
        	int count = mRendererContext.getQueueItemCount();
        	int playIndex = 0;
        	if(count > 0){
        		playIndex = mRendererContext.getPlayIndex();
        		mRendererContext.goQueueItemIndex(playIndex);
        		ALog.d("TwonkyAccess", "playQueue()::playIndex:" + mRendererContext.getPlayIndex());
        	}
        	
        	AirMediaPlayableObject mediaObject =  null;
        	mediaObject = mQueue.mList.elementAt(playIndex);
        	mCurrentTrack = mediaObject;
    		ALog.d("TwonkyAccess", "playQueue::CurrentTrack: set to " + mediaObject.getTitle());
        	
            mRendererContext.playFromPositionAsync(0, mPlayModes, this, DMR_ACTION_TIMEOUT);
            ALog.d("TwonkyAccess", "playQueue() async operation issued");
        }
    }

    /**
     * Synchronous play at a given index: stop, select, update mCurrentTrack, play. Errors while
     * selecting, such as an index beyond the mirror, are swallowed, and playFromPosition still
     * runs with whatever item the cursor holds.
     */
    private void playQueue(int index){
    	if(mRendererContext == null)
    		return;
        ALog.d("TwonkyAccess", "playQueue(" + index + ")");
        synchronized(this) {
        	try {
        		mRendererContext.stop();
        		mRendererContext.goQueueItemIndex(index);
	        	AirMediaPlayableObject mediaObject =  null;
	        	mediaObject = mQueue.mList.elementAt(index);
	        	mCurrentTrack = mediaObject;
	    		ALog.d("TwonkyAccess", "playQueue::CurrentTrack: set to " + mediaObject.getTitle());
        	} catch(Exception e) {}
            mRendererContext.playFromPosition(0, mPlayModes);
            ALog.d("TwonkyAccess", "playQueue(" + index + ") async operation issued");
        }
    }

    /**
     * Used by PLAY_QUEUE_WITH_MEDIAOBJECT. Needs a bookmark identifier; it positions on the
     * bookmark when the queue is not empty, appends the object, then starts async playback.
     * Returns true once the add succeeded, before the renderer has confirmed playback.
     */
    private boolean playQueue(AirMediaPlayableObject mediaObject){
    	boolean success = false;
        if(mRendererContext == null || mediaObject == null)
            return success;
        synchronized(this){
        	mCurrentTrack = mediaObject;
    		ALog.d("TwonkyAccess", "playQueue(mediaObject)::CurrentTrack: set to " + mediaObject.getTitle());
            Bookmark bookmark = Bookmark.toBookmarkOrNull(mediaObject.mIdentifier);
            if(bookmark != null){
            	int count = mRendererContext.getQueueItemCount();
            	if(count > 0){
            		mRendererContext.goQueueItemBookmark(bookmark);
            	}
            	if(addToQueue(mediaObject, false)){
	                mRendererContext.playFromPositionAsync(0, mPlayModes, this, DMR_ACTION_TIMEOUT);
	                ALog.d("TwonkyAccess", "Playing queue item: " + mediaObject.mIdentifier);
	                success = true;
            	}
            }
        }
        return success;
    }

    /**
     * Posted at the front of the handler queue so a skip overtakes pending adds.
     */
    @Override
    public void skipPreviousAsync(){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.SKIP_PREV.ordinal();
            sendToHandlerPriority(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "skipPreviousAsync() failed to send message: " + e.getMessage());
        }
    }

	/**
	 * A paused renderer is stopped first and treated as STOPPED, so after the skip the new index
	 * is played explicitly with playQueue; while playing, the renderer's own skip moves playback.
	 * A negative index from skipPrevious plays nothing. Returns true whenever a renderer state was
	 * available, whatever the skip did.
	 */
	@Override
    public boolean skipPrevious(){
	    RendererStatus status;
    	if(mRendererContext == null)
    		return false;
		RendererState state = mRendererContext.getState();
        if(state == null){
            return false;
        }
        else{
            synchronized(this){
            	status = state.status;
                if(status == RendererStatus.PAUSED_PLAYBACK){
                    mRendererContext.stop();
                    status = RendererStatus.STOPPED;
                }
                int index = mRendererContext.skipPrevious();
            
                ALog.d("TwonkyAccess", "Skipped to previous item in queue");
                if(status == RendererStatus.STOPPED && index >= 0)
                	playQueue(index);
            }
            return true;
        }
    }

	/**
	 * Posted at the front of the handler queue, like skipPreviousAsync.
	 */
	@Override
    public void skipNextAsync(){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.SKIP_NEXT.ordinal();
            sendToHandlerPriority(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "skipNextAsync() failed to send message: " + e.getMessage());
        }
    }

    /**
     * Same steps as skipPrevious in the forward direction: a paused renderer is stopped and the
     * new index played with playQueue.
     */
    @Override
    public boolean skipNext(){
        RendererStatus status;
    	if(mRendererContext == null)
    		return false;
        RendererState state = mRendererContext.getState();
        if(state == null){
            return false;
        }
        else{
            synchronized(this){
            	status = state.status;
                if(status == RendererStatus.PAUSED_PLAYBACK){
                    mRendererContext.stop();
                    status = RendererStatus.STOPPED;
                }
                int index = mRendererContext.skipNext();
                ALog.d("TwonkyAccess", "Skipped to next item in queue");
                if(status == RendererStatus.STOPPED && index >= 0)
                	playQueue(index);
            }
            return true;
        }
    }

	/**
	 * Rereads the renderer's modes, adds RANDOM or replaces it with NORMAL, and sends the set
	 * asynchronously. mPlayModes and mShuffleMode change at once, before the renderer confirms,
	 * and a failure only shows up through onAsyncResult.
	 */
	@Override
	public void shuffleAsync(boolean shuffleMode) {
		if(mRendererContext == null)
    		return;
        synchronized(this) {
            mPlayModes = mRendererContext.getPlayModes();
           	if(shuffleMode) {
           		mPlayModes.add(PlayMode.RANDOM);
           		mRendererContext.setPlayModesAsync(mPlayModes, this, DMR_ACTION_TIMEOUT);
           		ALog.d("TwonkyAccess", "Queue set to shuffle mode");
            } else {
           		mPlayModes.remove(PlayMode.RANDOM);
           		mPlayModes.add(PlayMode.NORMAL);
           		mRendererContext.setPlayModesAsync(mPlayModes, this, DMR_ACTION_TIMEOUT);
           		ALog.d("TwonkyAccess", "Queue shuffle mode off");
           	}
           	mShuffleMode = shuffleMode;
        }
	}
	
	/**
	 * Blocking version used by playNow around playFromPosition, so the new mode is in effect
	 * before the play call is made.
	 */
	private void shuffleSync(boolean shuffleMode) {
		if(mRendererContext == null)
    		return;
       synchronized(this) {
       		mPlayModes = mRendererContext.getPlayModes();
           	if(shuffleMode) {
           		mPlayModes.add(PlayMode.RANDOM);
           		mRendererContext.setPlayModes(mPlayModes);
           		ALog.d("TwonkyAccess", "Queue set to shuffle mode");
            } else {
           		mPlayModes.remove(PlayMode.RANDOM);
           		mPlayModes.add(PlayMode.NORMAL);
           		mRendererContext.setPlayModes(mPlayModes);
           		ALog.d("TwonkyAccess", "Queue shuffle mode off");
           	}
           	mShuffleMode = shuffleMode;
       	}
	}
	
	/**
	 * Adds or removes REPEAT_ALL the same way shuffleAsync does; switching it off does not add
	 * NORMAL.
	 */
	@Override
	public void repeatAllAsync(boolean repeatMode) {
		if(mRendererContext == null)
    		return;
        synchronized(this) {
            mPlayModes = mRendererContext.getPlayModes();
           	if(repeatMode) {
           		mPlayModes.add(PlayMode.REPEAT_ALL);
           		mRendererContext.setPlayModesAsync(mPlayModes, this, DMR_ACTION_TIMEOUT);
           		ALog.d("TwonkyAccess", "Queue set to repeat all mode");
            } else {
           		mPlayModes.remove(PlayMode.REPEAT_ALL);
           		mRendererContext.setPlayModesAsync(mPlayModes, this, DMR_ACTION_TIMEOUT);
           		ALog.d("TwonkyAccess", "Queue repeat mode off");
           	}
           	mRepeatMode = repeatMode;
        }
	}
	
	/**
	 * Reads the cached set, not the renderer, so it reflects the last load or mode change made
	 * here.
	 */
	@Override
	public boolean isShuffleMode() {
		return (mPlayModes.contains(PlayMode.RANDOM));
	}
	
	@Override
	public boolean isRepeatAllMode() {
	    return (mPlayModes.contains(PlayMode.REPEAT_ALL));
	}
	
	@Override
	public int getQueueSize() {
		return mQueue != null ? mQueue.getCount() : 0;
	}
	
	/**
	 * Returns a shallow clone of the mirror so callers can iterate while the handler thread
	 * changes the queue; the items themselves are shared, not copied. Null when there is no
	 * mirror.
	 */
	@Override
	public Vector<AirMediaPlayableObject> getQueueAsList() {
		return mQueue != null ? (Vector<AirMediaPlayableObject>)mQueue.mList.clone() : null;
	}
	
	@Override
	public boolean isInQueue(String identifier) {
		return mQueue != null ? mQueue.isInQueue(identifier) : false;
	}

	/**
	 * True with no context, with 0 or 1 items, or when the play index is the last one: with 5
	 * items play index 3 gives 4 < 5, so false, and play index 4 gives true.
	 */
	@Override
    public boolean isLastTrackOnQueue(){
    	if(mRendererContext == null)
    		return true;
        int count = 0;
        count = mRendererContext.getQueueItemCount();
        if(count > 1 && mRendererContext.getPlayIndex()+1 < count)
            return false;
        return true;
    }

	/**
	 * Any play index of 0 or below counts as the first track; true as well without a context.
	 */
	@Override
    public boolean isFirstTrackOnQueue(){
    	if(mRendererContext == null)
    		return true;
        return mRendererContext.getPlayIndex() <= 0;
    }

	@Override
    public void pause(){
        if(mRendererContext != null){
            mRendererContext.pause();
            ALog.d("TwonkyAccess", "Pause");
        }
    }

    /**
     * Synchronous stop on the caller's thread; bQueuePlaying is cleared before the renderer call.
     */
    @Override
    public void stop(){
        if(mRendererContext != null){
            bQueuePlaying = false;
            mRendererContext.stop();
            ALog.d("TwonkyAccess", "Stop");
        }
    }
    
    /**
     * The result goes to onAsyncResult, where a failure becomes DMR_PLAYBACK_ERROR.
     */
    @Override
    public void stopAsync(){
        if(mRendererContext != null){
            bQueuePlaying = false;
            mRendererContext.stopAsync(this, DMR_ACTION_TIMEOUT);
            ALog.d("TwonkyAccess", "Stop");
        }
    }

    /**
     * Posts STOP_PLAYBACK_VIA_HANDLER at the front of the handler queue, so the stop runs on the
     * looper thread ahead of queued work.
     */
    @Override
    public void stopViaHandler(){
        try{
            Message msg = new Message();
            msg.what = AsyncTwonkyEvents.STOP_PLAYBACK_VIA_HANDLER.ordinal();
            sendToHandlerPriority(msg);
        } catch(RemoteException e){
            ALog.e("TwonkyAccess", "stopAsyncHandler() failed to send message: " + e.getMessage());
        }
    }
    
    @Override
    public void resume(){
        if(mRendererContext != null){
            mRendererContext.resume();
            ALog.d("TwonkyAccess", "Resume");
        }
    }

	/**
	 * Reads the live value from the renderer; falls back to the base class value without a
	 * context.
	 */
	@Override
    public int getVolume(){
    	if(mRendererContext != null) {
    		int volume = mRendererContext.getVolumePercent();
    		ALog.d("TwonkyAccess", "getVolume() for " + mName + ", volume:" + volume);
    		return volume;
    	}
    	else
    		return super.getVolume();
    }

	@Override
    public void setVolume(int volume){
        if(mRendererContext != null){
            mRendererContext.setVolumePercent(volume);
            ALog.d("TwonkyAccess", "setVolumePercent::Volume set " + volume);
        }

    }

	@Override
    public void setMute(boolean isMuted){
        if(mRendererContext != null){
            mRendererContext.setMuted(isMuted);
            ALog.d("TwonkyAccess", "Mute set " + isMuted);
        }
    }

    /**
     * Maps the live renderer status onto MediaStatus and caches it in mMediaState. Other statuses,
     * such as transitioning, keep the previous cached value, which is also returned when there is
     * no context or no state.
     */
    @Override
	public MediaStatus getState() {
		if(mRendererContext == null){
			return mMediaState;
		}
		RendererState state = mRendererContext.getState();
        if(state == null)
            return mMediaState;
        else{
            switch(state.status){
                case PAUSED_PLAYBACK:
                	mMediaState = MediaStatus.PAUSED;
                    break;
                case PLAYING:
                	mMediaState = MediaStatus.PLAYING;
                    break;
                case STOPPED:
                	mMediaState = MediaStatus.STOPPED;
                    break;
                default:
                    break;
            }
            return mMediaState;
        }
    }

    /**
     * Registers a queue listener. Additions are not handled inline: each becomes a
     * CREATE_MEDIA_OBJECT_FROM_Q_INDEX message, so mirror entries are built on the looper thread
     * in the order the renderer reports them.
     */
    public void listenForQueueEvents(Bookmark bookmark){
    	if(mRendererContext == null)
    		return;
        mRendererContext.addQueueStatusListener(new QueueStatusListener() {
            @Override
            public void onQueueCleared(RendererContext rendererContext){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                ALog.d("TwonkyAccess", "monitorQueue::Queue cleared on " + rendererName);
            }

            @Override
            public void onQueueItemAdded(RendererContext rendererContext, int index, int numAfter){
                ALog.d("TwonkyAccess", "monitorQueue::Queue added item:" + index + ", numAfter" + numAfter);
                try{
                    Message msg = new Message();
                    msg.what = AsyncTwonkyEvents.CREATE_MEDIA_OBJECT_FROM_Q_INDEX.ordinal();
                    // numAfter <= 0 marks the item as the last in the queue; the flag travels as
                    // the Boolean payload and the index in arg1.
                    msg.obj = (numAfter <= 0) ? true : false;
                    msg.arg1 = index;
					sendToHandler(msg);
                } catch(RemoteException e){
                    ALog.e("TwonkyAccess", "addToQueueAsync failed to send message: " + e.getMessage());
                }
            }

            @Override
            public void onQueueItemMoved(RendererContext rendererContext, int index, int oldIndex){
                ALog.d("TwonkyAccess", "monitorQueue::Track moved - from: " + oldIndex + " to: " + index);
            }

            @Override
            public void onQueueItemRemoved(RendererContext rendererContext, int index, int numAfter){
                ALog.d("TwonkyAccess", "Twonky removed an item from it's queue.");
            }

            @Override
            public void onQueueOutOfSync(RendererContext rendererContext, int missedNotifications){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                ALog.d("TwonkyAccess", "monitorQueue::Queue out of sync on " + rendererName + " - missed notifications: " + missedNotifications);
            }

            @Override
            public void onQueuePlaying(RendererContext rendererContext, int index, int numAfter){
                bQueuePlaying = true;
            	// Points mCurrentTrack at the mirror entry with the renderer's index, ignoring
            	// indexes outside the mirror, and then setCurrentTrack refreshes its timing.
            	if(mRendererContext != null && mQueue != null && mQueue.mList != null)
            		try {
        	        	mCurrentTrack = mQueue.mList.elementAt(index);
        			} catch (Exception e) {}
	            setCurrentTrack();
            	mMediaState = MediaStatus.PLAYING;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	             		"DMR_MEDIA_PLAYING"),getUUID());
                ALog.d("TwonkyAccess", "monitorQueue::Queue playing item:" + index);
            }

            @Override
            public void onQueueShuffled(RendererContext rendererContext, int queueSize){
                String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                ALog.d("TwonkyAccess", "monitorQueue::Queue shuffled on " + rendererName);
            }

            // Clears the current track and media state and broadcasts DMR_MEDIA_STOPPED; the
            // third-party stop below does exactly the same.
            @Override
            public void onQueueStopped(RendererContext rendererContext){
            	bQueuePlaying = false;
	            String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                ALog.d("TwonkyAccess", "monitorQueue::Queue stopped on " + rendererName);
            	mCurrentTrack = null;
                mMediaState = MediaStatus.STOPPED;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	             		"DMR_MEDIA_STOPPED"),getUUID());
            }

            @Override
            public void onQueueThirdPartyStop(RendererContext rendererContext, int index, int numAfter){
            	bQueuePlaying = false;
	            String rendererName = rendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
	            ALog.d("TwonkyAccess", "monitorQueue::Queue external stopped on " + rendererName);
            	mCurrentTrack = null;
                mMediaState = MediaStatus.STOPPED;
                AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	             		"DMR_MEDIA_STOPPED"),getUUID());
            }
        });
    }
    
    /**
     * Prefers the mirror entry at the renderer's play index; an index outside the mirror falls
     * back to mCurrentTrack, which is also returned without a context.
     */
    @Override
    public AirMediaObject getCurrentTrack() {
    	if(mRendererContext == null)
    		return mCurrentTrack;
    	int playIndex = mRendererContext.getPlayIndex();
    	if(mQueue != null && mQueue.mList != null)
    		try {
	        	return mQueue.mList.elementAt(playIndex);
			} catch (Exception e) {
				return mCurrentTrack;
			}
    	return mCurrentTrack;
    }
    
    /**
     * An index match alone is not enough: mCurrentTrack is null after a queue stop, so a stopped
     * queue reports false for every index.
     */
    @Override
    public boolean isTrackPlaying(int index) {
    	return mRendererContext != null && (mRendererContext.getPlayIndex() == index && mCurrentTrack != null);
    }

    /**
     * An empty or missing mirror always reports false, whatever bQueuePlaying says.
     */
    @Override
    public boolean isPlayingFromOurQueue(){
    	return (mQueue == null || mQueue.getCount() <= 0) ? false : bQueuePlaying;
    }
    
    /**
     * Paused counts as playing here, unlike getState which separates the two.
     */
    @Override
    public boolean isPlaying() {
    	if(mRendererContext == null)
    		return false;
    	RendererState state = mRendererContext.getState();
    	if(state != null){
	    	RendererStatus status = state.status; 
	    	return status == RendererStatus.PLAYING || status == RendererStatus.PAUSED_PLAYBACK;
    	}
    	return false;
    }

	
	/**
	 * Copies the live position and duration strings onto the given object; any failure, such as a
	 * missing state, is ignored.
	 */
	@Override
	public void updateTrackWithProgress(AirMediaPlayableObject mediaObject) {
		if(mRendererContext != null && mediaObject != null) {
			try {
				String pos = mRendererContext.getState().position;
				String dur = mRendererContext.getState().duration;
				mediaObject.setTrackTiming(pos, dur);
			}catch(Exception e) {}
		}
	}
	
	private void createMediaObjectForCurrentIndex(int indexAdded, boolean lastItemInQueue){
		if(mRendererContext == null) {
	        AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
     				"DMR_QUEUE_ERROR"), getUUID());
	        return;
		}
        synchronized(this){
            try{
            	mRendererContext.goQueueItemIndex(indexAdded);
            	String rendererName = mRendererContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                String id = mRendererContext.getQueueItemBookmark().toString();
                try{
                	MediaControlException.checkResult("Error navigating to queue item: " + id);
                } catch(MediaControlException e){
                	ALog.e("TwonkyAccess", "Error navigating to queue item: " + id);
                }
                String title = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.TITLE, 0);
		        String artist = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.ARTIST, 0);
		        String album = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.ALBUM, 0);
		        String genre = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.GENRE, 0);
		        String albumArtURL = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.ALBUM_ART_URI, 0);
		        long durationLong = 0;
		        RendererState state = mRendererContext.getState();
		        if(state != null){
		        	// The duration comes from the renderer's current playback state, not from the
		        	// queue item being mirrored.
		        	String duration = mRendererContext.getState().duration;
		        	durationLong = toInt(duration);
		        }
                if(id != null && !id.startsWith("http://") && !id.startsWith("/")) {
                    AirTwonkyMediaPlayableNetworkObject playableObject = new AirTwonkyMediaPlayableNetworkObject(id, title, artist, album, genre, albumArtURL, durationLong);
                    // When the mirror was empty this first item is also started with playQueue(0).
                    if(getQueueSize() == 0){
                        mQueue.addMediaObject(indexAdded, playableObject);
                        playQueue(0);
                    } 
	                else mQueue.addMediaObject(indexAdded, playableObject);
                    // Goes through the throttled broadcast rather than broadcasting once per added
                    // item.
                    SendQueueUpdateBroadcast();
                    ALog.d("TwonkyAccess", "Track added on " + rendererName + " - (" + (indexAdded+1) + "/" + mRendererContext.getQueueItemCount() + ")");
                }
            } catch(Exception e) {
            	ALog.e("TwonkyAccess", "createMediaObjectForCurrentIndex error:" + e.getMessage());
            }
        }
    }
    
    
    // this thread throttles queue update broadcasts: it only broadcasts when the queue changed,
    // then waits 500ms (small queues) or 5 seconds before the next one
    private void SendQueueUpdateBroadcast(){
   		// Locking on mQueue makes thread creation happen once. The flag is set before notify and
   		// rechecked under the mBroadcastThread lock before wait, so a request made between check
   		// and wait still wakes the thread. With more than 20 items, a burst of adds gives one
   		// broadcast at once, then at most one per 5 s sleep.
   		synchronized(mQueue){
    		if(mBroadcastThread == null){
	    		// create the broadcast thread the first time we get a broadcast request
	    		mBroadcastThread = new Thread(new Runnable(){
		    		public void run() {
		    			mBroadcastThreadRunning = true;
		    			while(mBroadcastThreadRunning){
		    				try{
			    				if(!mOutstandingQueueUpdateBroadcast) {
			    					synchronized(mBroadcastThread){
										// While idle the thread reports bAddingToQueue as false,
										// and as true while it broadcasts and sleeps.
										bAddingToQueue = false;
										if(!mOutstandingQueueUpdateBroadcast)
			    							mBroadcastThread.wait();
			    					}
			    				}
			    				if(mOutstandingQueueUpdateBroadcast) {
			    					bAddingToQueue = true;
				    				synchronized(mQueue){
				    					AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
				        						"DMR_QUEUE_UPDATED"),getUUID());
			  		    				mOutstandingQueueUpdateBroadcast = false;
				    				}
				    				int delay = 5000;
				    				// The pause is 500 ms for queues of up to 20 items and 5 s for
				    				// larger queues or when there is no context.
				    				if(mRendererContext != null && mRendererContext.getQueueItemCount() <= 20)
				    					delay = 500;
				    				Thread.sleep(delay);
				    			}
		    				} catch(InterruptedException e){}
		    			}
		    		}
	    		});
	    		mBroadcastThread.start();
	    	}
	    	mOutstandingQueueUpdateBroadcast = true;
   			synchronized(mBroadcastThread){
   				mBroadcastThread.notify();
   			}
    	}
    }
    

    /**
     * The path is passed as both first constructor arguments; the identifier is then replaced by
     * the metadata URL the object builds for the current renderer context, which is what canPlay
     * and addLocalMediaObjectToQueue send to the renderer.
     */
    @Override
    public AirMediaPlayableObject createPlayableObjectFromLocalFile( String url, String title, String artist, String album,
			String genre, String albumArtURL, long durationMillis) {
		AirTwonkyMediaPlayableLocalObject mediaObject = new AirTwonkyMediaPlayableLocalObject(url, url, title, artist, album, genre, albumArtURL, durationMillis);
		mediaObject.setIdentifier(mediaObject.getMetadataURL(mRendererContext));
		return mediaObject;
	}

	
	// converts a "h:mm:ss.fff" time string to milliseconds
	private int toInt(String positionString){
	  	int newTime = 0;
	   	int minutes = 0;
	   	int hours = 0;
	   	// Null or empty input returns 0. For 1:02:03.5, (1×60+2)×60 = 3720 s, plus 3.5 gives
	   	// 3723.5 s, so 3723500. Unparsable input is logged and the partly computed value is
	   	// returned: 1:02 yields 3720.
	   	if(!TextUtils.isEmpty(positionString)){
	   		try{
	   			String[] strings = positionString.split(":");
	   			hours = Integer.parseInt(strings[0]);
	   			minutes = Integer.parseInt(strings[1]);
	   			newTime = (hours * 60 + minutes) * 60;
	   			double dSeconds = Double.parseDouble(strings[2]);
	   			newTime = (int) ((dSeconds + newTime) * 1000.0);
	   		} catch (Exception e) {
	   			ALog.d("TwonkyAccess", "AirMediaPlayableObject::toInt():Could not parse:" + positionString);
	   		}
	   	}
	   	return newTime;
	}
	
	
	 /**
	  * Shared callback for every Twonky async call made here with this as listener (container add,
	  * queue play, stop, play modes). Any result other than SUCCESS is stored as mAsyncError with
	  * the value attached and announced as DMR_PLAYBACK_ERROR, whichever operation failed; a null
	  * result is only logged.
	  */
	 @Override
	 public void onAsyncResult(AsyncOperation operation, MediaControlResult result, Object value) {
		 // if not Success, then there was some error		 
		 if(result != null && !result.equals(MediaControlResult.SUCCESS)) {
			 AirError error = new AirError(result.name(), result.toString(), operation.toString());
			 error.setData(value);
			 mAsyncError = error;
			 AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
					 "DMR_PLAYBACK_ERROR"), getUUID());
		 }
		 
		 ALog.d("TwonkyAccess", "AirTwonkyDMR::onAsyncResult():" + result);
	 }
	 
	 /********* DMR Web Source Routines ********/

	 private void setWebSources(String url){
		 // The fetch runs before the lock is taken, so network I/O does not block readers of
		 // mSources. Local and network entries are always put at positions 0 and 1, which
		 // mergeWebSources relies on, followed by any web sources.
		 Vector<DMRSource> webSources = loadWebSources(url);
		 synchronized(mSources){
			 mSources.clear();
			 mSources.add(new LocalSource(AirService.instance().getResources().getString(R.string.source_local)));
			 mSources.add(new NetworkSource(AirService.instance().getResources().getString(R.string.source_network)));
			 if(webSources != null){
				 mSources.addAll(webSources);
			 }
		 }
	 }
	 
	/**
	 * Returns null for renderers without the pns extension metadata. With no URL it returns just a
	 * generic services entry pointing at the presentation URL. Otherwise it fetches the
	 * capabilities JSON, updates the sound-settings and firmware flags and turns each DeviceModes
	 * entry into a WebViewSource. Any failure returns null; a successful fetch with no usable mode
	 * gives the generic entry instead.
	 */
	private Vector<DMRSource> loadWebSources(String url){
		JSONObject jsonObject = null;
		JSONObject deviceObject = null;
		InputStream jsonInputStream = null;
		BufferedReader jsonReader;
		
		boolean bServicesFound = false;
		
		String listItemSourcesServices = AirService.instance().getResources().getString(R.string.source_services);
		Vector<DMRSource> webSources = new Vector<DMRSource>();
		if(!isPhilipsDMR()) {
			webSources = null;
		}else { // mPhilipsDMR == true
			if(url == null){
				// no capabilities URL: add the plain remote-ui source
				webSources.add(new WebViewSource(null, listItemSourcesServices, null, getPresentationURL(), false, false, true));
			} else {
				/************* fetch JSON ************/
				try {
			        // 1. create HttpParams and set timeouts
					HttpParams httpParameters = new BasicHttpParams();
					// Connection within 3 s and at most 5 s between reads, so a renderer that has
					// gone away fails the fetch quickly.
					int timeoutConnection = 3000;
			        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			        int timeoutSocket = 5000;
			        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			        
			        // execute HTTP GET request
		            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		            HttpGet httpGet = new HttpGet(url);
		            
		            jsonInputStream = httpClient.execute(httpGet).getEntity().getContent();
		            jsonReader = new BufferedReader(new InputStreamReader(jsonInputStream, "UTF-8"), 512);
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            // Reads the whole body line by line into one string, appending a newline after
		            // each line.
		            while ((line = jsonReader.readLine()) != null) {
		                sb.append(line + "\n");
		            }
		            jsonInputStream.close();
		            
		            String jsonString = sb.toString();
		            if(jsonString != null) {
			            //create a JSONObject from the response string
			            jsonObject = new JSONObject(jsonString);
		            }
		            
		            // look for SoundSettings
		            try {
		            	// Optional section: missing keys throw and are ignored.
		            	// soundSettingsAvailable 1 stores the target URL and sets the flag, 0
		            	// clears the flag, and any other value leaves both unchanged.
		            	JSONObject soundSettingsObject = jsonObject.getJSONObject("SoundSettings");
		            	if(soundSettingsObject != null){
		            		String soundSettingsAvailable = soundSettingsObject.getString("soundSettingsAvailable"); 
		            		if(soundSettingsAvailable != null) {
		            			if(soundSettingsAvailable.equals("1")) {
		            				mSoundSettingsURL = soundSettingsObject.getString("target");
		            				mSoundSettingsAvailable = true;
		            			} else if(soundSettingsAvailable.equals("0"))
		            				mSoundSettingsAvailable = false;
		            		}
		            	}
					} catch (Exception e) {}
		            
		            // look for DeviceFirmware Available
		            try {
		            	// DeviceFirmware may be an array or a single object; the array form is
		            	// tried first and the object form only if no entry set the flag. In this
		            	// method mFirmwareAvailable is only ever set to true.
		            	JSONArray deviceArray = jsonObject.getJSONArray("DeviceFirmware");
		            	for (int i = 0; i < deviceArray.length(); i++) {
			            	try {
				            	JSONObject deviceFirmwareObject = deviceArray.getJSONObject(i);
				            	if(deviceFirmwareObject != null){
				            		String firmwareAvailable = deviceFirmwareObject.getString("firmwareAvailable");
				            		if(firmwareAvailable != null && firmwareAvailable.equals("1")) {
				            			mFirmwareAvailable = true;
				            		}
				            	}	
			            	} catch (Exception e) {}	            		
		            	}
					} catch (Exception e) {}
		            
		            if(!mFirmwareAvailable) {
		            	try {
			            	deviceObject = jsonObject.getJSONObject("DeviceFirmware");
			            	if(deviceObject != null){
			            		String firmwareAvailable = deviceObject.getString("firmwareAvailable");
			            		if(firmwareAvailable != null && firmwareAvailable.equals("1")) {
			            			mFirmwareAvailable = true;
			            		}
			            	}	
		            	} catch (Exception e) {}
		            }
		            
		            /************* Extract the 'Useful Information' ************/
		            JSONArray deviceModesArray = jsonObject.getJSONArray("DeviceModes");
					// Reaching this loop means DeviceModes existed; had getJSONArray thrown, the
					// outer catch would have returned null.
					for (int i = 0; i < deviceModesArray.length(); i++) {
		 
						// create a JSONObject for a single device mode
						JSONObject deviceModeObject = deviceModesArray.getJSONObject(i);
		 
		 
						// fetch sources data and store it in variables
						if (deviceModeObject != null) {
							String name = deviceModeObject.getString("name");
							String id = deviceModeObject.getString("id");
							String imgURL = deviceModeObject.getString("img");
							if(imgURL != null && !imgURL.startsWith("http://") && !imgURL.startsWith("https://")) { // check if img url needs converting to complete URL
								if(!imgURL.startsWith("/")) // check if it has the leading slash
									imgURL = "/" + imgURL;
								imgURL = mRemoteUIBaseURL + imgURL;
							}
							String standby = deviceModeObject.getString("standby");
							String nowPlay = deviceModeObject.getString("nowPlay");
							boolean bNowPlaying = false;
							if(nowPlay != null && nowPlay.equals("1"))
								bNowPlaying = true;
							// Defaults to true; only an explicit 0 turns it off, and a missing key
							// keeps true.
							boolean bCallStop = true;
							try{
								String callStopAtModeEntry = deviceModeObject.getString("callStopAtModeEntry");
								if(callStopAtModeEntry != null && callStopAtModeEntry.equals("0"))
									bCallStop = false;
							} catch(Exception ex){
								bCallStop = true;
							}
							String target = deviceModeObject.getString("target");
							if(target != null && !target.startsWith("http://") && !target.startsWith("https://")) { // check if target url needs converting to complete URL
								if(!target.startsWith("/")) // check if it has the leading slash
									target = "/" + target;
								target = mRemoteUIBaseURL + target;
							}
							URL targetURL = null;
							try {
								targetURL = new URL(target);
							} catch (MalformedURLException e) {
								// A mode whose target cannot become a URL is skipped; the
								// remaining modes are still read.
								continue;
							}
							// standby 1 marks the source as standby capable, which makes its icon
							// download again on every merge and every icon pass.
							boolean standbyCapableService = standby != null && standby.equals("1") ? true: false;
							webSources.add(new WebViewSource(id, name, imgURL, targetURL, bNowPlaying, standbyCapableService, bCallStop));
							bServicesFound = true;
							ALog.d("TwonkyAccess", "DMR:" + mName + " detected service:" + name + ", img:" + imgURL + ", target:" + targetURL.toString());
				        }
					} //for
					
					// download the service icons in a background thread
					new Thread(new Runnable() { 
		            	public void run() {
		            		downloadAllServicesIcons();
		            	}
					} ).start();
				}catch (Exception ex) {
					ex.printStackTrace();
					ALog.e("TwonkyAccess", "loadWebSources error:" + ex.getMessage());
					webSources = null;
				}
				finally {
					if(!bServicesFound && webSources != null)
						webSources.add(new WebViewSource(null, listItemSourcesServices, null, getPresentationURL(), false, false, true));
					try {
						if(jsonInputStream != null)
							jsonInputStream.close();
					} catch (IOException e) {}
				}
			} // else url != null
		} //else mPhilipsDMR == true
			
		return webSources;
	}

	/**
	 * Runs updateWebSources on an UpdateThread and waits in 25 ms steps until it finishes or the
	 * time is up: a timeout of 0 becomes 5000 ms, giving at most 200 waits. On timeout false is
	 * returned while the thread keeps running on its own.
	 */
	@Override
	public boolean updateWebSourcesSynchronous(String url, int timeoutms) { 
		UpdateThread thread = new UpdateThread(url);
		long startTime = System.currentTimeMillis();
		if(timeoutms == 0)
			timeoutms = 5000;
		int interval = 25;
		thread.start();
		for(int i = 0; i < timeoutms/interval; i++){
			if(!thread.running)
				break;
			try {
				synchronized(thread){
					thread.wait(interval);
				}
			} catch (InterruptedException e) {}
		}
		boolean result = false;
		if(thread.success) {
			result = true;
			ALog.d("TwonkySource", "Successful synchronous updated of websources after " + (System.currentTimeMillis() - startTime) + "ms");
		} else
			ALog.d("TwonkySource", "Failed to update websources synchronous  after " + (System.currentTimeMillis() - startTime) + "ms");
		return result;
	}
	
	
	/**
	 * Needs the renderer online. A null url falls back to the capabilities URL, and when that is
	 * null too nothing happens. On success the sources are merged, keeping known icons, and
	 * DMR_SOURCES_UPDATED is broadcast; a null result leaves mSources unchanged.
	 */
	private boolean updateWebSources(String url){
		if(isOnline() == false)
			return false;
		
		if(url == null){
			if(mCapabilitiesFileURL == null){
				return false;
			}else{
				url = mCapabilitiesFileURL;
			}
		} 
		Vector<DMRSource> webSources = loadWebSources(url);
		if (webSources != null) {
			mergeWebSources(webSources);
			ALog.d("TwonkySource", "Updated sources using url:" + url);
			AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
    				"DMR_SOURCES_UPDATED"),getUUID());
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps entries 0 and 1, then for every old and new web source with the same target URL reuses
	 * the old icon when the icon URLs match, and downloads icons for standby-capable sources
	 * again. Those downloads run synchronously while the mSources lock is held. The new vector
	 * then replaces mSources as a whole.
	 */
	private void mergeWebSources(Vector<DMRSource> updatedWebSources){
		Vector<DMRSource> tempSources = new Vector<DMRSource>();
		
		// Read before the lock is taken; relies on setWebSources having put the local and network
		// sources in the first two slots.
		tempSources.add(mSources.elementAt(0)); //local src
		tempSources.add(mSources.elementAt(1)); //network src
		
		synchronized(mSources){
			// carry existing icons over to the updated sources with the same target URL
			for(DMRSource src1 : mSources){
				if(src1 != null && src1 instanceof WebViewSource) {
					for (DMRSource src2 : updatedWebSources) {
						if(src2 != null && src2 instanceof WebViewSource && ((WebViewSource)src2).getTargetURL().equals(((WebViewSource)src1).getTargetURL())) {
							String src2URL = ((WebViewSource)src2).getIconURL();
							String src1URL = ((WebViewSource)src1).getIconURL();
	
							if (src2URL != null && src2URL.equals(src1URL)) {
								// check if existing service already has an icon, if so, use the existing one
								Bitmap existingIcon = ((WebViewSource)src1).getServiceIcon(); 
								if(existingIcon != null){
									((WebViewSource)src2).setServiceIcon(existingIcon);
								}
							}
							// if the source is standby capable, refresh its icon
							if(((WebViewSource)src2).isStandbyCapable() && ((WebViewSource)src2).isStandbyCapable()) {
								Bitmap icon = downloadServiceIcon(((WebViewSource)src2).getIconURL());
								if(icon != null)
									((WebViewSource)src2).setServiceIcon(icon);
							}
						}
					}
				}
			}
			// done merging icons, put the local, network and updated web sources together
			tempSources.addAll(updatedWebSources);
			mSources = tempSources;
		}
	}
	
	@Override
	public void startAsyncWebSourcesPolling(){
		// only poll for DMRs with JSON format
		if(!isPhilipsDMR() || getFirmwareGeneration() == FIRMWARE_GENERATION.GENERATION_ZERO){
			ALog.d("TwonkySource", "Didn`t started scanning for sources DMR: " + this.getName() + " - DMR has no JSON");
			return;
		}
		
		// Any previous timer is cancelled so only one polling task runs. The task fires at once
		// and then every mSourceUpdateFrequency ms, preferring the device status URL over the
		// capabilities URL.
		if(mSourceUpdateTimer != null){
			mSourceUpdateTimer.cancel();
		}
		mSourceUpdateTimer = new Timer();
		TimerTask updateSourceTask = new TimerTask() {
            @Override
            public void run() {
            	String url;
            	if (mDeviceStatusURL != null) {
            		url = mDeviceStatusURL;
            	} else {
            		url = mCapabilitiesFileURL;
            	}
        		updateWebSources(url);
            }
        };
        
        mSourceUpdateTimer.schedule(updateSourceTask, 0, mSourceUpdateFrequency);
        ALog.d("TwonkySource", "Started scanning for sources on DMR: " +  this.getName());
	}

	/**
	 * Returns true only when a timer was running and has been cancelled.
	 */
	@Override
	public boolean stopAsyncWebSourcesPolling(){
		boolean stopped = false;
		
		if(mSourceUpdateTimer != null){
			mSourceUpdateTimer.cancel();
			mSourceUpdateTimer = null;
			ALog.d("TwonkySource", "Stopped scanning for sources on DMR: " +  this.getName());
			stopped = true;
		}
		
		return stopped;
	}
	
	@Override
	public boolean hasDeviceStatusURL(){
		return mDeviceStatusURL != null;
	}
	
	/**
	 * On a new thread, sends a GET to the source's target URL and, once a response body has been
	 * read, refreshes the sources from the device status URL; a null status URL falls back to the
	 * capabilities URL inside updateWebSources. The body's content is not inspected, and network
	 * errors are swallowed.
	 */
	@Override
	public void issueStandbyAsync(final WebViewSource source){
		Thread standbyThread = new Thread(new Runnable() { 
        	public void run() {
            	HttpClient httpClient = new DefaultHttpClient();
	            try {
	            	URI uri = source.getTargetURL().toURI();
	                HttpResponse response;
	                HttpGet get = new HttpGet(uri);
	                response = httpClient.execute(get);
	                
	                if(response != null){
						HttpEntity httpEntity = response.getEntity();
			            InputStream jsonInputStream = httpEntity.getContent();
			            BufferedReader jsonReader = new BufferedReader(new InputStreamReader(jsonInputStream, "UTF-8"), 512);
			            StringBuilder sb = new StringBuilder();
			            String line = null;
			            while ((line = jsonReader.readLine()) != null) {
			                sb.append(line + "\n");
			            }
			            jsonInputStream.close();
		            
			            String jsonString = sb.toString();
			            if(jsonString != null) {
				        	updateWebSources(mDeviceStatusURL);
			            }
	                }
	            } catch (URISyntaxException e) {
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
		    }
		});
		standbyThread.start();
	}
	
	/**
	 * Takes the list size once, then reads each entry under the lock. An index past a list that
	 * has shrunk meanwhile is skipped the same way as a non-web source. Each icon that is missing,
	 * or belongs to a standby-capable source, is downloaded on its own thread.
	 */
	private void downloadAllServicesIcons() {
		int size = 0;
		synchronized(mSources){
			size = mSources.size();
		}
			// sources that are not web sources fail the cast and are skipped
			for(int i = 0;  i < size; i++) {
                String iconUrl = null;
                WebViewSource source = null;
                Bitmap icon = null;

                synchronized(this.mSources) {
                    try {
                        source = (WebViewSource) this.mSources.get(i);
                        iconUrl = source.getIconURL();
                        icon = source.getServiceIcon();
                    } catch(Exception e) {
                        continue;
                    }
                }

                if( iconUrl != null ) {
                    if( source.isStandbyCapable() || icon == null) {
                        downloadServiceIconInParallel(iconUrl, source);
                    }
                }
            }

	}
	
	/**
	 * One thread per icon; the icon is set under the mSources lock, and DMR_SOURCES_UPDATED is
	 * broadcast only when decoding produced a bitmap.
	 */
	private void downloadServiceIconInParallel(final String url, final WebViewSource source) {
		final Thread newThread = new Thread(new Runnable(){
			public void run(){
				final Bitmap icon = downloadServiceIcon(url);
				if(icon != null) {
					synchronized(mSources){
						source.setServiceIcon(icon);
					}
					AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
		    				"DMR_SOURCES_UPDATED"),getUUID());
				}
			}
		});
		newThread.start();
	}
	
	/**
	 * Blocking GET with a 10 s connect and a 12 s read timeout; the body is buffered in full
	 * before BitmapFactory decodes it. Returns null on I/O errors or when the data does not
	 * decode; an invalid URL makes URI.create throw IllegalArgumentException, which reaches the
	 * caller.
	 */
	private Bitmap downloadServiceIcon(String url){
        Bitmap bm = null;
		try {
		        HttpGet httpRequest = new HttpGet(URI.create(url));
		        
		        HttpParams httpParameters = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established.
		        int timeoutConnection = 10000;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        // Set the default socket timeout (SO_TIMEOUT) 
		        // in milliseconds which is the timeout for waiting for data.
		        int timeoutSocket = 12000;
		        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		        
		        HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        HttpResponse response = httpclient.execute(httpRequest);
		        
		        HttpEntity entity = response.getEntity();
		        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		        
		        InputStream instream = bufHttpEntity.getContent();
		        bm = BitmapFactory.decodeStream(instream);
		        
		} catch (MalformedURLException e) {
			ALog.e("Debug", "downloadAllSourcesIcon, url is malformed: " + url);
		} catch (IOException e) {
			ALog.e("Debug", "downloadAllSourcesIcon, IOException: " + url);
		}
		return bm;
	}
	
	 /**
	  * Carries the result of one updateWebSources call back to updateWebSourcesSynchronous:
	  * running turns false and notifyAll wakes the waiting caller before its 25 ms wait ends. A
	  * null URL is replaced by the capabilities URL when the thread is constructed.
	  */
	 private class UpdateThread extends Thread {
		 public boolean success = false;
		 public boolean running = true;
		 private String mUrl = null;
		 
		 public UpdateThread(String url){
			 if(url == null)
				 mUrl = mCapabilitiesFileURL;
			 else
				 mUrl = url;
		 }
		 
		 public void run() {
			 running = true;
			 success = updateWebSources(mUrl);
			 running = false;
			 synchronized(this){
				 notifyAll();
			 }
		 }
	 }
    
    
    /**
     * AsyncTask used only to run downloadIconSync in the background; being a static class, it
     * holds the DMR through its own field. The other callbacks do nothing.
     */
    static class PerformAsynch extends AsyncTask<String, Void, String>
    {
        private AirTwonkyDMR mDMR = null;

        PerformAsynch(AirTwonkyDMR dmr) {
        	this.mDMR = dmr; 
        }

        @Override
        protected String doInBackground(String... params) {
            try {
            	if (params != null && params.length > 0 && params[0].equals(DOWNLOAD_ICON) && mDMR != null){
            		mDMR.downloadIconSync();
            	}
            } catch(Exception e) {
            	ALog.e("Activitie", "PerformAsynch():" + e.getMessage());
            }
            return "";
        }
        
        @Override
        protected void onPostExecute(String string) {
        }

        @Override
        protected void onPreExecute() {
        } 

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
    
    /**
     * Puts the message at the front of the handler queue so user actions such as play, skip,
     * remove and stop overtake pending bulk adds. The message is dropped while the looper has not
     * yet created the handler.
     */
    private void sendToHandlerPriority(Message msg) throws RemoteException{
        if(mHandler != null) {
        	mHandler.sendMessageAtFrontOfQueue(msg);
        }
    }
    
    /**
     * Normal first-in, first-out send through the Messenger; the message is likewise dropped while
     * mMessenger is null.
     */
    private void sendToHandler(Message msg) throws RemoteException{
        if(mMessenger != null) {
        	mMessenger.send(msg);
        }
    }

    /**
     * Owns the Looper on which all queue and playback work runs, one message at a time. run()
     * creates mHandler and mMessenger, posts LOAD_DMR through loadAsync, then loops until
     * STOP_HANDLER quits it.
     */
    class LooperThread extends Thread{
        @SuppressLint("HandlerLeak")
        public void run(){
            Looper.prepare();

            mHandler = new Handler(){
                
                public void handleMessage(Message msg){
                	try{
                   		ALog.d("TwonkyAccess", "handleMessage::msg.what:" + msg.what);
                   		AirMediaPlayableObject mediaObject;
                		// msg.what indexes asyncEvent; failures in any case end in the shared
                		// catch below, so one bad message is logged and the loop goes on.
                		switch(asyncEvent[msg.what]){
                			case LOAD_DMR:
                				load();
                				break;
                			case LOAD_AND_SET_ONLINE:
                				load();
                				setOnline(true);
                				break;
	                		case ADD_CONTAINER_TO_QUEUE:
	                			ALog.d("TwonkyAccess", "handleMessage::ADD_CONTAINER_TO_QUEUE...");
	                			if(msg.obj != null && msg.obj instanceof AirMediaContainerObject){
	                				AirMediaContainerObject amco = (AirMediaContainerObject)msg.obj;
	                				// The flag is raised here rather than inside
	                				// addContainerToQueue; the broadcast thread lowers it again
	                				// when it goes idle.
	                				bAddingToQueue = true;
	                				addContainerToQueue(amco);
	                			}
	                			ALog.d("TwonkyAccess", "handleMessage::ADD_CONTAINER_TO_QUEUE done");
	                			break;
	                		case ADD_ALL_LOCAL_TO_QUEUE:
	                			if(msg.obj != null && msg.obj instanceof LocalMediaStoreQuery){
	                				addAllLocalTracksToQueue((LocalMediaStoreQuery)msg.obj);
	                			}
	                			break;
	                		case ADD_ALL_BYFOLDER_TO_QUEUE:
	                			if(msg.obj != null && msg.obj instanceof File[]){
	                				addAllByFolderTracksToQueue((File[])msg.obj);
	                			}
	                			break;
	                		case ADD_TO_QUEUE:
	                			if(msg.obj != null && msg.obj instanceof AirMediaPlayableObject){
	                				mediaObject = (AirMediaPlayableObject)msg.obj;
	                				if(addToQueue(mediaObject, false)) {
		                				// network objects are broadcast once their queue-added event arrives
	                					if(!(mediaObject instanceof AirTwonkyMediaPlayableNetworkObject)) 
			                				AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
													"DMR_QUEUE_UPDATED"), getUUID());
					                	ALog.d("TwonkyAccess", "Added " + mediaObject.getTitle() + " to queue");
	                				} else {
						                // The AirError is stored in mAsyncError before the error
						                // broadcast, so receivers of DMR_QUEUE_ERROR can read the
						                // details.
						                mAsyncError = new AirError("Add to queue failed", "Failed to add " + mediaObject.mTitle + " to queue","10000");
						            	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
												"DMR_QUEUE_ERROR"), getUUID());
						                ALog.e("TwonkyAccess", "AirTwonkyDMR::ADD_TO_QUEUE failed:" + mAsyncError.getDescription());
	                				}
	                			}
		                		break;
		                    case REMOVE_FROM_QUEUE:
		                    	if(msg.obj != null && msg.obj instanceof AirMediaPlayableObject){
		                    		mediaObject = (AirMediaPlayableObject)msg.obj;
		                            if(removeFromQueue(mediaObject, msg.arg1)){
						            	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
												"DMR_QUEUE_UPDATED"), getUUID());
			                			ALog.d("TwonkyAccess", "Removed " + mediaObject.getTitle() + " from queue");
		                            } else {
			                			mAsyncError = new AirError("Add to queue failed", "Failed to remove " + mediaObject.mTitle + " from queue","10001");
						            	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
												"DMR_QUEUE_ERROR"), getUUID());
						                ALog.e("TwonkyAccess", "AirTwonkyDMR::REMOVE_FROM_QUEUE failed:" + mAsyncError.getDescription());
		                            }
		                    	}
		                		break;
		                    case PLAY_QUEUE_WITH_MEDIAOBJECT:
	                			if(msg.obj != null && msg.obj instanceof AirMediaPlayableObject){
	                				mediaObject = (AirMediaPlayableObject)msg.obj;
	                				if(!playQueue(mediaObject)){
	        	                		mAsyncError = new AirError("Play queue failed", "Failed to play " + mediaObject.mTitle,"10002");
	        			            	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	        								"DMR_PLAYBACK_ERROR"), getUUID());
	        			                ALog.e("TwonkyAccess", "AirTwonkyDMR::PLAY_QUEUE failed:" + mAsyncError.getDescription());
	        				        } else {
	        				        	bQueuePlaying = true;
	        				        	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
							            		"DMR_QUEUE_UPDATED"), getUUID());
	        				            ALog.d("TwonkyAccess", "Playing queue(media)");
	        				        }
	                			}
	                			break;
		            	 	case PLAY_QUEUE:
			                	playQueue();
			                	bQueuePlaying = true;
			                	break;
		            	 	case PLAY_NOW:
		                    	if(msg.obj != null && msg.obj instanceof AirMediaPlayableObject){
		                    		mediaObject = (AirMediaPlayableObject)msg.obj;
			                    	if(!playNow(mediaObject)){
			                    		mAsyncError = new AirError("Play now failed", "Failed to play " + mediaObject.mTitle,"10003");
	        			            	AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
	        								"DMR_PLAYBACK_ERROR"), getUUID());
	        			                ALog.e("TwonkyAccess", "AirTwonkyDMR::PLAY_NOW failed:" + mAsyncError.getDescription());
			                    	} else {
	                	                bQueuePlaying = true;
					            	    AirIntents.broadcastAction(AirIntents.createDeviceAction(getUUID(), 
												"DMR_QUEUE_UPDATED"), getUUID());
					                    ALog.d("TwonkyAccess", "Playing " + mediaObject.getTitle() + " now");
					                }
		                    	}
			                	break;
			                case SKIP_PREV:{
			                	skipPrevious();
			                	break;
			                }
			                case SKIP_NEXT:{
			                	skipNext();
			                	break;
			                }
			                case CREATE_MEDIA_OBJECT_FROM_Q_INDEX:
				            	ALog.d("TwonkyAccess", "handleMessage::CREATE_MEDIA_OBJECT_FROM_Q_INDEX...");
				                // arg1 holds the renderer's queue index and obj the last-item flag
				                // set in onQueueItemAdded.
				                if(msg.obj != null &&  msg.obj instanceof Boolean){
				                	Boolean lastItemInQueue = (Boolean)msg.obj;
				                	createMediaObjectForCurrentIndex(msg.arg1, lastItemInQueue);
				                }
				                ALog.d("TwonkyAccess", "handleMessage::CREATE_MEDIA_OBJECT_FROM_Q_INDEX done");
				                break;
			                case STOP_HANDLER: {
			                	ALog.d("TwonkyAccess", "AirTwonkyDMR::handleMessage STOP_HANDLER invoked...");
			            		// Quitting the looper ends run(); messages still waiting in the
			            		// queue are not processed.
			            		Looper.myLooper().quit();
			            		ALog.d("TwonkyAccess", "AirTwonkyDMR::handleMessage STOP_HANDLER quit");
			                    break;
			            	}
			                case STOP_PLAYBACK_VIA_HANDLER:
			                	stopAsync();
			                	break;
			                default:
			                	break;
                		}
                	} catch(Exception e){
                		ALog.e("TwonkyAccess", "AirTwonkyDMR::handleMessage exception:" + e.getMessage());
                	} finally {
                		ALog.d("TwonkyAccess", "handleMessage::processed msg.what:" + msg.what);
                	}
                }

            };
            
            // The Messenger wraps the handler and is created only after it, so sendToHandler drops
            // messages until this line has run.
            mMessenger = new Messenger(mHandler);
            // Load is posted from here so it runs on this thread as soon as the loop starts.
            loadAsync(mRenderer);
            Looper.loop();
            ALog.d("TwonkyAccess", "AirTwonkyDMR::Handler shutdown...");
        }
    }
	
	/**
	 * Walks every renderer queue item by moving the shared cursor, which therefore ends on the
	 * last item. The object lock keeps the other locked queue operations from interleaving with
	 * the walk.
	 */
	@Override
	public void logTwonkyQueue(){
		if(mRendererContext == null) {
			return;
		}
		
		ALog.d("TwonkyAccess", "Logging Twonky Queue...start");
		synchronized(this){
			for(int i = 0; i < mRendererContext.getQueueItemCount(); i++){
				mRendererContext.goQueueItemIndex(i);
				String artist = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.ARTIST, 0);
				String title = mRendererContext.extractQueueItemMetadata(MediaObjectMetadata.TITLE, 0);
				Bookmark bookmark = mRendererContext.getQueueItemBookmark();
				ALog.d("TwonkyAccess", "Twonky Q:" + i + ", Bookmark:" + bookmark.toString() + ", artist:" + artist + ", title:" + title);
		    }
		}
		
		ALog.d("TwonkyAccess", "Logging Twonky Queue...end");
	}

}
