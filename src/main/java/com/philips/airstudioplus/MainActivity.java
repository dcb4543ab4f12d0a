/*
 * Hosts the app's main screen: each layout replaces the fragment in one container, and the current
 * renderer (DMR) and media server (DMS) are held under separate locks. The last chosen renderer's
 * UUID is saved in shared preferences so getCurrentDMR can restore it later. Volume key presses
 * push target percentages onto a shared stack, and a worker thread sends only the newest one; the
 * worker is started in onResume and stopped in onPause. After each send, a VolumeTimer re-reads
 * the device volume ten seconds later. Back presses go first to a browse fragment, then pop the
 * back stack, and otherwise need a second press to exit or move the app to the background.
 */
package com.philips.airstudioplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.philips.airstack.ALog;
import com.philips.airstack.AirController;
import com.philips.airstack.AirDMR;
import com.philips.airstack.AirDMS;
import com.philips.airstack.AirIntents;
import com.philips.airstack.CustomWifiManager;
import com.philips.airstack.DMRSource;
import com.philips.airstack.WebViewSource;
import com.philips.airstudioplus.ews.WifiSetupActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Other code reaches the running activity through the static instance() and shutdown(). The back
 * stack, the dialog and the volume worker are all coordinated here.
 */
public class MainActivity extends AirFragmentActivity {
	/**
	 * Every layout is swapped into this one container, and every *OnTop check inspects the
	 * fragment found here.
	 */
	private static final int FRAGMENT_CONTAINER_ID 			= R.id.fragment_container;
	
	/**
	 * Preference key holding the UUID of the last renderer set through setCurrentDMR;
	 * restoreLastUsedDMR reads it back.
	 */
	public static final String LAST_USED_DMR 				= "com.philips.airstudio.lastUsedDMR";
	/**
	 * Sent by the back stack listener after each change that leaves a fragment in the container.
	 */
	public static final String ACTION_BACKSTACK_CHANGED 	= "com.philips.airstudioplus.actionbackstackchanged";
	/**
	 * Sent through broadcastWebViewLoadingStart and broadcastWebViewLoadingStop for listeners that
	 * track web view loading.
	 */
	public static final String ACTION_WEBVIEW_LOADINGSTART 	= "com.philips.airstudioplus.actionwebviewloadingstart";
	public static final String ACTION_WEBVIEW_LOADINGSTOP 	= "com.philips.airstudioplus.actionwebviewloadingstop";	
	/**
	 * VOLUME_SET is broadcast when VolumeTimer re-reads the device volume. The two key actions are
	 * broadcast after each hardware volume press.
	 */
	public static final String ACTIVITY_VOLUME_SET			= "VOLUME_SET";
	public static final String ACTIVITY_VOLUME_UP			= "HARDWARE_VOLUME_KEYUP";
	public static final String ACTIVITY_VOLUME_DOWN			= "HARDWARE_VOLUME_KEYDOWN";
	public static final String PHILIPS_REVERSE_DOMAIN               = "com.philips.airstudio";

	/**
	 * Read and written only while holding currentDMRLock. currentDMRNetwork is the SSID captured
	 * at the moment the renderer was set.
	 */
	private AirDMR currentDMR;
	private Object currentDMRLock = new Object();
	private String currentDMRNetwork;
	private AirDMS currentDMS;
	private Object currentDMSLock = new Object();
	private BrowseFragment mBrowseLocalFragment = null;
	private BrowseFragment mBrowseNetworkFragment = null;
	private Toast mToast = null;
	private AlertDialog mDialog = null;
	
	/**
	 * Reused across resumes; it is created once in onResume and stopped in onPause.
	 */
	private VolumeTimer mVolumeTimer = null;
	/**
	 * Shared by the key handlers, which push values, and the worker, which pops the top and
	 * discards the rest. Only the newest request is ever sent. mVolumeThread doubles as the
	 * monitor for wait/notify.
	 */
	private static Stack<Integer> mVolumeCommands = new Stack<Integer>();
	private static Thread mVolumeThread = null;
	/**
	 * Loop flag for the worker; it is cleared in onPause so the woken worker leaves its loop.
	 */
	private boolean mVolumeThreadRunning = false;
	/**
	 * False until getLastVolumeRequest has asked the current renderer for its volume once;
	 * setCurrentDMR resets it.
	 */
	private boolean mVolumeInitialised = false;
	
	/**
	 * Last requested or known volume in percent. It stays -1 until a renderer is set or a request
	 * is made.
	 */
	public int volumePercent = -1;
	
	private FragmentManager.OnBackStackChangedListener backStackListener;
	
	/**
	 * Armed by the first back press that would exit. It is disarmed in onResume and by every
	 * showFragment call.
	 */
	private boolean exitOnNextBack = false;
	/**
	 * While true, any new intent delivered to this activity is redirected to WifiSetupActivity.
	 */
	public static boolean wifiSetupRunning=false;
	
	/**
	 * Created lazily, from the application context or from the controller's application.
	 */
	public static SharedPreferences gPreferences = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Sherlock window features: indeterminate progress (5) and progress (2)
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features must be requested before super.onCreate and setContentView, or the
		// framework rejects them.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		super.onCreate(savedInstanceState);

		// Registered early so that instance(), used by other classes and by shutdown, returns this
		// activity.
		_instance = this;

		setContentView(R.layout.activity_main);
		
		ActionBar actionBar = getSupportActionBar();			
		if(actionBar!= null){
			actionBar.show();		
		}
		
		// Called for its side effect: it restores the last used renderer if that renderer is
		// online.
		getCurrentDMR();
		
		addFragmentBackStackListener();
		
