/*
 * Runs a Twonky media-control stack for the app and keeps registries of the media servers (DMS)
 * and renderers (DMR) it finds on the network. The constructor starts a message-loop thread and
 * initializes the stack. discoverDMSs and discoverDMRs each create a context whose listener
 * callbacks look devices up by device ID, fall back to bookmark matching when the ID is missing,
 * mark entries online or offline, and broadcast a list-changed action. Entries are never removed
 * from the two sets, so a device seen again is reloaded rather than duplicated. Two monitors are
 * used: this guards the device sets, and lock guards stack init, run-state checks and server
 * callbacks.
 */
package com.philips.airstack;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pv.twonky.mediacontrol.Bookmark;
import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.MediaControl.RunState;
import com.pv.twonky.mediacontrol.MediaControlResult;
import com.pv.twonky.mediacontrol.MediaControlSettings;
import com.pv.twonky.mediacontrol.MediaControlSettings.LogLevel;
import com.pv.twonky.mediacontrol.MediaControlSettings.LogSource;
import com.pv.twonky.mediacontrol.MediaControlStatusListener;
import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.RendererStatusAdapter;
import com.pv.twonky.mediacontrol.ServerContext;
import com.pv.twonky.mediacontrol.ServerStatusAdapter;
import com.pv.twonky.mediacontrol.TraceMode;
import com.pv.twonky.mediacontrol.impl.PlatformUtils;
import com.pv.twonky.metadata.DeviceMetadata;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Receives Twonky's run-state, network, restart and critical-error callbacks once initTwonky
 * registers it as state listener; every one of those handlers only logs.
 */
class AirTwonkyController implements MediaControlStatusListener {

    /**
     * Name passed to installLicense; if installing it throws IOException, initTwonky returns false
     * before MediaControl is initialised.
     */
    private static final String TWONKY_LICENSE = "twonkyLicense.zip";

    /**
     * Static and reassigned on the loop thread each time a LooperThread runs, not in the
     * constructor, so sendToHandler and stopStack always target the newest loop.
     */
    private static Messenger mMessenger;
    /**
     * Self-reference handed to each DeviceHandler created inside LooperThread.
     */
    private AirTwonkyController mAirTwonkyController;
    /**
     * Holds the controller only weakly, so the handler does not keep it reachable. The handler
     * built in LooperThread is an anonymous subclass whose handleMessage replaces this one
     * entirely.
     */
    private static class DeviceHandler extends Handler {
        private final WeakReference<AirTwonkyController> mController;

        DeviceHandler(AirTwonkyController controller) {
            mController = new WeakReference<AirTwonkyController>(controller);
        }
        @Override
        public void handleMessage(Message msg) {
            AirTwonkyController controller = mController.get();
            if (controller != null) {
                handleMessage(msg);
            }
        }
    }

    /**
     * Prepares a looper, publishes a Messenger for it and loops until a STOP_STACK message quits
     * it; the thread then ends, which is what the join in stopStack and the isAlive check in
     * startTwonky rely on.
     */
    class LooperThread extends Thread {
        public void run() {
            Looper.prepare();
            mMessenger = new Messenger(new DeviceHandler(mAirTwonkyController) {
                public void handleMessage(Message msg) {
                    try {
                        // msg.what must be a NetworkEvent ordinal: STOP_STACK.ordinal() is 1 and
                        // netEvent[1] is STOP_STACK. An out-of-range value throws, and the catch
                        // below logs it.
                        switch (AirTwonkyController.netEvent[msg.what]) {
                            case DOWNLOAD_ICON:
                                // msg.obj must be an AirDevice; the icon download then runs on
                                // this loop thread instead of the sender's thread.
                                AirDevice device = (AirDevice) msg.obj;
                                device.downloadIcon();
                                break;
                            case STOP_STACK:
                                // Quitting makes Looper.loop() return, so run() finishes and the
                                // thread dies.
                                Looper.myLooper().quit();
                                break;
                        }
                    } catch (Exception e) {
                        // A failed message is only logged, and the loop keeps serving later
                        // messages.
                        ALog.d("TwonkyAccess", "AirTwonkyController::handleMessage exception:" + e.getMessage());
                    }

                }
            });
            Looper.loop();
        }
    }

