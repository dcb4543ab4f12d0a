package com.philips.airstack;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/** 
 * AirDMR - "Digital Media Receiver".  Device that can render digital media content.
 * 
 * Warning: Abstraction leaks (all AirTwonky* references)
 */


public class AirDMR extends AirDevice implements AirDMRActions {
	 
    /**
     * -1 means the volume is not yet known, and getVolume() returns -1 until setVolume() stores a
     * value. That value is kept as given, without clamping to 0-100.
     */
    protected int mVolPercent = -1;
    protected boolean mIsMuted;
    protected String mPresentationURL = null;
    protected String mRemoteUIBaseURL = null;
    protected String mInstallID = null;
    protected String mCapabilitiesFileURL = null;
    protected String mSoundSettingsURL = null;
    protected String mDeviceStatusURL = null;
    //Always show sound settings in menu
    protected boolean mSoundSettingsAvailable = true;
    /**
     * Together with mFirmwareChecked, this lets newFirmwareAvailable() report an available update
     * only once.
     */
    protected boolean mFirmwareAvailable = false;
    protected boolean mFirmwareChecked = false;
    /**
     * Firmware Generation
     * GENERATION_ZERO - No capabilities file
     * GENERATION_ONE - Capabilities file available 
     */
    public enum FIRMWARE_GENERATION {
        /**
         * getFirmwareGeneration() in this class returns only GENERATION_ZERO or GENERATION_ONE.
         */
        GENERATION_ZERO,
        GENERATION_ONE,
        GENERATION_TWO,
    };

    public enum MediaStatus {
    	PLAYING,
    	STOPPED,
    	PAUSED,
    	TRANSITIONING
    };

    protected boolean mPhilipsDMR = false;
    protected boolean mIsOnline = false;
    protected AirError mAsyncError = null;
    protected AirMediaObject mCurrentTrack = null;
    protected Bitmap mCurrentTrackAlbumArtBitmap = null;
    protected MediaStatus mMediaState;
    /**
     * Holds the last album-art URL seen by downloadAlbumArt(), so a repeat download of the same
     * image is skipped.
     */
    private String mCurrentTrackAlbumArtURL = null;
    /*
     * Repeat & Shuffle mode states
     */
    protected boolean mShuffleMode = false;
    protected boolean mRepeatMode = false;
    
    /*
     * List of Sources that device supports
     */
    protected Vector<DMRSource> mSources = new Vector<DMRSource>();

    public AirDMR(){
    }
	
	
	public AirDMR(String uuid) {
		super(uuid);
	}

     /* getActionsFilter
      * 
      * Return an intent filter that can be registered with the BroadcastReciever
      * 
      * @param eventMask bit mask of: DMR_UPDATED, DMR_OFFLINE, DMR_ONLINE,
                                       DMR_MEDIA_PLAYING, DMR_MEDIA_STOPPED, DMR_MEDIA_PAUSED,
                                       DMR_VOLUME_CHANGED, DMR_MUTE_CHANGED,
                                       DEVICE_ICON_UPDATED, DMR_SOURCES_UPDATED,
                                       DMR_PLAYBACK_ERROR, DMR_QUEUE_ERROR, DMR_QUEUE_UPDATED    
      */
     public IntentFilter getActionsFilter( int eventMask ) {
          // Each bit adds one per-device action built from this DMR's UUID: 4 updated, 8 offline,
          // 0x10 online, 0x20 icon, 0x40 sources, 0x80 playing, 0x100 stopped, 0x200 paused, 0x400
          // volume, 0x800 mute, 0x1000 playback error, 0x2000 queue error, 0x4000 queue updated.
          // Bits 1 and 2 and anything above 0x4000 are ignored, and a mask of 0 gives an empty
          // filter. For example, 0x180 listens for DMR_MEDIA_PLAYING and DMR_MEDIA_STOPPED.
          IntentFilter filter = new IntentFilter();
          if( (eventMask & 4) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_UPDATED" ));
          }
          if( (eventMask & 8) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_OFFLINE" ));
          }
          if( (eventMask & 0x10) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_ONLINE" ));
          }
          if( (eventMask & 0x80) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_MEDIA_PLAYING" ));
          }
          if( (eventMask & 0x100) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_MEDIA_STOPPED" ));
          }
          if( (eventMask & 0x200) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_MEDIA_PAUSED" ));
          }
          if( (eventMask & 0x400) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_VOLUME_CHANGED" ));
          }
          if( (eventMask & 0x800) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_MUTE_CHANGED" ));
          }
          if( (eventMask & 0x20) != 0 ) {
              filter.addAction(AirIntents.createDeviceAction( getUUID(), "DEVICE_ICON_UPDATED" ));
          }
          if( (eventMask & 0x40) != 0 ) {
              filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_SOURCES_UPDATED" ));
          }
          if( (eventMask & 0x1000) != 0 ) {
              filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_PLAYBACK_ERROR"));
          }
          if( (eventMask & 0x2000) != 0 ) {
        	   filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_QUEUE_ERROR"));
          }
          if( (eventMask & 0x4000) != 0 ) {
        	  filter.addAction(AirIntents.createDeviceAction( getUUID(), "DMR_QUEUE_UPDATED"));
          }
          return filter;
     }
     
