/*
 * Runs the Twonky media stack as an Android Service whose background thread creates the
 * controller, starts renderer and server discovery, then idles until stopStack clears the running
 * flag. Static members expose the single instance, the controller and a persisted flag recording
 * that a Philips renderer was found, kept in private SharedPreferences. goForeground posts one
 * foreground notification chosen by what is playing: a summary for several renderers, a rich
 * notification for one renderer's track, a web-source notification, or a plain default.
 * goBackground removes it and resets the remembered track so the next goForeground rebuilds it,
 * and onDestroy ends the whole process.
 */
package com.philips.airstack;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.philips.airupnp.R;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class AirService extends Service  {

	/**
	 * Loaded by the service thread started in onCreate, so it stays null until then and
	 * setPhilipsDMRFound does nothing if called earlier.
	 */
	private static SharedPreferences mPreferences = null;
	private static final String PHILIPS_REVERSE_DOMAIN = "com.philips.airstack";
	private static final String PHILIPS_DMR_KEY =  PHILIPS_REVERSE_DOMAIN + ".philipsDMR";
	/**
	 * In-memory copy of the persisted flag: read once at startup and set true only by
	 * setPhilipsDMRFound.
	 */
	private static boolean mPreviouslyFoundPhilipsDMR = false;

	/**
	 * Broadcast actions sent to AirNotificationActionReceiver; each broadcast built here also
	 * carries the renderer's UUID as an extra under the key UUID.
	 */
	public static final String UPDATE_ACTION = "com.philips.airstudioplus.update_action";
	public static final String LARGE_PLAY_ACTION = "com.philips.airstudioplus.large_play_action";
	public static final String LARGE_STOP_ACTION = "com.philips.airstudioplus.large_stop_action";
	public static final String SMALL_PLAY_ACTION = "com.philips.airstudioplus.large_play_action";
	public static final String SMALL_STOP_ACTION = "com.philips.airstudioplus.large_stop_action";
	public static final String PREVIOUS_ACTION = "com.philips.airstudioplus.previous_action";
	public static final String NEXT_ACTION = "com.philips.airstudioplus.next_action";
	public static final String EXIT_ACTION = "com.philips.airstudioplus.exit_action";
	public static final String UUID = "UUID";

	/**
	 * Identifier of the track in the current rich notification; null means none is shown, so the
	 * next goForeground builds one.
	 */
	private static String mCurrentTrackID = null;
	/**
	 * Static, so it outlives a service instance; stopStack nulls it, and the next onCreate then
	 * builds a new controller and restarts discovery.
	 */
	private static AirTwonkyController mTwonkyController = null;

	/**
	 * Volatile because stopStack writes it from the caller's thread while the service thread's
	 * loop reads it.
	 */
	private volatile boolean mRunning = false;
	private Thread mThread = null;
	/**
	 * Set in onCreate; the static notification helpers check it for null before using the service.
	 */
	public static AirService _instance = null;
	/**
	 * Every startForeground call uses this id, so each new notification replaces the previous one.
	 */
	public static int NOTIFICATION_ID = 1928374;

	public static AirService instance() {
		return _instance; 
	}

	/**
	 * True only after onCreate has run and the service thread has created the controller and set
	 * mRunning.
	 */
	public static boolean isServiceRunning() {
		AirService service = AirService.instance(); 
		if(service != null && service.isRunning())
			return true;
		return false;
	}

	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public void onCreate() {
		// Published before the thread starts so the static helpers can reach the service right
		// away.
		_instance = this;

		mThread = new Thread(new Runnable() {				
			@Override
			public void run() {
				ALog.d("TwonkyService", 
					"Twonky stack starting...");

				// Preferences are read here on the service thread, so isPhilipsDMRPreviouslyFound
				// returns false until this line has run.
				mPreferences = getSharedPreferences(PHILIPS_REVERSE_DOMAIN, MODE_PRIVATE);
				if(mPreferences != null) {
					mPreviouslyFoundPhilipsDMR = mPreferences.getBoolean(PHILIPS_DMR_KEY, false);
				}

				// A controller left over from an earlier instance is reused without running
				// discovery again.
				if(mTwonkyController == null) {
					mTwonkyController = new AirTwonkyController(AirController.instance().getApplication());
					mTwonkyController.discoverDMRs();
					mTwonkyController.discoverDMSs();
				}

				// Keep the service thread alive until stopStack() clears the flag
				mRunning = true;
				// Checks the flag once a second; stopStack waits up to the same second for the
				// loop to see it cleared.
				while(mRunning) {
					try {
						Thread.sleep(1000);
					}
					catch(InterruptedException e) {
						e.printStackTrace();

					}
				}
			}				
		});

		mThread.start();
	}

    /**
     * commit writes synchronously before the cached flag is set; with preferences not yet loaded,
     * neither is changed.
     */
    public static void setPhilipsDMRFound() {
		if(mPreferences != null) {
			mPreferences.edit().putBoolean(PHILIPS_DMR_KEY, true).commit();
	        mPreviouslyFoundPhilipsDMR = true;
		}
	}

	public static boolean isPhilipsDMRPreviouslyFound() {
		return mPreviouslyFoundPhilipsDMR;
	}
	
	public static void goForeground() {
		if(AirService.instance() != null){
			setNotificationAndGoForeground();
		}				
	}

	@SuppressLint("NewApi")
	private static void setNotificationAndGoForeground() {		
			
		if(AirService.instance()!= null){
			ALog.d("TwonkyService", "Service going to foreground");
			Class<?> airstudioClass;
			try {
				// If MainActivity cannot be loaded, the error is logged and the service does not
				// go to the foreground.
				airstudioClass = Class.forName("com.philips.airstudioplus.MainActivity");
			} catch (Exception e) {
				ALog.e("TwonkyService", "AirService::setNotificationAndGoForeground() " + e.getMessage());
				return;
			}

			// Used by the simple notifications; the rich and default ones build their own content
			// intent with FLAG_UPDATE_CURRENT.
			Intent intent = new Intent(AirService.instance(), airstudioClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = 
				PendingIntent.getActivity(AirService.instance(), 0, intent, 0);

			Set<AirDMR> dmrs = AirController.instance().getPlayingDMRs();

			if(dmrs != null && !dmrs.isEmpty()) {				
				// With two or more renderers playing, one generic "multiple speakers" notification
				// is shown instead of track details.
				if(dmrs.size() > 1) {
					String noteTitle = AirService.instance().getResources().getString(
						R.string.streaming_title);
					String noteText = AirService.instance().getResources().getString(
						R.string.multiple_speakers_playing);

					Notification note = new NotificationCompat.Builder(AirService.instance())
					.setSmallIcon(R.drawable.image_appicon_notification)
					.setContentTitle(noteTitle)
					.setContentText(noteText)
					.setContentIntent(pendingIntent)
					.build();
					AirService.instance().startForeground(NOTIFICATION_ID, note);
					return;
				}
				else {
					// Exactly one renderer is playing here; if it is null or has no current track,
					// control falls through to the web-source scan below.
					Iterator<AirDMR> iterator = dmrs.iterator();				
					AirDMR dmr = iterator.next();
					if(dmr != null){
						AirMediaObject mediaObject = dmr.getCurrentTrack();

						if(mediaObject != null){
							// The rich notification is rebuilt only when the track changes. If the
							// same track is still current, its notification is kept as it is.
							if(mCurrentTrackID == null || 
								(mCurrentTrackID != null && 
									!mediaObject.getIdentifier().equals(mCurrentTrackID))){ 

								mCurrentTrackID = mediaObject.getIdentifier();
								String noteTitle = dmr.getName();						
								String noteText = mediaObject.getArtist();
								String subText = mediaObject.getTitle();						
								
								// Custom layouts are used only above API 11; older devices get the
								// plain notification in the else branch.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

									NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
										AirService.instance());

									notificationBuilder.setSmallIcon(R.drawable.image_appicon_notification);

									notificationBuilder.setContentText(AirService.instance()
										.getResources()
										.getString(R.string.app_name));

									notificationBuilder.setContentTitle(AirService.instance()
										.getResources()
										.getString(R.string.airstudio));						

									notificationBuilder.setDefaults(Notification.FLAG_FOREGROUND_SERVICE);

									PendingIntent contentIntent;
									Intent activityIntent = new Intent(AirController.instance() 
										.getApplication(), airstudioClass);
									activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									contentIntent = 
										PendingIntent.getActivity(AirController.instance()
											.getApplication(), 0, activityIntent,
										PendingIntent.FLAG_UPDATE_CURRENT);				

									notificationBuilder.setContentIntent(contentIntent);

									// Each button gets a broadcast PendingIntent carrying this
									// renderer's UUID; all use request code 0 with
									// FLAG_UPDATE_CURRENT, so a matching existing PendingIntent
									// has its extras replaced with the current UUID.
									Intent stopBroadcast = new Intent(AirController.instance() 
										.getApplication(), AirNotificationActionReceiver.class);
									stopBroadcast.putExtra(UUID, dmr.getUUID());
									stopBroadcast.setAction(LARGE_STOP_ACTION);

									PendingIntent  stopIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										stopBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);								

									Intent smallStopBroadcast = new Intent(AirController.instance() 
										.getApplication(), AirNotificationActionReceiver.class);
									smallStopBroadcast.putExtra(UUID, dmr.getUUID());
									smallStopBroadcast.setAction(SMALL_STOP_ACTION);

									PendingIntent  smallStopIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										smallStopBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);

									Intent playBroadcast = new Intent(AirController.instance() 
										.getApplication(), AirNotificationActionReceiver.class);
									playBroadcast.putExtra(UUID, dmr.getUUID());
									playBroadcast.setAction(LARGE_PLAY_ACTION);

									PendingIntent  playIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										playBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);

									Intent smallPlayBroadcast = new Intent(AirController.instance() 
										.getApplication(), AirNotificationActionReceiver.class);
									smallPlayBroadcast.putExtra(UUID, dmr.getUUID());
									smallPlayBroadcast.setAction(SMALL_PLAY_ACTION);

									PendingIntent  smallPlayIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										smallPlayBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);							

									Intent prevBroadcast = new Intent(AirController.instance()
										.getApplication(), AirNotificationActionReceiver.class);
									prevBroadcast.putExtra(UUID, dmr.getUUID());
									prevBroadcast.setAction(PREVIOUS_ACTION);

									PendingIntent  prevIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										prevBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);	

									Intent nextBroadcast = new Intent(AirController.instance() 
										.getApplication(), AirNotificationActionReceiver.class);
									nextBroadcast.putExtra(UUID, dmr.getUUID());
									nextBroadcast.setAction(NEXT_ACTION);

									PendingIntent  nextIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										nextBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);

									Intent exitBroadcast = new Intent(AirController.instance() 
										.getApplication(), AirNotificationActionReceiver.class);
									exitBroadcast.putExtra(UUID, dmr.getUUID());
									exitBroadcast.setAction(EXIT_ACTION);

									PendingIntent  exitIntent = PendingIntent.getBroadcast(
										AirService.instance(), 0,  
										exitBroadcast,PendingIntent.FLAG_UPDATE_CURRENT);				
									
									// Collapsed layout: speaker, artist, art and
									// close/stop/pause/play, with no track title or previous/next
									// buttons.
									RemoteViews notificationViewSmall = new RemoteViews(
										AirService.instance().getPackageName(),										
										R.layout.notification_small);
									// setViewPadding on RemoteViews needs API 16, hence the guard.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										notificationViewSmall.setViewPadding(R.id.notification_middle_layout,12,8,8,8);
									}									
									
									// A valid URL is used as is; any other non-null value is
									// treated as a local file path, and null gives the default
									// artwork.
									if(mediaObject.getAlbumArtURL() != null) {							
										if(URLUtil.isValidUrl(mediaObject.getAlbumArtURL())){
											notificationViewSmall.setImageViewUri(R.id.notification_image_iv,
												Uri.parse(mediaObject.getAlbumArtURL()));
										}
										else {
											Uri art_uri = Uri.fromFile(new File(mediaObject.getAlbumArtURL()));						
											if(art_uri != null)
												notificationViewSmall.setImageViewUri(R.id.notification_image_iv,  art_uri);							

										}
									}
									else {
										notificationViewSmall.setImageViewResource(R.id.notification_image_iv,   														
											R.drawable.image_music_art_default);

									}								

									notificationViewSmall.setTextViewText(R.id.notification_speaker,
										noteTitle);
									notificationViewSmall.setTextViewText(R.id.notification_artist,
										noteText);

									notificationViewSmall.setOnClickPendingIntent(R.id.close, 
										exitIntent);
									notificationViewSmall.setOnClickPendingIntent(R.id.stop, 
										smallStopIntent);
									// Pause and play are bound to the same intent, so the receiver
									// gets one action for either button.
									notificationViewSmall.setOnClickPendingIntent(R.id.pause,
										smallPlayIntent);
									notificationViewSmall.setOnClickPendingIntent(R.id.play, 
										smallPlayIntent);

									// Expanded layout repeats the collapsed one and adds the track
									// title plus previous and next buttons.
									RemoteViews notificationView = new RemoteViews(
										AirService.instance().getPackageName(),
										R.layout.notification_large);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										notificationView.setViewPadding(R.id.notification_middle_layout,12,8,8,8);
									}									


									if(mediaObject.getAlbumArtURL() != null) {							
										if(URLUtil.isValidUrl(mediaObject.getAlbumArtURL())){
											notificationView.setImageViewUri(R.id.notification_image_iv,
												Uri.parse(mediaObject.getAlbumArtURL()));
										}
										else{
											Uri art_uri = Uri.fromFile(new File(
												mediaObject.getAlbumArtURL()));

											if(art_uri != null)
												notificationView.setImageViewUri(R.id.notification_image_iv,
													art_uri);
										}
									}
									else {
										notificationView.setImageViewResource(R.id.notification_image_iv,   														
											R.drawable.image_music_art_default);								
									}	

									notificationView.setTextViewText(R.id.notification_speaker,
										noteTitle);
									notificationView.setTextViewText(R.id.notification_artist,
										noteText);
									notificationView.setTextViewText(R.id.notification_track_title, subText);

									notificationView.setOnClickPendingIntent(R.id.close,
										exitIntent);
									notificationView.setOnClickPendingIntent(R.id.stop,
										stopIntent);
									notificationView.setOnClickPendingIntent(R.id.pause, 
										playIntent);
									notificationView.setOnClickPendingIntent(R.id.play, 	
										playIntent);
									notificationView.setOnClickPendingIntent(R.id.prev, 	
										prevIntent);
									notificationView.setOnClickPendingIntent(R.id.next, 	
										nextIntent);

									// Both views go through the receiver's updateContentView for
									// this renderer before the notification is posted.
									AirNotificationActionReceiver.updateContentView(notificationViewSmall, 
										dmr, false);
									AirNotificationActionReceiver.updateContentView(notificationView,
										dmr, false);

									Notification note = notificationBuilder.build();
									// The custom views are set on the built Notification,
									// replacing the builder's standard layout; the expanded view
									// is attached only on API 16 and later.
									note.contentView = notificationViewSmall;

									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										note.bigContentView = notificationView;
									}

									AirService.instance().startForeground(NOTIFICATION_ID, note);

									// Sent right after posting so the receiver can refresh the
									// notification for this renderer.
									Intent updateIntent = new Intent(AirController.instance()
								        .getApplication(), AirNotificationActionReceiver.class);
									updateIntent.putExtra(UUID, dmr.getUUID());
									updateIntent.setAction(UPDATE_ACTION);
									AirService.instance().sendBroadcast(updateIntent);

									ALog.d("AirNotification", 
										"AirService: startForeground with notification for DMR: " +
										dmr.getName());

									ALog.d("TwonkyService", 
										"AirService: startForeground with notification for DMR: " +
										dmr.getName());								

								}
								else{
									Notification note = new NotificationCompat.Builder(AirService
										.instance()).setSmallIcon(R.drawable.image_appicon_notification) 
										.setContentTitle(noteTitle).setContentText(noteText).setSubText(subText)
										.setContentIntent(pendingIntent).build();
									
									AirService.instance().startForeground(NOTIFICATION_ID, note);
								}

								return;
							}
							return;
						}
					}
				}
			}
			// No single track to show: each online renderer with a status URL has its web sources
			// refreshed synchronously on this thread, and the first one playing a WebViewSource
			// decides the notification.
			Set<AirDMR> onlineDMRs = AirController.instance().getOnlineDMRs();
			Iterator<AirDMR> networkDMRsIter = onlineDMRs.iterator();
			
			while(networkDMRsIter.hasNext()) {
				AirDMR dmr = networkDMRsIter.next();
				if(dmr.hasDeviceStatusURL()) {
					dmr.updateWebSourcesSynchronous(dmr.getDeviceStatusURL(), 0);
					
					if(dmr.getPlayingSourceAsCopy() != null){
						// getPlayingSourceAsCopy is called again, and this second result is the
						// one that is checked and used.
						DMRSource source = dmr.getPlayingSourceAsCopy();
						if(source != null && source instanceof WebViewSource) {				
							String noteTitle = source.getName();
							
							Notification note = new NotificationCompat.Builder(AirService
								.instance()).setSmallIcon(
									R.drawable.image_appicon_notification)
								.setContentTitle(dmr.getName())
								.setContentText(noteTitle)
								.setContentIntent(pendingIntent).
								build();
							AirService.instance().startForeground(NOTIFICATION_ID, note);							
							return;
						}
					}
				}							
							
			}

			// Fallback when nothing is playing: app title only, with a tap opening MainActivity.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				AirController.instance().getApplication());

			notificationBuilder.setSmallIcon(R.drawable.image_appicon_notification);

			notificationBuilder.setContentTitle(AirService.instance()
				.getResources().getString(R.string.airstudio));						

			PendingIntent contentIntent;
			Intent activityIntent = new Intent(AirController.instance() 
				.getApplication(), airstudioClass);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			contentIntent = 
				PendingIntent.getActivity(AirController.instance()
					.getApplication(), 0, activityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);				

			notificationBuilder.setContentIntent(contentIntent);
			AirService.instance().startForeground(NOTIFICATION_ID, notificationBuilder.build());

		}					
	}

	/**
	 * Clearing mCurrentTrackID makes the next goForeground rebuild the rich notification even for
	 * the same track.
	 */
	public static void goBackground() {
		if(AirService.instance() != null){
			ALog.d("TwonkyService", "Service going to background");

			AirService.instance().stopForeground(true);
			mCurrentTrackID = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ALog.d("TwonkyService", "AirService onStartCommand");
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Order matters: the controller is stopped and dropped first, then the flag is cleared and the
	 * thread joined. Any exception is logged rather than thrown.
	 */
	public void stopStack() {
		ALog.d("TwonkyService", 
			"stopStack::Twonky stack stopping...");
		try {			
			if(mTwonkyController != null) {
				mTwonkyController.stopStack();
				mTwonkyController = null;
			}
 
			ALog.d("TwonkyService", 
				"stopStack::Twonky stack stopped");

			mRunning = false;

			try {
				ALog.d("TwonkyService", 
					"stopStack::thread terminating...");
				// Waits at most one second, about one loop tick; if onCreate never ran, mThread is
				// null and the outer catch logs the exception.
				mThread.join(1000);
				ALog.d("TwonkyService", 
					"stopStack::thread terminated");

			} catch (InterruptedException e) {
				ALog.e("TwonkyService", "AirService::stopStack(): Thread didn't terminate in time.");
			}
		}		
		catch(Exception e){
			ALog.e("TwonkyService", 
				"stopStack::Exception:" + e.getMessage());

		}finally{
			ALog.d("TwonkyService", 
				"stopStack::AirService shutdown");

		}
	}

	@Override
	public void onDestroy() {		
		ALog.d("TwonkyService", 
			"onDestroy::AirService runFinalization");
		// System.exit ends the whole app process, not just this service.
		System.runFinalization();
		ALog.d("TwonkyService", 
			"onDestroy::AirService exit");

		System.exit(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		ALog.d("TwonkyService", 
			"Attempt to bind to AirService");
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	public static AirTwonkyController getTwonkyController() {
		return mTwonkyController;
	}

	/**
	 * Scans the running-services list for this class and returns its foreground flag, or false if
	 * it is not listed.
	 */
	public static boolean isServiceInForeground() {
	    ActivityManager manager = (ActivityManager) AirService.instance().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (AirService.class.getName().equals(service.service.getClassName())) {
	            return service.foreground;
	        }
	    }
	    return false;
	}
	
	public static String getVersion() {
	  	// Null before the controller exists or after stopStack.
	  	return mTwonkyController != null ? mTwonkyController.getVersion() : null;
	}
	
}
