package com.philips.airstack;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Set;

/* AirController
 *
 *  Application facing interface to AirMusic Foundation.  The application must call
 *  start() prior to accessing any AirMusic functionality.  When done, it should call
 *  shutdown(). 
 *  
 *  AirController maintains the set of AirDMR objects.  These are individual handles to the
 *  discovered AirMusic capable devices.  This controller contains routines to manipulate the
 *  sets of AirDMR and AirDMS objects.
 *  
 */

public class AirController {
     /**
      * Created on the first call to instance() and kept from then on; nothing here resets it.
      */
     private static AirController _instance = null;

     // Non-Philips DMRs are kept in TempAirDMRs until the first Philips DMR is found.
     private Set<AirDMR> AirDMRs = new HashSet<AirDMR>();
     /**
      * Once the first Philips DMR arrives, this set becomes the live AirDMRs set, and both fields
      * then refer to the same object.
      */
     private Set<AirDMR> TempAirDMRs  = new HashSet<AirDMR>();
     private Set<AirDMS> AirDMSs = new HashSet<AirDMS>();

     private Application mApp = null;
     private Intent mServiceIntent = null;

     private AirController() {
     }

     /* instance
      * 
      *  Returns the singleton instance of AirController
      */
     public static AirController instance () {
          if( _instance == null ) {
               _instance = new AirController();
          }
          return _instance;
     }