     protected void setPhilipsDMR(boolean tf) {
         mPhilipsDMR = tf;
     }

	@Override
	public boolean isPhilipsDMR() {
		return mPhilipsDMR;
	}
	
	@Override
	public String getInstallID() {
		return mInstallID;
	}
	
	/** Get the URL where we can launch the device's web page for editing
	 * the product
	 * 
	 * @return the presentationURL from the device descriptor
	 */
	public URL getRemoteUI() {
		// Null for non-Philips devices and whenever getPresentationURL() yields null.
		URL remoteURL = null;
		if( isPhilipsDMR() ) {
			remoteURL = getPresentationURL();
		}
		return remoteURL;
	}
	
	/** The generation is selected based on whether the device has a
	 * Capabilities file or not.
	 */
    @Override
    public FIRMWARE_GENERATION getFirmwareGeneration() {
        // A null or empty capabilities URL gives GENERATION_ZERO; any other value gives
        // GENERATION_ONE.
        return(mCapabilitiesFileURL != null && !(mCapabilitiesFileURL.equals("")))? FIRMWARE_GENERATION.GENERATION_ONE : FIRMWARE_GENERATION.GENERATION_ZERO;
    }
    
    @Override
    public String getRemoteUIBaseURL(){
    	return mRemoteUIBaseURL;
    }
    
    @Override
    public String getSoundSettingsURL(){
	// Applies to Philips devices only. An explicit sound settings path is appended to the remote
	// UI base URL. Without one, GENERATION_ONE falls back to "/soundsettings" on the same base,
	// and GENERATION_ZERO gets null.
	if (isPhilipsDMR()) {
	    if(mSoundSettingsAvailable) {
	    	if (mSoundSettingsURL != null) {
	    		return getRemoteUIBaseURL()+mSoundSettingsURL;
	    	} else if (getFirmwareGeneration() == FIRMWARE_GENERATION.GENERATION_ONE) {
	    		//If sound NOT supported in capabilites file, punt by going to old URL.
	    		return getRemoteUIBaseURL()+"/soundsettings";
	    	}
	    }
	}
	return null;
    }
    
    @Override
    public String getNowPlayingURL(){
    	// Only GENERATION_ONE devices get a now-playing URL; all others get null.
    	if(getFirmwareGeneration() == FIRMWARE_GENERATION.GENERATION_ONE) {
    		return getRemoteUIBaseURL()+"/nowplay";
    	}
    	return null;
    }
    /*
     * Returns current copy of Sources
     */
    public Vector<DMRSource> getSourcesAsCopy() {
	// The result is a new Vector, so adding or removing entries in it does not change mSources.
	// Null entries are dropped.
	Vector<DMRSource> retSources = new Vector<DMRSource>();
	synchronized (mSources) {
	    for (DMRSource src : mSources) {
		if (src != null) {
		    retSources.add(src.createCopy());
		}
	    }
	}
	return retSources;
    }
    