    /**
     * Constant order is part of the message protocol, because senders put the ordinal into
     * Message.what; reordering changes which event a given what selects.
     */
    public enum NetworkEvent {
        DOWNLOAD_ICON,
        STOP_STACK,
    }

    /**
     * Cached values() array, so each message lookup indexes it instead of allocating a new array.
     */
    static NetworkEvent[] netEvent = NetworkEvent.values();

    private LooperThread mLooper = null;
    /**
     * Replaced by every discoverDMSs call and closed and nulled by stopStack; the server callbacks
     * read this field, not their sc argument.
     */
    private ServerContext serverContext;
    /**
     * Same life cycle as serverContext: replaced by discoverDMRs and closed and nulled by
     * stopStack.
     */
    private RendererContext rendererContext;
    /**
     * Serializes stack init, run-state queries and the server callbacks; it is distinct from the
     * monitor on this that guards the device sets.
     */
    private Object lock = new Object();
    /**
     * Every read, scan or add of either set synchronizes on this.
     */
    private Set<AirTwonkyDMR> AirTwonkyDMRs = new HashSet<AirTwonkyDMR>();
    private Set<AirTwonkyDMS> AirTwonkyDMSs = new HashSet<AirTwonkyDMS>();

    private Application mApp;

    /**
     * The loop thread is started before startTwonky, so startTwonky finds it alive and does not
     * create a second one.
     */
    public AirTwonkyController(Application application) {
        mApp = application;
        mAirTwonkyController = this;

        mLooper = new LooperThread();
        mLooper.start();

        startTwonky();

    }