     /**
      * Null is ignored. Until AirService reports a Philips DMR as found, other DMRs only collect
      * in TempAirDMRs and nothing is broadcast. The first Philips DMR promotes that set, joins it
      * and triggers DMR_LIST_CHANGED. After that, every call broadcasts, even for a duplicate.
      */
     public void addDMR(AirDMR dmr) {
         synchronized (this) {
              if (dmr != null)  {
                  if (!AirService.isPhilipsDMRPreviouslyFound()) {
                      if (dmr.isPhilipsDMR()) {
                          AirService.setPhilipsDMRFound();
                          //Replace AirDMR set with Temp AirDMR set
                          AirDMRs = TempAirDMRs;

                          boolean added = AirDMRs.add(dmr);
                          if (added)
                              ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: added : DMR4a:" + dmr.getName());
                          else
                              ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: already exists : DMR4a:" + dmr.getName());

                          ALog.d(ALog.TAG_DEBUG, "addDMR+: " + dmr.getName() + ", uuid:" + dmr.getUUID());
                          AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), dmr.getUUID());
                      } else { //Non Philips DMR found - Add to Temp Set
                          // No broadcast here, so listeners do not see non-Philips DMRs until a
                          // Philips one has been found.
                          boolean added = TempAirDMRs.add(dmr);
                          if (added)
                              ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: added : TempDMR4:" + dmr.getName());
                          else
                              ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: already exists : TempDMR4:" + dmr.getName());


                          ALog.d(ALog.TAG_DEBUG, "Temp addDMR: " + dmr.getName() + ", uuid:" + dmr.getUUID());
                      }

                  } else { //A Philips DMR was already found - add directly
                      boolean added = AirDMRs.add(dmr);
                      if (added)
                          ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: added : DMR4b:" + dmr.getName());
                      else
                          ALog.d(ALog.TAG_SERVICE, "AirController()::addDMR: already exists : DMR4b:" + dmr.getName());

                      AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), dmr.getUUID());
                  }
              }
        }
     }
     
     public void addDMS(AirDMS dms) {
          synchronized( this ) {
               // Nothing is broadcast for DMS additions, and a DMS equal to one already held is
               // not added again.
               AirDMSs.add(dms);
         }
      }

     public IntentFilter getAllActionsFilter() {
    	 IntentFilter filter = new IntentFilter("DMR_LIST_CHANGED");
    	 filter.addAction("DMS_LIST_CHANGED");
    	 filter.addAction("WIFI_CONNECTED");
    	 filter.addAction("WIFI_NOT_CONNECTED");
    	 return filter;
     }
     
     /**
      * Returns a copy, like getOnlineDMRs(), so callers can iterate it while DMRs are added.
      */
     public Set<AirDMR> getDMRs() {
          synchronized( this ) {
               return new HashSet<AirDMR>(AirDMRs);
          }
     }

     /**
      * Returns a new set of the DMRs that are online at this moment. It is empty, never null, when
      * none are online.
      */
     public Set<AirDMR> getOnlineDMRs() {
          Set<AirDMR> onlineAirDMRs = new HashSet<AirDMR>();
          synchronized( this ) {
               for( AirDMR dmr : AirDMRs ) {
                    if( dmr.isOnline() ) {
                         onlineAirDMRs.add(dmr);
                    }
               }
               return onlineAirDMRs;
          }
     }

     public Set<AirDMS> getDMSs() {
          synchronized( this ) {
               return new HashSet<AirDMS>(AirDMSs);
          }
     }

     public Set<AirDMS> getOnlineDMSs() {
          Set<AirDMS> onlineAirDMSs = new HashSet<AirDMS>();
          synchronized( this ) {
               for( AirDMS dms : AirDMSs ) {
                    if( dms.isOnline() ) {
                    	onlineAirDMSs.add(dms);
                    }
               }
               return onlineAirDMSs;
          }
     }

     public AirDMR getDMR( String uuid ) {
          synchronized( this ) {
               // Matching uses equals() against a probe built from the uuid. Returns null when no
               // DMR matches.
               AirDMR probe = new AirDMR(uuid);
               for( AirDMR curDMR : AirDMRs ) {
                    if( curDMR.equals(probe) ) {
                         return curDMR;
                    }
               }
               return null;
         }
     }
     
     public AirDMS getDMS( String uuid ) {
          synchronized( this ) {
        	  AirDMS probe = new AirDMS(uuid);
               for( AirDMS curDMS : AirDMSs ) {
                    if( curDMS.equals(probe) ) {
                         return curDMS;
                    }
               }
               return null;
         }
     }

     public Application getApplication() {
    	 return mApp;
     }
     
     public void start( Application app ) {
    	 mApp  = app;
    	 // Only the first start() launches AirService. Later calls replace the Application but
    	 // leave the running service alone.
    	 if (mServiceIntent == null) {
	    	 mServiceIntent = new Intent(mApp.getApplicationContext(), AirService.class);
	    	 mApp.getApplicationContext().startService(mServiceIntent);
    	 }
     }

	/** We have this here instead of AirDMR since only the controller
	 * knows about all the AirDMRs.
	 * 
	 */
	public Set<AirDMR> getPlayingDMRs(){
		Set<AirDMR> playingDMRs = new HashSet<AirDMR>();
		synchronized (this) {
			// Uses the same monitor as getOnlineDMRs(), and Java locks are reentrant, so this
			// nested call cannot block on itself.
			Set<AirDMR> dmrs = getOnlineDMRs();
			for( AirDMR admr : dmrs ) {
				if( admr.isPlayingFromOurQueue() )
					playingDMRs.add(admr);
			}
			return playingDMRs;
		}
	}

	/** Returns the number of DMRs that are playing our queue 
	 * @return number of online DMRs playing our queue
	 */
	public int getNumPlayingDMRs() {
		Set<AirDMR> dmrs = getPlayingDMRs();
		return(dmrs != null) ? dmrs.size():0;
	}

     /** Stop the AirController and all it's services
	 * Don't call until the app is done.  i.e. in onDestroy()
	 * not onPause()
	 * 
	 */
	public void shutdown() {
		// Does nothing unless start() has run. Clearing the intent lets a later start() launch the
		// service again.
		if (mServiceIntent != null) {
			//Shutdown underlying stack 
			AirService.instance().stopStack();

			//Stop Android Service
			mApp.getApplicationContext().stopService(mServiceIntent);
			mServiceIntent = null;
		}
	}

	public void goBackgroundService() {
		AirService.goBackground();
	}
	
	public void goForegroundService() {
		// AirService.goForeground() runs on an AsyncTask worker thread, and any exception is
		// logged and dropped. The string argument is not used.
		new goForegroundAsynch().execute("");
	}

	/**
	 * True when any online DMR plays our queue. Failing that, it is true when any online DMR
	 * reports a playing source from getPlayingSourceAsCopy().
	 */
	public boolean shouldGoForegroundService() {
		int numPlaying = getNumPlayingDMRs();
		if (numPlaying > 0)
			return true;
		
		synchronized (this) {
			Set<AirDMR> dmrs = getOnlineDMRs();
			for( AirDMR admr : dmrs ) {
				DMRSource playing = admr.getPlayingSourceAsCopy();
				if (playing != null)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * This is a static nested class, so a pending task holds no reference to the controller.
	 */
	public static class goForegroundAsynch extends AsyncTask <Object, Void, String> {
		@Override
		protected void onPreExecute() {
			//Don't do anything
		}

		@Override
		protected String doInBackground(Object... params) {
			try {
				AirService.goForeground();
			}catch(Exception e) {
				ALog.e(ALog.TAG_ACTIVITY, "goForegroundAsynch():"+e.getMessage());
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			//Don't do anything
		}
		
		@Override
		protected void onPostExecute(String params) {
			//Not doing anything
		}
	}
	
	public Application getApp() {
		return mApp;
	}
   
	public String getVersion(){
		return AirService.getVersion();
	}
}