    /*
     * returns playing source if exist mSources or null
     */
    public DMRSource getPlayingSourceAsCopy() {
    	// A WebViewSource flagged as now playing wins over everything else. Otherwise, while this
    	// DMR plays our queue, the first LocalSource or NetworkSource whose type matches the
    	// current track is returned. The element from mSources is returned itself, not a copy.
    	// Returns null when nothing matches.
    	synchronized (mSources) {
    		if (mSources != null ) {
    			/*
    			 * First checking Webview sources to see if anyone want to advertise customized now playing title.
    			 */
    			for (DMRSource src : mSources) {
    				if (src instanceof WebViewSource) {
    					if (((WebViewSource)src).isNowPlaying()) {
    						return src;
    					}
    				}
    			}
    			for (DMRSource src : mSources) {
    				if (src instanceof LocalSource) {
    					if (isPlayingFromOurQueue()) {
    						AirMediaObject aob = getCurrentTrack();
    						if ((aob != null && (aob instanceof AirTwonkyMediaPlayableLocalObject))) {
    							return src;
    						}
    					}
    				} else if (src instanceof NetworkSource) {
    					if (isPlayingFromOurQueue()) {
    						AirMediaObject aob = getCurrentTrack();
    						if ((aob != null && (aob instanceof AirTwonkyMediaPlayableNetworkObject))) {
    							return src;
    						}
    					}
    				}
    			}
    		}
    	}
    	return null;
    }
    
    /*
     * Returns WebViewSource copy if exists based on its ID or null if not.
     */
    public WebViewSource getRemoteSourceAsCopy(String id) {
    	synchronized (mSources) {
    		if (mSources != null ) {
    			for (DMRSource src : mSources) {
    				if (src instanceof WebViewSource)
    				{
    					if(((WebViewSource)src).getID().equals(id)){
    						// Unlike getPlayingSourceAsCopy(), this returns a createCopy() of the
    						// matching source.
    						return (WebViewSource) src.createCopy();
    					}
    				}
    			}
    		}
    	}
    	return null;
    }

	public boolean isOnline() {
		return mIsOnline;
	}

	public void setOnline( boolean tf ) {
		mIsOnline = tf;
	}

