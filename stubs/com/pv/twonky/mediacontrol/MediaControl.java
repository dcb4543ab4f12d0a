// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import android.content.Context;

import com.pv.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The media-control stack: run state, contexts, and a loopback HTTP service. Tests and examples
 * start it themselves (init, start; PlatformUtils' licence check refuses) and put devices on the
 * network with StandInNetwork. Run states: STOPPED -> INITIALIZING -> INITIALIZED (init) ->
 * STARTING -> RUNNING (start, also from STOPPED) -> TERMINATING -> STOPPED (stop), told to the
 * state listeners on the calling thread. Contexts are made only while RUNNING; then an event
 * thread runs the callbacks and a worker thread the ...Async calls.
 */
public final class MediaControl {

	public enum RunState {
		UNKNOWN,
		INITIALIZING,
		INITIALIZED,
		STARTING,
		RUNNING,
		TERMINATING,
		STOPPED
	}

	private static volatile RunState sRunState = RunState.STOPPED;
	private static final List<MediaControlStatusListener> sListeners = new CopyOnWriteArrayList<MediaControlStatusListener>();
	private static volatile ScheduledExecutorService sEvents;
	private static volatile ExecutorService sWorker;
	private static volatile StandInService sService;

	private MediaControl() {
	}

	public static synchronized void init(Context context) {
		if (sRunState == RunState.STOPPED) {
			setRunState(RunState.INITIALIZING);
			setRunState(RunState.INITIALIZED);
		}
		MediaControlResult.set(MediaControlResult.SUCCESS);
	}

	/** Starts the stack (from STOPPED or INITIALIZED); true when it runs. The settings are not used. */
	public static synchronized boolean start(Context context, MediaControlSettings settings) {
		if (sRunState != RunState.RUNNING) {
			setRunState(RunState.STARTING);
			try {
				sService = new StandInService();
			} catch (IOException e) {
				Log.e("MediaControl", "loopback service failed: " + e);
				setRunState(RunState.STOPPED);
				return MediaControlResult.set(MediaControlResult.FAILED);
			}
			sEvents = Executors.newSingleThreadScheduledExecutor(daemon("MediaControl-events"));
			sWorker = Executors.newSingleThreadExecutor(daemon("MediaControl-worker"));
			setRunState(RunState.RUNNING);
		}
		return MediaControlResult.set(MediaControlResult.SUCCESS);
	}

	/** Stops the stack: closes every context, ends its threads and its service. */
	public static synchronized void stop() {
		if (sRunState != RunState.STOPPED) {
			setRunState(RunState.TERMINATING);
			StandInNetwork.closeAllContexts();
			if (sService != null) {
				sEvents.shutdownNow();
				sWorker.shutdownNow();
				sService.close();
				sService = null;
			}
			setRunState(RunState.STOPPED);
		}
		MediaControlResult.set(MediaControlResult.SUCCESS);
	}

	public static RunState getRunState() {
		return sRunState;
	}

	public static void addStateListener(MediaControlStatusListener listener) {
		sListeners.add(listener);
	}

	public static void removeStateListener(MediaControlStatusListener listener) {
		sListeners.remove(listener);
	}

	/** The stand-in writes no trace, whatever the mode. */
	public static void setTraceMode(TraceMode traceMode) {
	}

	public static String getVersion() {
		return "stand-in 1.0";
	}

	/** "GetNMCPortNumber" answers the loopback service's port while running; anything else the default. */
	public static String ioCtl(String name, String defaultValue) {
		StandInService service = sService;
		return "GetNMCPortNumber".equals(name) && sRunState == RunState.RUNNING && service != null ? String.valueOf(service.getPort()) : defaultValue;
	}

	/** A renderer context, or null with NOT_RUNNING unless the stack runs. */
	public static RendererContext createRendererContext() {
		return create(RendererContext::new);
	}

	/** A server context, or null with NOT_RUNNING unless the stack runs. */
	public static ServerContext createServerContext() {
		return create(ServerContext::new);
	}

	private static synchronized <C extends DeviceContext> C create(Supplier<C> maker) {
		C context = sRunState == RunState.RUNNING ? StandInNetwork.register(maker.get()) : null;
		MediaControlResult.set(context != null ? MediaControlResult.SUCCESS : MediaControlResult.NOT_RUNNING);
		return context;
	}

	static StandInService service() {
		return sService;
	}

	/** Runs a callback on the event thread (dropped when the stack does not run). */
	static void post(Runnable callback) {
		schedule(callback, 0);
	}

	static void schedule(Runnable callback, long delayMillis) {
		ScheduledExecutorService events = sEvents;
		if (events != null && !events.isShutdown()) {
			events.schedule(guarded(callback), delayMillis, TimeUnit.MILLISECONDS);
		}
	}

	/** Runs an ...Async call's work on the worker thread (dropped when the stack does not run). */
	static void work(Runnable work) {
		ExecutorService worker = sWorker;
		if (worker != null && !worker.isShutdown()) {
			worker.execute(guarded(work));
		}
	}

	private static Runnable guarded(Runnable runnable) {
		return () -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				Log.e("MediaControl", "callback failed: " + e);
			}
		};
	}

	private static ThreadFactory daemon(String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}

	private static void setRunState(RunState runState) {
		sRunState = runState;
		for (MediaControlStatusListener listener : sListeners) {
			listener.onRunStateChanged(runState);
		}
	}
}