		// The controller is started before the home layout is shown and before the Wi-Fi checks
		// run.
		AirController.instance().start( getApplication() );
		ALog.d( "Debug", "Start called on Twonky stack" );		
		showHomeLayout(false);
		showNoConnectionDialogIfNeeded();

		// Clear web view cache on start
		WebView clearView = new WebView(this);
		// A throwaway WebView is made only to call clearCache(true). That clears the cache shared
		// by all web views in the app, disk files included.
		clearView.clearCache(true);				
	}

	
	/**
	 * The intent's contents are ignored; only the wifiSetupRunning flag decides whether Wi-Fi
	 * setup is brought back to the front.
	 */
	@Override
	public void onNewIntent( Intent intent )	{
		ALog.d( "Activitie", ":::OnNewIntent on MainActivity" );
		
		if (wifiSetupRunning==true){
			Intent startWifiSetupActIntent = new Intent(getApplicationContext(), WifiSetupActivity.class);
			startWifiSetupActIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(startWifiSetupActIntent);
		}
		
		
	}
	
	
	/**
	 * Runs again after each back stack change through invalidateOptionsMenu. The up arrow shows
	 * only when the back stack has entries, and the help item is added on the home or player
	 * layout.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);

		FragmentManager fragMan = getSupportFragmentManager();
		if (fragMan != null) {
			if (fragMan.getBackStackEntryCount() == 0) {
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					ab.setHomeButtonEnabled(false);
					ab.setDisplayHomeAsUpEnabled(false);
				}
			} else {
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					ab.setHomeButtonEnabled(true);
					ab.setDisplayHomeAsUpEnabled(true);
				}
			}
			
			if(homeFragmentOnTop()){
				getSupportMenuInflater().inflate(R.menu.help, menu);
			}
			
			if(dmrPlayerFragmentOnTop()){
				getSupportMenuInflater().inflate(R.menu.help, menu);
			}
		}
		return true;
	}
	
	/**
	 * Unknown items go to the superclass. Every handled case returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRetVal = true;
		
		switch (item.getItemId()) {

		// The up arrow clears the whole back stack, which leaves the root home fragment in place.
		case android.R.id.home:
			clearBackStack();
			break;
		
		case R.id.action_wifisetup:

			Intent nwsIntent = new Intent(getApplicationContext(), WifiSetupActivity.class);
			nwsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(nwsIntent); 

			break;
		case R.id.action_about:
			Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
			startActivity(settingsIntent);
			break;

		// When neither the player nor home is on top, help is opened without a WHICH_HELP extra.
		case R.id.settings_help:	
			Intent i = new Intent(getApplicationContext(), AirHelpActivity.class);
			if(dmrPlayerFragmentOnTop()){
				i.putExtra(AirHelpActivity.WHICH_HELP, AirHelpActivity.HELP_PLAYER);
			}
			else if(homeFragmentOnTop()){
				showHomeLayout(false);			
				i.putExtra(AirHelpActivity.WHICH_HELP, AirHelpActivity.HELP_HOME);
			}		
			startActivity(i);
			break;

		case R.id.action_exit:
			ALog.d( "Activitie", "Exit action" );
			exitApp(true);
			break;
		// getCurrentDMR may restore the saved renderer here, so this can work even before a
		// renderer was picked in this session.
		case R.id.now_playing:
			if (getCurrentDMR() != null) {
				showNowPlayingLayout();
			}
			break;
		default:
			bRetVal = super.onOptionsItemSelected(item);
		}
		return bRetVal;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Stops the volume worker in a fixed order: clear the flag, stop the timer, wake the worker,
	 * then wait up to 500 ms for it to end. After that it stops status polling and hands the
	 * controller to the foreground service.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Cleared before the notify below, so the woken worker sees false and leaves its loop
		// instead of waiting again.
		mVolumeThreadRunning = false;
		if (mVolumeTimer != null) {
			mVolumeTimer.stop();
		}
		
		try {
			if (mVolumeThread != null) {
				// Wakes the worker if it waits for a request, so it sees it must stop.
				synchronized (mVolumeThread) {
					mVolumeThread.notify();
				}
				mVolumeThread.join(500); 	// Block this thread with deadline
			}
		} catch (InterruptedException e) {
			// Volume thread didn't terminate in time
			ALog.d("Player", "DMRPlayerFragment::onPause(): Thread didn't terminate in time.");
		}
		
		if (currentDMR != null) {
			currentDMR.stopAsyncWebSourcesPolling();
		}
		
		AirController.instance().goForegroundService();
	}
	
	/**
	 * Builds a new worker thread on every resume. Renderer status polling restarts only for
	 * renderers that expose a device status URL.
	 */
	@Override
	public void onResume() {
		this.exitOnNextBack = false;		
		super.onResume();			
		AirController.instance().goBackgroundService();
		
		if (mVolumeTimer == null) {
			mVolumeTimer = new VolumeTimer();
		}
		
		mVolumeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker sets its own running flag, so onPause must run after the thread has
				// started for the stop to take effect.
				mVolumeThreadRunning = true;
				
				while(mVolumeThreadRunning) {
					try {
						// The worker sleeps here until addToVolumeQueue, addToVolumeQueueUp or
						// addToVolumeQueueDown pushes a value, or onPause stops it, and notifies
						// on this same thread object. The check is made under that lock, so no
						// notify is lost between it and the wait.
						synchronized(mVolumeThread) {
							if (mVolumeCommands.empty() && mVolumeThreadRunning) {
								mVolumeThread.wait();
							}
						}
						
						// Check stack
						Integer volume = -1;
						// Pop then clear keeps only the newest request. For example, pushes of 40,
						// 42 and 44 result in 44 being sent and the other two dropped.
						synchronized (mVolumeCommands) {
							if (!mVolumeCommands.empty()) {
								volume = mVolumeCommands.pop();
								mVolumeCommands.clear();
							}
						}
						
						// Send the latest requested volume to the DMR
						if (volume != -1 && getCurrentDMR() != null) {
							// Tells the player fragment to ignore volume reports from the renderer
							// until VolumeTimer fires ten seconds after this send.
							DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = true;
							mVolumeTimer.start();
							getCurrentDMR().setVolume(volume);
						}
						
						// The 200 ms pause limits setVolume calls to about five per second,
						// however fast keys are pressed. Interrupts are swallowed, and the loop
						// ends only through the flag.
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					
				}
			}
		});
		
		mVolumeThread.start();
		
		showWifiDisabledDialogIfNeeded();
		if (currentDMR != null) {
			if (currentDMR.hasDeviceStatusURL()) {
				currentDMR.startAsyncWebSourcesPolling();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ALog.d( "Activitie", "MainActivity::onDestroy()" );
		super.onDestroy();
		
		AirController.instance().goForegroundService();
	}

	/**
	 * Returns null when no UUID is saved, when the controller does not know that UUID, or when
	 * that renderer is offline.
	 */
	public AirDMR getCurrentDMR() {
		synchronized (currentDMRLock) {
			// With no current DMR, the last used one (LAST_USED_DMR) is made current again once it
			// is online.
			if (currentDMR == null) {
				restoreLastUsedDMR();
			}
			return currentDMR;
		}
	}
	
	/**
	 * Runs while currentDMRLock is held by getCurrentDMR. setCurrentDMR takes the same lock again,
	 * which Java monitors allow. Mode 0 is Context.MODE_PRIVATE.
	 */
	private void restoreLastUsedDMR() {
		if (gPreferences == null) {
			gPreferences = getApplicationContext().getSharedPreferences(PHILIPS_REVERSE_DOMAIN, 0);
		}
		String lastUsedUUID = gPreferences.getString(LAST_USED_DMR, null);
		if (lastUsedUUID != null) {
			AirDMR lastUsed = AirController.instance().getDMR(lastUsedUUID);
			if (lastUsed != null && lastUsed.isOnline()) {
				setCurrentDMR(lastUsed);
			}
		}
	}
	public String getCurrentDMRNetwork(){
		synchronized (currentDMRLock) {
			return currentDMRNetwork;
		}
	}
	
	/**
	 * Persists the UUID, records the current SSID and reads the initial volume, then broadcasts
	 * VIEW_DMR_CHANGED outside the lock, even when null is passed. Any exception in the try block
	 * is swallowed, so later steps there are skipped: if the SSID lookup throws, the volume is not
	 * read.
	 */
	public void setCurrentDMR( AirDMR current ) {
		
		synchronized( currentDMRLock )	{
			
			currentDMR = current;
			if ( currentDMR != null )	{
				ALog.d( "Activitie", "Current DMR: " + currentDMR.getName());
				
				try {
				
					// persist last used DMR
					// From the application: instance() may not be a created activity yet (Wi-Fi setup started from the intro).
					if (gPreferences == null) {
						gPreferences = AirController.instance().getApp().getSharedPreferences(PHILIPS_REVERSE_DOMAIN, 0);
					}
					
					if (gPreferences != null) {
						// commit() writes synchronously, so the UUID is on disk before the
						// broadcast goes out.
						gPreferences.edit().putString(LAST_USED_DMR, current.getUUID()).commit();
					}
					
					//Store the mapping of the DMR with its SSID.
					currentDMRNetwork = CustomWifiManager.getSsidOfConnectedNetwork(MainActivity.instance());
					
					// Get inital volume
					this.volumePercent = currentDMR.getVolume();
					// Makes the next volume key press ask the new renderer for its level instead
					// of using a cached value.
					mVolumeInitialised = false;
					
				} catch (Exception e) {
				}
			}
			else	{
				currentDMRNetwork = null;
				ALog.d( "Activitie", "Current DMR to null");
			}
		}
		
		AirIntents.broadcastAction("VIEW_DMR_CHANGED", null);
	}

	public AirDMS getCurrentDMS() {
		synchronized (currentDMSLock) {
			return currentDMS;
		}
	}
	public void setCurrentDMS( AirDMS current ) {
		
		synchronized( currentDMSLock )	{
			
			currentDMS = current;
			ALog.d( "Activitie", "Current DMS: " + currentDMS.getName());
		}
	}
	
	public Set<AirDMR> getOnlineDMRs() {
		return AirController.instance().getOnlineDMRs();
	}
	public Set<AirDMS> getOnlineDMSs() {
		return AirController.instance().getOnlineDMSs();
	}
	
	/**
	 * Clears the stack first so home becomes the root content. With false it is not on the back
	 * stack, so back from home goes into the exit flow.
	 */
	public void showHomeLayout( boolean addToBackStack ) {
		ALog.d( "Activitie", "Show home layout called" );
		clearBackStack();
		Fragment sourcesFragment = ContentFragment.newInstance( ContentFragment.TYPE_HOME );
		showFragment( sourcesFragment, addToBackStack );
	}

	public void showDMRWebViewLayout( WebViewSource source ) {
		// Leaves a stack of depth one (home root plus web view), so a single back press returns to
		// home.
		showHomeLayout(false); //Passing a false to prevent showing a home page on the back press
		ALog.d( "Activitie", "Show DMRWebView layout called" );
		Fragment webViewFragment = ContentFragment.newWebViewInstance( ContentFragment.TYPE_DMRWEBVIEW, source );
		showFragment( webViewFragment, true );
	}
	
	/**
	 * Nothing happens when a web view already shows the same URL, which prevents stacking the same
	 * page twice.
	 */
	public void showEqualizerWebViewLayout( WebViewSource source ) {
		if(!dmrWebViewFragmentOnTop( source ))
		{			
			ALog.d( "Activitie", "Show showEqualizerWebViewLayout layout called" );
			Fragment webViewFragment = ContentFragment.newWebViewInstance( ContentFragment.TYPE_EQUALIZER, source );
			showFragment( webViewFragment, true );		
		}
	}
	
	/**
	 * Prefers the renderer's now-playing web page and falls back to the native player layout. That
	 * fallback is used when the refresh fails, the playing source is not a web source, the URL is
	 * null, or the URL fails to parse.
	 */
	public void showNowPlayingLayout() {
		DMRSource playingSource = null;
		String nowPlayingURL = null;

		synchronized(currentDMRLock)
		{
			if ((currentDMR != null) && (currentDMR.isOnline()))
			{
				final int UPDATE_TIMEOUT = 1500;

				long startTime = System.currentTimeMillis();
				// Blocks for up to 1500 ms while holding currentDMRLock, so other callers of
				// getCurrentDMR wait during the refresh.
				boolean bUpdateSuccess = currentDMR.updateWebSourcesSynchronous(null, UPDATE_TIMEOUT);
				if (bUpdateSuccess)
				{
					long endTime = System.currentTimeMillis();
					// Splits the elapsed milliseconds for the log; for example, 2345 ms is logged
					// as 2 seconds and 345 ms.
					int nSecondsElapsed = (int) (((endTime-startTime) / 1000));
					int nMSecondsElapsed = (int) (((endTime-startTime) % 1000));
					ALog.d("Activitie", "Successfully loaded JSON before opening Now Playing (" + nSecondsElapsed + "," + nMSecondsElapsed + "sec)");

					playingSource = currentDMR.getPlayingSourceAsCopy();

					nowPlayingURL = currentDMR.getNowPlayingURL();
				}
			}
		}

		if ((playingSource != null) && (playingSource instanceof WebViewSource)) {
			if (nowPlayingURL != null) {
				try {
					URL targetURL = new URL(nowPlayingURL);

					// Keeps the playing source's id and name but points the view at the
					// now-playing URL. If URL parsing throws, the return is skipped and the player
					// layout is shown.
					WebViewSource webViewSource = new WebViewSource(playingSource.getID(), playingSource.getName(), null, targetURL, false, false, false);          
					showDMRWebViewLayout(webViewSource);

					return;
				} catch (Exception ex) {
				}
			}

			//Playing source was WEB, but nowPlaying is not set --> show default layout
			showDMRPlayerLayout();
		} else {
			//No playing source in WEB --> show default layout
			showDMRPlayerLayout();
		}
	}

	/**
	 * Skips adding the player when it is already on top, so repeated taps do not stack copies.
	 */
	public void showDMRPlayerLayout() {
		if(!dmrPlayerFragmentOnTop() ) {
			ALog.d( "Activitie", "Show DRMPlayer layout called" );
			Fragment nowPlayFragment = ContentFragment.newInstance( ContentFragment.TYPE_DMRPLAYER );
			showFragment( nowPlayFragment, true );
		}
	}

	public void showDMRQueueLayout() {
		ALog.d( "Activitie", "Show DMRQueue layout called" );
		Fragment queueFragment = ContentFragment.newInstance( ContentFragment.TYPE_DMRQUEUE );
		showFragment( queueFragment, true );
	}

	/**
	 * If a browse fragment already exists and the player or equalizer is on top, this navigates
	 * back (once or twice) instead of pushing a new browse fragment. Otherwise the stack is
	 * rebuilt as home root plus the browse fragment.
	 */
	public void showBrowseLocalLayout() {		
		if( !browseLocalFragmentOnTop() ){
			ALog.d( "Activitie", "Show BrowseLocal layout called" );
			if (mBrowseLocalFragment != null) {
				if (dmrPlayerFragmentOnTop()) {
					onBackPressed();
					return;
				} else if (equalizerFragmentOnTop()) {
					onBackPressed();
					onBackPressed();
					return;
				}
			}
			showHomeLayout(false); //Passing a false to prevent showing a home page on the back press
			// showHomeLayout calls clearBackStack, which nulls the cached fragment, so a new one
			// is created here whenever a fragment manager is present.
			if (mBrowseLocalFragment == null) {
				mBrowseLocalFragment = BrowseFragment.newInstance( BrowseFragment.TYPE_LOCAL );
			}
			showFragment( mBrowseLocalFragment, true );
		}
	}

	/**
	 * Same flow as showBrowseLocalLayout, applied to network browsing and its own cached fragment.
	 */
	public void showBrowseNetworkLayout() {
		if( !browseNetworkFragmentOnTop() ){
			ALog.d( "Activitie", "Show BrowseNetwork layout called" );
			if (mBrowseNetworkFragment != null) {
				if (dmrPlayerFragmentOnTop()) {
					onBackPressed();
					return;
				} else if (equalizerFragmentOnTop()) {
					onBackPressed();
					onBackPressed();
					return;
				}
			}
			showHomeLayout(false); //Passing a false to prevent showing a home page on the back press
			if (mBrowseNetworkFragment == null) {
				mBrowseNetworkFragment = BrowseFragment.newInstance( BrowseFragment.TYPE_NETWORK );
			}
			showFragment( mBrowseNetworkFragment, true );
		}
	}

	/**
	 * Returns the commit result, which is the back stack entry id when added and negative
	 * otherwise, or -1 when the transaction could not be made or commit threw. commit throws
	 * IllegalStateException once the activity state has been saved, and that is caught here.
	 */
	private synchronized int showFragment( Fragment fragment, boolean addToBackStack ) {

		int retVal = -1;

		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan != null ) {

			FragmentTransaction fragTrans = fragMan.beginTransaction();
			if( fragTrans != null ) {
				fragTrans.replace( FRAGMENT_CONTAINER_ID, fragment );
				if( addToBackStack ) {
					fragTrans.addToBackStack( null );
					ALog.d("Activitie", "Added fragment to back stack: " + fragment.getClass());
				}

				try {
					retVal = fragTrans.commit();
					ALog.d("Activitie", "Added new fragment: " + fragment.getClass());
				} catch (Exception e) {
					ALog.e("Activitie", "Illegal state exception caught on swapping fragments");
				}

				// Any navigation disarms a pending double-back exit.
				exitOnNextBack = false;
			}
		}

		return retVal;
	}

	/**
	 * Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry and
	 * keeps only the root fragment. The pop is asynchronous, so a replace committed right after it
	 * is applied after the pop.
	 */
	private synchronized void clearBackStack() {
		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan != null ){
			fragMan.popBackStack( (String)null, FragmentManager.POP_BACK_STACK_INCLUSIVE );			
			mBrowseLocalFragment = null;
			mBrowseNetworkFragment = null;
			// Broadcasts DMR_SOURCES_UPDATED for the current renderer so source lists refresh when
			// the app returns to home.
			AirDMR dmr = getCurrentDMR();
			if( dmr != null)
			      AirIntents.broadcastAction(AirIntents.createDeviceAction(dmr.getUUID(),"DMR_SOURCES_UPDATED"), dmr.getUUID());
		}
	}

	public synchronized boolean dmrWebViewFragmentOnTop( WebViewSource source ) {
		boolean retVal = false;

		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan == null ){
			return retVal;
		}

		Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
		if( currentFragment == null ){
			return retVal;
		}        
		else if( currentFragment instanceof DMRWebViewFragment )
		{
			String currentURL = ((DMRWebViewFragment)currentFragment).getWebViewURL();
			if(source == null)
				retVal = true;
			else if( source.getTargetURL().toString().equals( currentURL ))
				retVal = true;
		}        
		else if( currentFragment instanceof ContentFragment )
		{
			// Only the DMR web view (1) and equalizer web view (4) layouts hold a web view
			if(((ContentFragment)currentFragment).getType() != ContentFragment.TYPE_DMRWEBVIEW && ((ContentFragment)currentFragment).getType() != ContentFragment.TYPE_EQUALIZER )
				return retVal;
			
			String currentURL = ((ContentFragment)currentFragment).getWebViewURL();
			if(source == null)
				retVal = true;
			else if( source.getTargetURL().toString().equals( currentURL ))
				retVal = true;
		} 
		else 
		{
			return retVal;
		}

		return retVal;
	}

	/**
	 * Builds a temporary source from the renderer's sound settings URL, because only its URL is
	 * used in the comparison. The result is false when there is no renderer or URL, or when the
	 * URL does not parse.
	 */
	public synchronized boolean equalizerFragmentOnTop() {
		boolean retVal = false;
		AirDMR dmr = getCurrentDMR();   
		if( dmr == null ){
			return retVal;
		}

		String targetURL = dmr.getSoundSettingsURL();
		if( targetURL == null ){
			return retVal;
		}
		URL tempURL = null;
		try {
			tempURL = new URL( targetURL );
		} catch ( MalformedURLException e ){
			return retVal;
		}
		WebViewSource source = new WebViewSource( dmr.getUUID(), getResources().getString( R.string.equalizer ), null, tempURL, false, false, false );
		retVal = dmrWebViewFragmentOnTop( source );
		return retVal;
	}

	private synchronized boolean dmrPlayerFragmentOnTop() {
		boolean retVal = false;

		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan == null ){
			return retVal;
		}
		Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
		if( currentFragment == null ){
			return retVal;
		}
		// Both a DMRPlayerFragment and a ContentFragment of player type count as the player being
		// on top.
		if( currentFragment instanceof DMRPlayerFragment )
		{
			retVal = true;
		}else if( currentFragment instanceof ContentFragment ){             
			if(((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_DMRPLAYER)
				retVal = true;
		}
		
		return retVal;
	}
	
	public synchronized boolean homeFragmentOnTop() {
		boolean retVal = false;

		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan == null ){
			return retVal;
		}
		Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
		if( currentFragment == null ){
			return retVal;
		}
		if( currentFragment instanceof ContentFragment )
		{            
			if(((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_HOME)
				retVal = true;
		}
		
		return retVal;
	}

	private synchronized boolean browseLocalFragmentOnTop() {
		boolean retVal = false;

		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan == null ){
			return retVal;
		}
		Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
		if( currentFragment == null ){
			return retVal;
		}
		if( currentFragment instanceof BrowseFragment )
		{
			if(((BrowseFragment)currentFragment).getType() == BrowseFragment.TYPE_LOCAL)
				retVal = true;
		}
		return retVal;
	}

	private synchronized boolean browseNetworkFragmentOnTop() {
		boolean retVal = false;

		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan == null ){
			return retVal;
		}
		Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
		if( currentFragment == null ){
			return retVal;
		}
		if( currentFragment instanceof BrowseFragment )
		{
			if(((BrowseFragment)currentFragment).getType() == BrowseFragment.TYPE_NETWORK)
				retVal = true;
		}
		return retVal;
	}

	/**
	 * Order matters: a browse fragment first tries its own back navigation. If it cannot go back,
	 * the whole stack is cleared to home; otherwise one entry is popped; with an empty stack the
	 * exit flow starts.
	 */
	@Override
	public synchronized void onBackPressed()	{
		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan != null ) 	{

			Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
			boolean backNavHandled = false;
			if( currentFragment != null ) {
				if( currentFragment instanceof BrowseFragment )	{
					backNavHandled = ((BrowseFragment)currentFragment).handleBackNavigation();
					if( !backNavHandled ){
						if(((BrowseFragment)currentFragment).getType() == BrowseFragment.TYPE_LOCAL){
							mBrowseLocalFragment = null;
							clearBackStack();
							return;
						}
						else if(((BrowseFragment)currentFragment).getType() == BrowseFragment.TYPE_NETWORK){
							mBrowseNetworkFragment = null;
							clearBackStack();
							return;
						}
						
					}
				}
			}

			if( !backNavHandled ) {
				if( fragMan.getBackStackEntryCount() > 0 )	{
					fragMan.popBackStack();
					backNavHandled = true;
				}
			}

			if( !backNavHandled ) {
				exitApp(false);
			}
		}
	}

	/**
	 * forceShutdown skips the double press. Otherwise the first call arms the flag and shows a
	 * toast, and the next call cancels that toast. Then it either moves the task back, when the
	 * controller runs as a background service, or shuts down.
	 */
	public void exitApp( boolean forceShutdown ){
		if( forceShutdown ){
			shutdown(MainActivity.this);
		}
		else if( !this.exitOnNextBack ) {
			this.exitOnNextBack = true;
			
			if (AirController.instance().shouldGoForegroundService()) {
				mToast = Toast.makeText(this, R.string.toast_backgroundapp_doubleback, Toast.LENGTH_SHORT);
				mToast.show();
			} else {
				mToast = Toast.makeText(this, R.string.toast_exitapp_doubleback, Toast.LENGTH_SHORT);
				mToast.show();
			}
		}
		else 
		{
			if( mToast != null ){
				mToast.cancel();
			}
			
			if (AirController.instance().shouldGoForegroundService()) {
				moveTaskToBack( true );		// Send to back when in background service mode
			} else {
				shutdown(MainActivity.this);		
			}
		}
	}
	
	/**
	 * Pops exactly one entry, and only when a browse fragment is on top.
	 */
	public synchronized void removeBrowseFragments() {	
		FragmentManager fragMan = getSupportFragmentManager();
		if( fragMan != null ) 	{
			Fragment currentFragment = fragMan.findFragmentById( FRAGMENT_CONTAINER_ID );
			if( currentFragment instanceof BrowseFragment ){
				fragMan.popBackStack();
			}
		}
	}

	/**
	 * Registers the listener once; later calls see backStackListener set and do nothing.
	 */
	private synchronized void addFragmentBackStackListener(){
		if( backStackListener == null ){
			backStackListener = new FragmentManager.OnBackStackChangedListener() {
				@Override
				@SuppressLint("NewApi")
				public void onBackStackChanged() {
					FragmentManager FragMan = getSupportFragmentManager();

					Fragment currentFragment = FragMan.findFragmentById(FRAGMENT_CONTAINER_ID);
					if (currentFragment != null) {
						// Compares the exact class, so a ContentFragment subclass is logged
						// through the else branch.
						if (currentFragment.getClass() == ContentFragment.class) {
							ALog.d("BackStack", "Fragment back stack changed - currentFragment: ContentFragment " + ((ContentFragment)currentFragment).getArguments().getInt("com.philips.airstudio.fragmenttypekey"));
						} else {
							ALog.d("BackStack", "Fragment back stack changed - currentFragment: "
									+ FragMan.findFragmentById(FRAGMENT_CONTAINER_ID).getClass());
						}
						ALog.d("BackStack", "Entries in backstack: " + FragMan.getBackStackEntryCount());

						// Back on the home layout
						if(currentFragment instanceof ContentFragment && ((ContentFragment)currentFragment).getType() == ContentFragment.TYPE_HOME ){
							// Re-checks Wi-Fi every time the user lands back on home.
							showNoConnectionDialogIfNeeded();
							setTitle(R.string.sources_screen_title);														
						}						
						// Rebuilds the menu so the up arrow and help item match the new top
						// fragment.
						invalidateOptionsMenu();
						sendBroadcast(new Intent(ACTION_BACKSTACK_CHANGED));
					}
				}
			};
			FragmentManager fragMan = getSupportFragmentManager();
			fragMan.addOnBackStackChangedListener( backStackListener );
		}
	}

	/**
	 * Sets an absolute volume. It must run after onResume has created the worker, because it
	 * synchronizes on mVolumeThread.
	 */
	public void addToVolumeQueue(int vol) {
		synchronized(mVolumeCommands) {
			volumePercent = vol;
			mVolumeCommands.push(vol);
			ALog.d("Activitie", "addToVolumeQueue pushed volume:" + vol);
		}
		
		synchronized (mVolumeThread) {
			mVolumeThread.notify();
		}		
	}
	
	/**
	 * Steps up by 2 from the last request and caps at 100: 97 becomes 99, while 98 and 100 both
	 * become 100.
	 */
	private void addToVolumeQueueUp() {
		volumePercent = getLastVolumeRequest();
		synchronized(mVolumeCommands) {
			if (volumePercent < 98) {
				volumePercent += 2;
			} else {
				volumePercent = 100;
			}
			mVolumeCommands.push(volumePercent);
		}
		
		synchronized (mVolumeThread) {
			mVolumeThread.notify();
		}
	}
	
	/**
	 * Steps down by 2 and stops at 0: 5 becomes 3, 2 and 1 become 0, and 0 stays 0.
	 */
	private void addToVolumeQueueDown() {
		volumePercent = getLastVolumeRequest();
		synchronized(mVolumeCommands) {
			if (volumePercent > 0) {
				if (volumePercent > 2) {
					volumePercent -= 2;
				} else {
					volumePercent = 0;
				}
			}
			mVolumeCommands.push(volumePercent);
		}
		
		synchronized (mVolumeThread) {
			mVolumeThread.notify();
		}
	}
	
	/**
	 * A pending request on the stack wins, so rapid presses build on values not yet sent: with 44
	 * on top, an up press pushes 46. With an empty stack, the first call after setCurrentDMR asks
	 * the renderer and later calls use volumePercent.
	 */
	private int getLastVolumeRequest() {
		// Reads the value from the thread stack.
		// If not available uses the UI cached value.
		synchronized(mVolumeCommands) {
			if (!mVolumeCommands.empty()) {
				return mVolumeCommands.peek();
			}
		}		
		
		int lastVol;
		if (!mVolumeInitialised && currentDMR != null) {
			mVolumeInitialised = true;
			lastVol = currentDMR.getVolume();
		} else {
			lastVol = volumePercent;
		}
		
		return lastVol;
	}
	
	/**
	 * Volume keys are always consumed, so the system volume does not change and only the
	 * renderer's volume is stepped. Back is also consumed when any web view is on top.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bConsume = true;
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			
			addToVolumeQueueDown();			
			
			Intent volumeDown = new Intent();
			volumeDown.setAction(ACTIVITY_VOLUME_DOWN);
			sendBroadcast(volumeDown);
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			
			addToVolumeQueueUp();			
			
			Intent volumeUp = new Intent();
			volumeUp.setAction(ACTIVITY_VOLUME_UP);
			sendBroadcast(volumeUp);		
		}
		else if ((keyCode == KeyEvent.KEYCODE_BACK) && dmrWebViewFragmentOnTop( null ))
		{
			// Webviews handle their own back keys
		}
		else{
			bConsume = super.onKeyDown(keyCode, event);
		}
		return bConsume;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bConsume = true;
		
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			// Volume keys are handled in onKeyDown
		}
		else{
			// Any key release other than volume, not only back, pops the equalizer view when it is
			// on top.
			if(equalizerFragmentOnTop()){
				onBackPressed();
			}
			else if (dmrWebViewFragmentOnTop( null ))
			{
				// Webviews handle their own keys
			}
			else {
				bConsume = super.onKeyUp(keyCode, event);
			}
		}
		return bConsume;
	}

	/**
	 * Returns the activity registered in onCreate. If none is registered, it constructs and caches
	 * a new instance.
	 */
	public static MainActivity instance()	{
		if ( _instance == null )		{
			_instance = new MainActivity();
		}
		return _instance;
	}
	private static MainActivity _instance;
	
	/**
	 * The spinner and toast appear on the caller's thread, with failures ignored. The controller
	 * shutdown, which may block, and finishing the activity then run on a new thread.
	 */
	public static void shutdown(final SherlockFragmentActivity activity){
		ALog.d("Activitie","shutdown:initiated...");
		
		try
		{
			activity.setSupportProgressBarIndeterminateVisibility(true);
			String toast_text = activity.getResources().getString(R.string.toast_shutting_down);
			Toast.makeText(activity, toast_text, Toast.LENGTH_SHORT).show();
		}
		catch( Exception e )
		{				
		}
		
		Thread thread = new Thread( new Runnable(){
			@Override
			public void run() {
				try{
					ALog.d("Activitie","shutdown:in progress");
					AirController.instance().shutdown();
					ALog.d("Activitie","shutdown:complete");
					
					MainActivity.instance().finish();
					ALog.d("Activitie","shutdown:Activity finished");
				}
				catch(Exception e){
					ALog.e("Activitie", "shutdown:" + e.getMessage());
				}								
			}			
		});
		
		thread.start();				
    }
	
	/**
	 * Dismisses the tracked dialog first, so mDialog refers to at most one dialog. Each %s in the
	 * title is replaced with the renderer's name, or with a generic name when it is null.
	 */
	public void showDMROfflineDialog(AirDMR dmr) {	
		
		if (mDialog != null) {
			mDialog.dismiss();
		}
		ALog.d( "BrowseLocal", "Showing DMR offline dialog");
		
		String title = getResources().getString(R.string.device_offline_title);
		title = title.replace("%s", dmr == null ? getResources().getString(R.string.dmroffline_genericname_text) : dmr.getName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(R.string.device_offline_text).setPositiveButton(R.string.gen_txt_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		mDialog = builder.show();		
	}
	
	public void showDMROfflineToast(AirDMR dmr) {
		String title = getResources().getString(R.string.device_offline_title);
		title = title.replace("%s", dmr == null ? getResources().getString(R.string.dmroffline_genericname_text) : dmr.getName() );
		Toast.makeText(MainActivity.this, title, Toast.LENGTH_LONG).show();		
	}
	
	public void showDMSOfflineToast(AirDMS dms) {
		String title = getResources().getString(R.string.device_offline_title);
		title = title.replace("%s", dms == null ? getResources().getString(R.string.dmsoffline_genericname_text) : dms.getName() );
		Toast.makeText(MainActivity.this, title, Toast.LENGTH_LONG).show();		
	}
	
	/**
	 * Checks in order: Wi-Fi off, Wi-Fi not connected, then the install network check; the first
	 * that matches shows its dialog. The previous dialog is dismissed either way, so when all
	 * checks pass no dialog remains.
	 */
	private void showNoConnectionDialogIfNeeded() {
		
		if( mDialog != null ){
			mDialog.dismiss();
		}
		
		if (!CustomWifiManager.isWifiOn(this)) {
			
			// Building dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.wifi_disabled_title)
				   .setMessage(R.string.wifi_disabled_description)
				   .setPositiveButton(R.string.open_wifi_settings,
					   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						   }
					   });
			builder.setCancelable(true);
			mDialog = builder.show();
			
		} else if (!CustomWifiManager.isWifiConnectedToANetwork(this)) {
			
			// Building dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.wifi_not_connected_title)
				   .setMessage(R.string.wifi_not_connected_description)
				   .setPositiveButton(R.string.open_wifi_settings,
					   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						   }
					   });
			builder.setCancelable(true);
			mDialog = builder.show();
			
		} else if (CustomWifiManager.isConnectedToPhilipsInstallNetwork(this)) {
			
			// Building dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.connected_to_philips_install_title)
				   .setMessage(R.string.connected_to_philips_install_description)
				   .setPositiveButton(R.string.open_wifi_settings,
					   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						   }
					   });
			builder.setCancelable(true);
			mDialog = builder.show();	
			
		} 
	}
	
	/**
	 * Unlike the home check, this only looks at Wi-Fi being off, and it keeps any existing dialog
	 * while Wi-Fi is on.
	 */
	public void showWifiDisabledDialogIfNeeded() {
		if (!CustomWifiManager.isWifiOn(this)) {
			
			if( mDialog != null ){
				mDialog.dismiss();
			}
			
			// Building dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.wifi_disabled_title)
				   .setMessage(R.string.wifi_disabled_description)
				   .setPositiveButton(R.string.open_wifi_settings,
					   new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
						   }
					   });
			builder.setCancelable(true);
			mDialog = builder.show();
		}
	}
	
	public void broadcastWebViewLoadingStart() {
		sendBroadcast(new Intent(ACTION_WEBVIEW_LOADINGSTART));
	}
	
	public void broadcastWebViewLoadingStop() {
		sendBroadcast(new Intent(ACTION_WEBVIEW_LOADINGSTOP));
	}
	
	/**
	 * True only when both SSIDs are known, the device is connected, and the SSIDs are equal.
	 */
	public boolean connectedToCurrentDMRNetwork() {
		boolean outcome = false;
		boolean connectedToAnyNetwork = CustomWifiManager
				.isWifiConnectedToANetwork(this);
		String currentDMRNetworkSSID = getCurrentDMRNetwork();
		String currentNetworkSSID = CustomWifiManager.getSsidOfConnectedNetwork(this); 
		if ((currentDMRNetworkSSID != null) && (currentNetworkSSID != null) && connectedToAnyNetwork) {
			if (currentNetworkSSID.equals(currentDMRNetworkSSID)) {
				outcome = true;
			}
		}
		
		return outcome;
	}
	
	/**
	 * If either SSID is unknown, this and connectedToCurrentDMRNetwork both return false, so the
	 * two are not opposites.
	 */
	public boolean connectedToDifferentNetworkThanCurrentDMR() {
		boolean outcome = false;
		boolean connectedToAnyNetwork = CustomWifiManager.isWifiConnectedToANetwork(this);
		
		String currentDMRNetworkSSID = getCurrentDMRNetwork();
		String currentNetworkSSID = CustomWifiManager.getSsidOfConnectedNetwork(this);
		
		//If we are connected to any network then only we need to do the comparision
		if ((currentDMRNetworkSSID != null) && (currentNetworkSSID != null) && connectedToAnyNetwork) {
			//If the connected SSID is not same as the one on which DMR resides, then return true
			if (!(currentNetworkSSID.equals(currentDMRNetworkSSID))) {
				outcome = true;
			}
		}
		return outcome;
	}
	
	/**
	 * One-shot 10,000 ms timer. Each start cancels the pending run, so sends at 0 s and 4 s lead
	 * to one re-read at 14 s. When it fires, it clears the ignore flag on the UI thread, reads the
	 * device volume and broadcasts VOLUME_SET.
	 */
	private class VolumeTimer {
		
		private Timer mVolumeTimer = new Timer();
		private TimerTask mVolumeTimerTask = null;
		
		public VolumeTimer() {

		}
		
		private void init() {
			
			// A new TimerTask is built for each start because a TimerTask cannot be scheduled
			// twice.
			mVolumeTimerTask = new TimerTask() {
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AirDMR dmr = getCurrentDMR();
							if ( dmr != null) {
								DMRPlayerFragment.bIgnoreVolumeChangesFromDMR = false;
								volumePercent = dmr.getVolume();
								Intent intent = new Intent();
								intent.setAction(MainActivity.ACTIVITY_VOLUME_SET);
								sendBroadcast(intent);
							}
						}
					});
				}
			};
			
		}
		
		public synchronized void start() {
			stop();
			init();
			// A cancelled Timer accepts no new tasks, so every start creates a new one.
			mVolumeTimer = new Timer();
			mVolumeTimer.schedule(mVolumeTimerTask, 10000);
		}
		
		/**
		 * Nulls the timer after cancelling, so a second call does nothing.
		 */
		public synchronized void stop() {
			if (mVolumeTimer != null) {
				mVolumeTimer.cancel();
				mVolumeTimer.purge();
				mVolumeTimer = null;
			}
		}
	}
	
	
}