	protected URL getPresentationURL() {
		URL url = null;
		try {
			if( mPresentationURL != null ) {
                if (mPresentationURL.startsWith("http://") || mPresentationURL.startsWith("https://"))
                    url = new URL(mPresentationURL);
                else
                    url = new URL( mRemoteUIBaseURL + mPresentationURL);
	 		}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return url;
	}


     /* stop
      * 
      * Transport control a AirDMR
      */
     @Override
     public void stop() {          
     }

     /* stopAsync
      * 
      * Process the stop() in a non-blocking manner
      * This method is pushed to background;  notifications are passed
      *  back to caller via the registered BroadcastReceiver
      * 
      * Example Notifications:
      * 1. Status change:  e.g. STOP, PAUSE, PLAY, ...
      * 2. Error: e.g. DMR not available, UPnP transport failure, ...
      */
     @Override
     public void stopAsync() {     
     }
     
     @Override
     public void stopViaHandler() {     
     }
     
     /* pause
      * 
      * Transport control a AirDMR
      */
     @Override
     public void pause() {          
     }
     /* resume
      * 
      * Transport control a AirDMR
      */
     @Override
     public void resume() {          
     }
     
     
     @Override
     public AirError getAsyncError(){
	 return mAsyncError;	  
     }

     /*  canPlay
      * 
      * @returns false if queue is full.  true means it can be added
      */
     @Override
     public boolean canPlay( AirMediaPlayableObject mediaObject )
     {
          // Like most queue and transport methods in this class, this does nothing beyond
          // returning a fixed default: false, 0, null, or true for the first- and last-track
          // checks.
          return false;
          
     }

     /* playNowAsync
      * 
      * 
      *  Play the specified track as the current playing song
      */
     @Override
     public void playNowAsync( AirMediaPlayableObject mediaObject ) {  
     }

     /* getQueueSize
      * 
      * Return the number of tracks in the current play queue
      */
     @Override
    public int getQueueSize() {
          return 0; 
     }
     
     /* getQueueAsList
      * 
      * Return the current play queue as a list of AirMediaObjects
      */
     @Override
     public Vector<AirMediaPlayableObject> getQueueAsList()
     {
          return null;           
     }

     @Override
     public boolean isInQueue(String mediaObjectID) {
          return false;
     }
     
     @Override
     public boolean isLocalMediaObjectInQueue(String localMediaObjectID) {
          return false;
     }
     @Override
     public boolean isAddingToQueue(){
          return false;
     }
     
     /* addToQueueAsync
      *
      *  Add a single playable track to this DMRs queue
      */
     @Override
     public void addToQueueAsync( AirMediaPlayableObject mediaObject ) {
     }    
     
     @Override
     public void addAllLocalTracksToQueueAsync( LocalMediaStoreQuery query)       { 
     }
     
     @Override
     public void addAllByFolderTracksToQueueAsync( File[] folderList)       { 
     }
     
     /* addContainerToQueueAsync
      *
      *  Add a all playable tracks from the container to this DMRs queue
      */
     @Override
     public void addContainerToQueueAsync( AirMediaContainerObject mediaContainer ) {
     }    
     
     /* playQueueNowAsync
      *
      *  Play the queue now as opposed to next
      */
     @Override
     public void playQueueNowAsync() {
     }
     
     /* playQueueAsync
      *
      * Play the queue
      */
     @Override
     public void playQueueAsync() {
     }
     
     /* removeFromQueueAsync
      * 
      * Remove the specified track from this DMRs queue. As a convenience,
      * ignore the request if the track is no longer there.
      * 
      * @param mediaObject - Object to be removed from queue
      * @param track's index of queue to be deleted (-1 means delete any track whose hash matches mediaObject's)
      */
     @Override
     public void removeFromQueueAsync( AirMediaPlayableObject mediaObject, int queuePos ) {  
     }

     /* clearQueue
      * 
      * Remove the all tracks from this DMRs queue
      */
     @Override
     public void clearQueue() {
     }

     /* skipPreviousAsync
      * 
      * Transition to the previous track in the queue
      */
     @Override
     public void skipPreviousAsync() {
     }

     /* skipPrevious
      * 
      * Block trasition to the previous track in the queue
      * 
      * @returns = true if media Device will skip, false otherwise
      */
     @Override
     public boolean skipPrevious() {
         return false;
     }


     /* skipNextAsync
      * 
      * Transition to the next track in the queue
      */
     @Override
     public void skipNextAsync() {
     }     
     
     /* skipNext
      * 
      * Block trasition to the next track in the queue
      * 
      * @returns = true if media Device will skip, false otherwise
      */
     @Override
     public boolean skipNext() {
    	 return false;
     }
     
     /* shuffleAsync
      * 
      * Turn Shuffle On or Off
      * 
      * @param shuffleMode = true = set on
      *                      false = set off
      */
     @Override
     public void shuffleAsync( boolean shuffleMode ) {
     }

     /* repeatAllAsync
      * 
      * Turn Repeat All On or Off
      * 
      * @param repeatMode = true = set on
      *                     false = set off
      */
     @Override
     public void repeatAllAsync( boolean repeatMode ) {
     }
     
     
     /* isShuffleMode
      * 
      * Find out whether Shuffle is playing
      */
     @Override
     public boolean isShuffleMode() {
    	 return false;
     }
     
     /* isRepeatAllMode
      * 
      * Find out whether Repeat Mode is playing
      */
     @Override
     public boolean isRepeatAllMode() {
    	 return false;
     }  
     
     /* isLastTrackOnQueue
      * 
      * Find out whether current song is the last position
      */
     @Override
     public boolean isLastTrackOnQueue() {
          return true;
     }
     
     /* isFirstTrackOnQueue
      * 
      * Find out whether current song is the first position
      */
     @Override
     public boolean isFirstTrackOnQueue() {
          return true;
     }
     
     
     /** getVolume
      * 
      * @returns int representing percent (100 = max, 0 = min)
      */
     @Override
     public int getVolume() {
          return mVolPercent;
     }

     /** setVolume
      * 
      * @param volPercent percent volume (100 = max, 0 = min)
      */
     @Override
     public void setVolume(int volPercent) {
          mVolPercent = volPercent;
     }
     
     /** isMute
      * 
      * @returns boolean representing mute state 
      */
     @Override
     public boolean isMute() {
          return mIsMuted;
     }

     /** setMute
      * 
      * @param boolean Mute state
      */
     @Override
     public void setMute(boolean mute) {
          mIsMuted = mute;
     }

     /** getState
      * 
      * @returns MediaStatus enum
      */
     @Override
     public MediaStatus getState() {
    	 return mMediaState;
     }

     /** getCurrentTrack
      * 
      * @returns AirMediaObject if one is currently playing.  Else null
      */
     @Override
     public AirMediaObject getCurrentTrack()  { return mCurrentTrack; }

     /** isTrackPlaying
      * 
      * @returns true if the track at the given queue index is playing
      */
     @Override
     public boolean isTrackPlaying(int index)  { return false; }

     
     /** isPlayingFromOurQueue
      * 
      * @returns true if this DMR is playing the AirMusic queue
      */
     @Override 
     public boolean isPlayingFromOurQueue() { return false; }


     /** isPlaying
      * 
      * @returns true if currently playing any music (from AirMusic or other sources)
      */
     @Override
     public boolean isPlaying() { return false; }
     
     /** downloadAlbumArt
      * 
      * Download the album art to the mCurrentTrackAlbumArt
      */
     @Override
     public void downloadAlbumArt() {
    	 try {
    		 // With no current track this throws a NullPointerException, which the outer catch
    		 // only logs.
    		 String albumArtURL = getCurrentTrack().getAlbumArtURL();

    		 // The URL is stored before loading, so a failed load for the same URL is not retried
    		 // on the next call.
    		 if ( mCurrentTrackAlbumArtURL != null && mCurrentTrackAlbumArtURL.equals(albumArtURL) ) {
    			 //Prev url same as the downloade - no need to process it again
    			 return;
    		 }
    		 mCurrentTrackAlbumArtURL = albumArtURL;
    		 // The bitmap is cleared first, so a failed or missing load leaves null rather than
    		 // the previous track's art.
    		 mCurrentTrackAlbumArtBitmap = null;

    		 if (URLUtil.isValidUrl(albumArtURL)) {
    			 if (!albumArtURL.startsWith("content://")) {
    				 mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeStream(new URL(albumArtURL).openStream());    
    				 return;
    			 } else {
    				 Uri uri = Uri.parse(albumArtURL);
    				 try {
    					 // A missing file or an IllegalStateException leaves the bitmap null
    					 // without logging.
    					 ParcelFileDescriptor parcelFd = AirService.instance().getContentResolver().openFileDescriptor(uri, "r");
    					 if (parcelFd != null) {
    						 FileDescriptor fd = parcelFd.getFileDescriptor();
    						 mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeFileDescriptor(fd);
    						 parcelFd.close();
    					 }
    				 }catch (IllegalStateException e2) {
    					 //Error opening file - continue without bitmap
    				 }catch (FileNotFoundException e3) {
    					 //Error opening file - continue without bitmap
    				 }
    				 return;
    			 }
    		 } else if (albumArtURL!=null) {
    			 // Any other non-null string is treated as a local file path.
    			 mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeFile(albumArtURL);
    			 return;
    		 }

    		 //If Media is a local file use retriever
    		 AirMediaObject curTrack = getCurrentTrack();
    		 if (!(curTrack instanceof AirTwonkyMediaPlayableLocalObject)) {
    			 return;
    		 }
    		 try {
    			 MediaMetadataRetriever mmRetriever = new MediaMetadataRetriever();
    			 mmRetriever.setDataSource(curTrack.getIdentifier());        
    			 // getEmbeddedPicture() returns null when the file has no picture. The resulting
    			 // exception is caught below, and the bitmap stays null.
    			 byte[] art = mmRetriever.getEmbeddedPicture();
    			 mmRetriever.release();
    			 mCurrentTrackAlbumArtBitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
    		 }catch (Exception e) {
    			 //unable to retrieve art work form local mp3 file
    		 }
    	 } catch (Exception e) {
    		 ALog.e(ALog.TAG_PLAYER, "AirDMR::downloadAlbumArt: "+e.getMessage());
    	 }
     }

     /** getAlbumArt
      * 
      * @returns Bitmap of a CurrentTrack if one is currently playing.  Else null
      */
     @Override
     public Bitmap getAlbumArt() { 
    	 return mCurrentTrackAlbumArtBitmap;
     }

     @Override
     public void issueStandbyAsync(WebViewSource wvsrc) {

     }
     
     /*
      * Below functions for getting updates of SOurces.
      */
     
     @Override
     public boolean updateWebSourcesSynchronous(String url, int timeout) {
 	return false;
     }
     
     @Override
     public void startAsyncWebSourcesPolling() {
 	
     }
     
     @Override
     public boolean stopAsyncWebSourcesPolling() {
 	return false;
     }
     
     
     @Override
     public boolean hasDeviceStatusURL() {
         return true;
     }

     @Override
     public String getDeviceStatusURL() {
         return mDeviceStatusURL;
     }

     /*
      * Check if new firmware available for the device & not marked as checked.
      */
     @Override
     public boolean newFirmwareAvailable() {
         // Reports an available update once: the first call returns true and every later call
         // returns false. With no update, the flag stays unchecked and the method keeps returning
         // false until mFirmwareAvailable is set.
         if (mFirmwareChecked) {
             return false;
         }
         // An available firmware is marked as checked so it is reported only once.
         if (mFirmwareAvailable) {
             mFirmwareChecked = true;
         }
         return mFirmwareAvailable;
     }

     @Override
     public String getFirmwareUpgradeUrl() {
         String upgradeUrl = null;
         // Depends only on mFirmwareAvailable, so the URL is still returned after
         // newFirmwareAvailable() has reported the update.
         if (isPhilipsDMR() && mFirmwareAvailable) {
             upgradeUrl = getRemoteUIBaseURL()+"/firmware_start";
         }
         return upgradeUrl;
     }
     
     @Override
     public AirMediaPlayableObject  createPlayableObjectFromLocalFile( String url
                                                                      ,String title
                                                                      ,String artist
                                                                      ,String album
                                                                      ,String genre
                                                                      ,String albumArtURL
                                                                      ,long duration) {
    	 return null; 
     }
     
     @Override
     public AirMediaPlayableObject createPendingMediaObjectFromLocalFile( String url
             ,String title
             ,String artist
             ,String album
             ,String genre
             ,String albumArtURL
             ,long duration) {
    	 return null; 
     }

     /*
      * creates AirMediaObject from local files
      */
     @Override
     public AirMediaPlayableObject createLocalMediaObject(File item) {
    	 return null; 
     }
     
     @Override
     public void updateTrackWithProgress(AirMediaPlayableObject tobeUpdated) {
	
     }
     
     /** Shutdown the AirDMR and it's timers
      * 
      */
     @Override
     public void close() {          
     }
     
     @Override
    public void logTwonkyQueue() {
    }
}