    /**
     * Tears down in order: quit the loop thread, stop and close renderers, take servers offline,
     * release Wi-Fi locks, close both contexts, then stop MediaControl.
     */
    public void stopStack() {

        // When the run state is already STOPPED the whole teardown is skipped, so a second call
        // does nothing.
        if(!MediaControl.getRunState().equals(MediaControl.RunState.STOPPED)) {
            ALog.d("TwonkyAccess", "Stopping Twonky...");
            try {
                Message msg=new Message();
                msg.what=AirTwonkyController.NetworkEvent.STOP_STACK.ordinal();
                mMessenger.send(msg);
                ALog.d("TwonkyAccess", "stopStack::sentMessage");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // If the loop thread has not ended within the bounded wait, teardown still continues.
            try {
                ALog.d("TwonkyAccess", "stopStack::waiting for looper...");
                mLooper.join(1000);//Bounded wait so stopping doesn't block indefinitely.
                ALog.d("TwonkyAccess", "stopStack::looper finished");
            } catch (InterruptedException e) {
                e.printStackTrace();
                ALog.e("TwonkyAccess", "stopStack::exception" + e.getMessage());
            }

            ALog.d("TwonkyAccess", "stopStack::stopping DMRs...");
            synchronized (this) {
                // Only renderers playing from our queue are stopped, but every renderer is closed;
                // the entries stay in the set for later rediscovery.
                for (AirTwonkyDMR airTwonkyDMR : AirTwonkyDMRs) {
                    if(airTwonkyDMR.isPlayingFromOurQueue()) {
                        airTwonkyDMR.stop();
                    }
                    airTwonkyDMR.close();
                }
            }

            ALog.d("TwonkyAccess", "stopStack::stopping DMSs...");
            synchronized (this) {
                for (AirTwonkyDMS airTwonkyDMS : AirTwonkyDMSs) {
                    airTwonkyDMS.setOnline(false);
                }
            }

            ALog.d("TwonkyAccess", "stopStack::releasingLocks...");
            CustomWifiManager.releaseLocks();
            ALog.d("TwonkyAccess", "stopStack::releasedLocks");

            // Listeners are removed before each context is closed, and the fields are nulled so
            // later discovery calls create fresh contexts.
            if(rendererContext != null) {
                rendererContext.removeAllRendererStatusListeners();
                rendererContext.close();
                rendererContext = null;
            }
            if(serverContext != null) {
                serverContext.removeAllServerStatusListeners();
                serverContext.close();
                serverContext = null;
            }
            ALog.d("TwonkyAccess", "stopStack::removed listeners...");

            try {
                ALog.d("TwonkyAccess", "stopStack::stopping MediaControl...");
                // Any Throwable from stopping or unregistering is logged rather than thrown.
                MediaControl.stop();
                MediaControl.removeStateListener(this);
                ALog.d("TwonkyAccess", "stopStack::stopped MediaControl...");
            } catch (Throwable stopError) {
                ALog.e("TwonkyAccess", "Error stopping Twonky: " + stopError);
            } finally {
                ALog.d("TwonkyAccess", "Twonky stopped...");
            }
        }

    }






    /**
     * Discovers the Digital Media Servers (DMS) present in the network.
     */
    public void discoverDMSs(){
        // Makes sure the loop thread and stack are up before the context is created.
        startTwonky();

        this.serverContext = MediaControl.createServerContext();
        if (this.serverContext == null) {
            ALog.d("TwonkyAccess", "Error creating Server context: " + MediaControlResult.getLastResult());
        } else {
            this.serverContext.addServerStatusListener(new ServerStatusAdapter() {

                @Override
                public void onServerDetected(ServerContext sc, Bookmark server) {
                    ALog.d("TwonkyAccess", "onServerDetected...");
                    // Server callbacks run one at a time on lock, the same monitor used by
                    // initTwonky and isTwonkyRunning.
                    synchronized (lock) {

                        // goBookmark positions the shared context on this server, so the following
                        // extractMetadata reads its DEVICE_ID at index 0.
                        serverContext.goBookmark(server);
                        String serverUUID = serverContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);

                        // A server without a device ID is ignored: no entry is created and nothing
                        // is broadcast.
                        if (serverUUID != null) {
                            AirDMS toAdd = new AirDMS(serverUUID);
                            // The AirDMS built from the ID only serves as a probe; getDMS returns
                            // the first entry whose equals accepts it.
                            AirTwonkyDMS existingDMS = getDMS(toAdd);

                            // A returning server is reloaded from its new bookmark and marked
                            // online instead of being added a second time.
                            if (existingDMS != null) {
                                existingDMS.load(server);
                                existingDMS.setOnline(true);
                                ALog.d("TwonkyAccess", "DMS online. UUID:" + serverUUID);
                            } else {
                                AirTwonkyDMS airTwonkyDMS = new AirTwonkyDMS(serverContext, server);
                                // Writes to AirTwonkyDMSs synchronize on this, matching getDMS and
                                // the loops in stopStack and setAllDevicesOffline.
                                synchronized (AirTwonkyController.this) {
                                    AirTwonkyDMSs.add(airTwonkyDMS);
                                }
                                ALog.d("TwonkyAccess", "DMS added. UUID:" + serverUUID);
                            }

                            // Broadcast for both new and returning servers, carrying the probe's
                            // UUID.
                            AirIntents.broadcastAction(AirIntents.createControllerAction("DMS_LIST_CHANGED"), toAdd.getUUID());
                        }
                    }
                }

                @Override
                public void onServerLost(ServerContext sc, Bookmark server) {
                    ALog.d("TwonkyAccess", "onServerLost...");
                    synchronized (lock) {
                        serverContext.goBookmark(server);
                        String serverUUID = serverContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);

                        AirTwonkyDMS existing = null;
                        if (serverUUID != null) {
                            AirDMS toFind = new AirDMS(serverUUID);
                            existing = getDMS(toFind);
                        } else {
                            // With no ID, the lost server is matched against stored bookmarks
                            // instead.
                            existing = getDMSViaBookmark(server);
                        }

                        if (existing != null) {
                            existing.setOnline(false);
                            ALog.d("TwonkyAccess", "DMS lost. UUID:" + serverUUID);
                        } else {
                            ALog.d("TwonkyAccess", "Unknown DMS lost. UUID:" + serverUUID);
                        }
                        // The broadcast happens even for an unknown server, with a null UUID in
                        // that case.
                        AirIntents.broadcastAction(AirIntents.createControllerAction("DMS_LIST_CHANGED"), existing != null ? existing.getUUID() : null);
                    }
                }


                // Only refreshes servers already known: an unknown one is not added, nothing is
                // broadcast, and the name is read just for the log.
                public void onServerUpdated(ServerContext sc, Bookmark server, Set<Bookmark> containers) {
                    ALog.d("TwonkyAccess", "onServerUpdated...");

                    synchronized (lock) {

                        serverContext.goBookmark(server);
                        String serverUUID = serverContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);

                        if (serverUUID != null) {
                            String serverName = serverContext.extractMetadata(DeviceMetadata.DEVICE_NAME, 0);
                            AirDMS toFind = new AirDMS(serverUUID);
                            AirTwonkyDMS existingDMS = getDMS(toFind);
                            if (existingDMS != null) {
                                existingDMS.load(server);
                                existingDMS.setOnline(true);
                                ALog.d("TwonkyAccess", "DMS updated. Name: " + serverName + ", UUID:" + serverUUID);
                            } else {
                                ALog.d("TwonkyAccess", "Unknown DMS updated. UUID:" + serverUUID);
                            }
                        }
                    }
                }

                // Only logs; offline-loaded servers do not change the registry.
                public void onServerOfflineLoaded(ServerContext sc, Bookmark server) {
                    ALog.d("TwonkyAccess", "onServerOfflineLoaded...");
                }
            });
        }
    }

    /**
     * Discovers the Digital Media Renderers (DMR) present in the network.
     */
    public void discoverDMRs() {
        // Same preparation as discoverDMSs: loop thread and stack first, then a new context.
        startTwonky();

        this.rendererContext = MediaControl.createRendererContext();
        if (this.rendererContext == null) {
            ALog.d("TwonkyAccess", "Error creating Renderer context: " + MediaControlResult.getLastResult());
        } else {
            this.rendererContext.addRendererStatusListener(new RendererStatusAdapter() {
                // Unlike the server callbacks this runs without lock; only the add to the set is
                // guarded, by this.
                public void onRendererDetected(RendererContext rr, Bookmark renderer) {
                    ALog.d("TwonkyAccess", "onRendererDetected...");
                    AirTwonkyController.this.rendererContext.goBookmark(renderer);
                    String rendererUUID = rendererContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);
                    ALog.d("TwonkyAccess", "onRendererDetected::UUID:" + rendererUUID);
                    if (rendererUUID != null) {
                        AirDMR toAdd = new AirDMR(rendererUUID);
                        AirTwonkyDMR existingDMR = getDMR(toAdd);
                        // A known renderer is reloaded asynchronously; a new one is built from its
                        // bookmark alone, and nothing is broadcast here.
                        if (existingDMR != null) {
                            existingDMR.loadOnlineAsync(renderer);
                        } else {
                            AirTwonkyDMR airTwonkyDMR = new AirTwonkyDMR(renderer);
                            synchronized (AirTwonkyController.this) {
                                AirTwonkyDMRs.add(airTwonkyDMR);
                            }
                        }
                    }
                }

                public void onRendererLost(RendererContext rr, Bookmark renderer) {
                    ALog.d("TwonkyAccess", "onRendererLost...");
                    AirTwonkyController.this.rendererContext.goBookmark(renderer);
                    String rendererUUID = rendererContext.extractMetadata(DeviceMetadata.DEVICE_ID, 0);
                    ALog.d("TwonkyAccess", "onRendererLost::UUID:" + rendererUUID);

                    AirTwonkyDMR existing = null;
                    if (rendererUUID != null) {
                        AirDMR rendToLost = new AirDMR(rendererUUID);
                        existing = getDMR(rendToLost);
                    } else {
                        ALog.d("TwonkyAccess", "UUID null, looking up DMR via bookmark: " + renderer.toString());
                        // With no ID, the lost renderer is found by comparing stored bookmarks.
                        existing = getDMRViaBookmark(renderer);
                    }

                    if (existing != null) {
                        existing.setOnline(false);
                        ALog.d("TwonkyAccess", "DMR lost. UUID:" + existing.getUUID() + " (" + existing.getName() + ")" );
                    } else {
                        ALog.d("TwonkyAccess", "Unknown DMR lost. UUID:" + rendererUUID);
                    }

                    // Broadcast whether or not the renderer was known, with a null UUID when it
                    // was not.
                    AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), existing != null ? existing.getUUID() : null);

                }
            });
        }
    }


    /**
     * Restores what stopStack tore down: the loop thread when it has died, and the stack when its
     * run state is not running.
     */
    private void startTwonky() {

        // A looper quit by stopStack is started again, so icon downloads have a thread to run on.
        if (!mLooper.isAlive()) {
            mLooper = new LooperThread();
            mLooper.start();
        }
        // The boolean from initTwonky is ignored, so discovery continues even after a failed init.
        if (!isTwonkyRunning()) {
            initTwonky();
        }
    }

    /**
     * Linear scan under this; returns the first entry equal to the probe, or null when none
     * matches or the set is empty.
     */
    private AirTwonkyDMR getDMR(AirDMR toFind) {
        synchronized (this) {
            for (AirTwonkyDMR airTwonkyDMR : AirTwonkyDMRs) {
                if (airTwonkyDMR.equals(toFind)) {
                    return airTwonkyDMR;
                }
            }
        }

        return null;

    }

    /**
     * Matches by bookmark through bookmarkEquals, for callbacks whose device ID could not be read.
     */
    private AirTwonkyDMR getDMRViaBookmark(Bookmark toFind) {
        synchronized (this) {
            for (AirTwonkyDMR airTwonkyDMR : AirTwonkyDMRs) {
                if (airTwonkyDMR.bookmarkEquals(toFind)) {
                    return airTwonkyDMR;
                }
            }
        }

        return null;

    }

    private AirTwonkyDMS getDMS(AirDMS toFind) {
        synchronized (this) {
            for (AirTwonkyDMS airTwonkyDMS : AirTwonkyDMSs) {
                if (airTwonkyDMS.equals(toFind)) {
                    return airTwonkyDMS;
                }
            }
        }

        return null;
    }

    private AirTwonkyDMS getDMSViaBookmark(Bookmark toFind) {
        synchronized (this) {
            for (AirTwonkyDMS airTwonkyDMS : AirTwonkyDMSs) {
                if (airTwonkyDMS.bookmarkEquals(toFind)) {
                    return airTwonkyDMS;
                }
            }
        }

        return null;

    }

    /**
     * Order here: Wi-Fi keep-alive, PlatformUtils host context, license, MediaControl.init, trace
     * mode, state listener, logging switch, then start. It returns whether MediaControl.start
     * succeeded.
     */
    private boolean initTwonky() {
        synchronized(lock){

            // Init code should set context and add listeners. The actual run happens on start
            try {
                CustomWifiManager.keepAlive(mApp.getApplicationContext());
                // Set the host context
                PlatformUtils.init(PlatformUtils.instance()
                        .hostContext(AirService.instance()));
                try {
                    PlatformUtils.instance().installLicense(TWONKY_LICENSE);
                } catch (IOException e) {
                    ALog.e("TwonkyAccess", "Twonky license installation failed:"
                            + e.getMessage());
                    // A license failure returns false before MediaControl.init or start is called.
                    return false;
                }

                // Init and set ourself as state listener
                MediaControl.init(mApp.getApplicationContext());

                // The debuggable bit decides trace, logging and start settings: with
                // FLAG_DEBUGGABLE set in flags the AND is nonzero, so true; without it the AND is
                // 0, so false.
                boolean debuggable = (0 != (mApp.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                if (debuggable) {
                    MediaControl.setTraceMode(TraceMode.VERBOSE);
                }
                // Paired with removeStateListener in stopStack.
                MediaControl.addStateListener(this);
                ALog.setLoggingEnabled(debuggable);

                // Start with settings
                boolean started = false;
                if (debuggable) {
                    // show FULL trace -> only for development/debugging
                    MediaControlSettings settings = new MediaControlSettings(
                            LogLevel.DEBUG, EnumSet.allOf(LogSource.class));
                    // Debuggable builds start with DEBUG level on every log source; other builds
                    // pass null settings.
                    started = MediaControl.start(
                            mApp.getApplicationContext(), settings);
                } else {
                    // simple start -> only for production
                    started = MediaControl.start(mApp.getApplicationContext(), null);
                }
                if (started) {
                    ALog.d("TwonkyAccess",
                            "Twonky: v" + MediaControl.getVersion() + " initialised...");
                } else {
                    ALog.d("TwonkyAccess",
                            "Failed to initialise Twonky: "
                                    + MediaControlResult.getLastResult());
                }
                return started;
            } catch (Throwable te) {
                te.printStackTrace();
                ALog.d("TwonkyAccess",  "Error initialising Twonky Stack: " + te);
                return false;
            }
        }
    }

    /**
     * INITIALIZING, INITIALIZED, RUNNING and STARTING count as running; STOPPED, TERMINATING,
     * UNKNOWN and any other state do not, so startTwonky re-initializes after TERMINATING too.
     */
    private Boolean isTwonkyRunning() {
        synchronized(lock){
            RunState rs = MediaControl.getRunState();

            switch (rs) {
                case INITIALIZING:
                    return true;
                case INITIALIZED:
                    return true;
                case RUNNING:
                    return true;
                case STARTING:
                    return true;
                case STOPPED:
                    return false;
                case TERMINATING:
                    return false;
                case UNKNOWN:
                    return false;
                default: return false;
            }


        }
    }

    /**
     * Lets other code queue work for the loop thread, for example a DOWNLOAD_ICON message with an
     * AirDevice in obj; it goes to the messenger of the newest loop thread.
     */
    public static void sendToHandler(Message msg) throws RemoteException {
        mMessenger.send(msg);
    }

    @Override
    public void onRunStateChanged(RunState runState) {
        ALog.d("TwonkyAccess", "Twonky run state changed: " + runState);

    }

    @Override
    public void onNetworkConfigurationChanged() {
        ALog.d("TwonkyAccess", "Twonky detected a change of network");
    }

    @Override
    public void onRestartPending(String reason) {
        ALog.d("TwonkyAccess", "Twonky restart pending: " + reason);
    }

    /**
     * A critical error is only logged; the stack is neither stopped nor restarted here.
     */
    @Override
    public void onCriticalError(String message) {
        ALog.d("TwonkyAccess",  "********************************");
        ALog.d("TwonkyAccess",  "Twonky critical error: " + message);
        ALog.d("TwonkyAccess",  "********************************");
    }


    /**
     * Marks devices offline without stopping, closing or removing them, and broadcasts each list
     * change with a null UUID after its lock is released. Renderers are only changed when
     * currently online, while every server is set offline.
     */
    public void setAllDevicesOffline() {
        ALog.d("TwonkyAccess", "AirTwonkyController::setAllDevicesOffline");

        synchronized (this) {
            for (AirTwonkyDMR dmr : AirTwonkyDMRs) {
                if (dmr.isOnline()) {
                    dmr.setOnline(false);
                }
            }
        }
        AirIntents.broadcastAction(AirIntents.createControllerAction("DMR_LIST_CHANGED"), null);

        synchronized (this) {
            for (AirTwonkyDMS dms : AirTwonkyDMSs) {
                dms.setOnline(false);
            }
        }
        AirIntents.broadcastAction(AirIntents.createControllerAction("DMS_LIST_CHANGED"), null);

    }

    /**
     * Reports the version straight from MediaControl.
     */
    public String getVersion() {
        return MediaControl.getVersion();
    }
}
