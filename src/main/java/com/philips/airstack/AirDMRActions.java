/*
 * Declares everything the rest of the app may ask of a renderer: identity and its web pages,
 * transport, the play queue, skipping and play modes, volume and mute, the current track, device
 * sources and their polling, and making playable objects from local files. Several commands exist
 * both as an Async form that returns nothing and a plain form (stop, skipPrevious, skipNext). A
 * failed asynchronous operation is read back as an AirError through getAsyncError. close ends use
 * of the renderer.
 */
package com.philips.airstack;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Vector;

/**
 * The actions and queries every AirDMR offers: its identity and web pages, transport control,
 * the play queue, play modes, volume and mute, the current track and the device's sources.
 */
public interface AirDMRActions {

	boolean isPhilipsDMR();
	String getInstallID();
	AirDMR.FIRMWARE_GENERATION getFirmwareGeneration();
	String getRemoteUIBaseURL();
	String getSoundSettingsURL();
	String getNowPlayingURL();

	void stop();
	void stopAsync();
	void stopViaHandler();
	void pause();
	void resume();
	AirError getAsyncError();

	boolean canPlay(AirMediaPlayableObject mediaObject);
	void playNowAsync(AirMediaPlayableObject mediaObject);
	int getQueueSize();
	Vector<AirMediaPlayableObject> getQueueAsList();
	/**
	 * isInQueue takes a queue identifier and isLocalMediaObjectInQueue a local one; AirQueue keys
	 * local tracks by their local identifier.
	 */
	boolean isInQueue(String mediaObjectID);
	boolean isLocalMediaObjectInQueue(String localMediaObjectID);
	boolean isAddingToQueue();
	void addToQueueAsync(AirMediaPlayableObject mediaObject);
	/**
	 * Takes the same kind of query that a LocalMediaStore runs against MediaStore.
	 */
	void addAllLocalTracksToQueueAsync(LocalMediaStoreQuery query);
	void addAllByFolderTracksToQueueAsync(File[] folderList);
	void addContainerToQueueAsync(AirMediaContainerObject mediaContainer);
	void playQueueNowAsync();
	void playQueueAsync();
	void removeFromQueueAsync(AirMediaPlayableObject mediaObject, int queuePos);
	void clearQueue();

	void skipPreviousAsync();
	/**
	 * The plain skip forms return a boolean, while the Async forms return nothing.
	 */
	boolean skipPrevious();
	void skipNextAsync();
	boolean skipNext();
	void shuffleAsync(boolean shuffleMode);
	void repeatAllAsync(boolean repeatMode);
	boolean isShuffleMode();
	boolean isRepeatAllMode();
	boolean isLastTrackOnQueue();
	boolean isFirstTrackOnQueue();

	int getVolume();
	void setVolume(int volPercent);
	boolean isMute();
	void setMute(boolean mute);

	AirDMR.MediaStatus getState();
	AirMediaObject getCurrentTrack();
	boolean isTrackPlaying(int index);
	boolean isPlayingFromOurQueue();
	boolean isPlaying();
	void downloadAlbumArt();
	Bitmap getAlbumArt();

	/**
	 * Takes a WebViewSource, the source type that records whether picking it can put the speaker
	 * in standby.
	 */
	void issueStandbyAsync(WebViewSource wvsrc);
	boolean updateWebSourcesSynchronous(String url, int timeout);
	void startAsyncWebSourcesPolling();
	boolean stopAsyncWebSourcesPolling();
	boolean hasDeviceStatusURL();
	String getDeviceStatusURL();
	boolean newFirmwareAvailable();
	String getFirmwareUpgradeUrl();

	/**
	 * Both factories take the same track fields. LocalMediaStore.createLocalMediaObject builds its
	 * tracks through createPlayableObjectFromLocalFile, with a null genre.
	 */
	AirMediaPlayableObject createPlayableObjectFromLocalFile(String url, String title, String artist,
			String album, String genre, String albumArtURL, long duration);
	AirMediaPlayableObject createPendingMediaObjectFromLocalFile(String url, String title, String artist,
			String album, String genre, String albumArtURL, long duration);
	AirMediaPlayableObject createLocalMediaObject(File item);
	void updateTrackWithProgress(AirMediaPlayableObject tobeUpdated);

	void close();
	void logTwonkyQueue();
}
