// Part of the stand-in for the media-control SDK (written from this project's calls).
package com.pv.twonky.mediacontrol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * The stand-in network: the devices the stack can find, and the contexts that hear of them.
 *
 * <p>How a test or an example uses it (after MediaControl.init(context) and
 * MediaControl.start(context, null)):
 * <pre>
 * StandInDevice speaker = StandInNetwork.putRenderer("uuid:speaker-1", "Kitchen", properties);
 *     // properties (may be null): description values read through extractMetadata, e.g.
 *     // "pns:X_presentationProperties", "pns:X_installID", "pns:X_capabilitiesFileURL",
 *     // "pns:X_deviceStatusURL", "PresentationURL", DeviceMetadata.BASE_URL, and "iconURL" (its icon)
 * StandInDevice server = StandInNetwork.putServer("uuid:server-1", "Music", properties);
 *     // properties (may be null): as a speaker's, e.g. "iconURL"
 * StandInDevice.Node album = server.root().addContainer("Album", ObjectType.MUSIC_ALBUM);
 * album.addTrack("Title", "Artist", "Album", "Genre", 180, "http://127.0.0.1:1234/t.mp3")
 *     .setMetadata(MediaObjectMetadata.ALBUM_ART_URI, "http://127.0.0.1:1234/art.jpg");
 * StandInNetwork.takeOff("uuid:speaker-1");   // or takeAllOff()
 * </pre>
 * Every listener added to a context hears onRendererDetected / onServerDetected for each device
 * on the network and each that joins, and ...Lost for each that leaves, on the stack's event
 * thread. Putting a device with the UUID of one on the network takes that one off first. A device
 * taken off stays offline for the contexts still bound to it.
 */
public final class StandInNetwork {

	private static final Map<String, StandInDevice> sDevices = new ConcurrentHashMap<String, StandInDevice>();
	private static final List<RendererContext> sRendererContexts = new CopyOnWriteArrayList<RendererContext>();
	private static final List<ServerContext> sServerContexts = new CopyOnWriteArrayList<ServerContext>();

	private StandInNetwork() {
	}

	public static StandInDevice putRenderer(String uuid, String name, Map<String, String> properties) {
		return put(new StandInDevice(uuid, name, true, properties));
	}

	public static StandInDevice putServer(String uuid, String name, Map<String, String> properties) {
		return put(new StandInDevice(uuid, name, false, properties));
	}

	public static synchronized void takeOff(String uuid) {
		StandInDevice device = sDevices.remove(uuid);
		if (device != null) {
			device.goOffline();
			announce(device, false);
		}
	}

	public static synchronized void takeAllOff() {
		for (String uuid : new ArrayList<String>(sDevices.keySet())) {
			takeOff(uuid);
		}
	}

	private static synchronized StandInDevice put(StandInDevice device) {
		takeOff(device.getUUID());
		sDevices.put(device.getUUID(), device);
		announce(device, true);
		return device;
	}

	private static void announce(StandInDevice device, boolean found) {
		for (DeviceContext context : device.isRenderer() ? sRendererContexts : sServerContexts) {
			for (Object listener : context.statusListeners()) {
				tell(context, listener, device, found);
			}
		}
	}

	/** Tells a listener (on the event thread, while it still listens) that a device came or went. */
	private static void tell(DeviceContext context, Object listener, StandInDevice device, boolean found) {
		Bookmark bookmark = device.bookmark();
		MediaControl.post(() -> {
			if (!context.hears(listener)) {
				return;
			}
			if (listener instanceof RendererStatusAdapter && found) {
				((RendererStatusAdapter) listener).onRendererDetected((RendererContext) context, bookmark);
			} else if (listener instanceof RendererStatusAdapter) {
				((RendererStatusAdapter) listener).onRendererLost((RendererContext) context, bookmark);
			} else if (found) {
				((ServerStatusAdapter) listener).onServerDetected((ServerContext) context, bookmark);
			} else {
				((ServerStatusAdapter) listener).onServerLost((ServerContext) context, bookmark);
			}
		});
	}

	/** Adds a listener to a context's list and tells it of each device of its kind on the network. */
	static synchronized <L> void addListener(DeviceContext context, List<L> listeners, L listener) {
		listeners.add(listener);
		for (StandInDevice device : sDevices.values()) {
			if (device.isRenderer() == context instanceof RendererContext) {
				tell(context, listener, device, true);
			}
		}
	}

	/** A renderer event (queue event) for each (queue) listener of the open contexts bound to the device. */
	static <L> void event(StandInDevice device, boolean queue, BiConsumer<L, RendererContext> event) {
		for (RendererContext context : sRendererContexts) {
			if (context.mOpen && context.mDevice == device) {
				for (Object listener : queue ? context.mQueueListeners : context.mStatusListeners) {
					MediaControl.post(() -> {
						if (context.hears(listener)) {
							event.accept((L) listener, context);
						}
					});
				}
			}
		}
	}

	/** The device on the network named by a device bookmark (its UUID), of the kind asked for. */
	static StandInDevice device(Bookmark bookmark, boolean renderer) {
		StandInDevice device = bookmark == null ? null : sDevices.get(bookmark.toString());
		return device != null && device.isRenderer() == renderer ? device : null;
	}

	/** The object named by "serverUUID,itemId" on a server on the network, else null. */
	static StandInDevice.Node node(Bookmark bookmark) {
		String text = bookmark == null ? "" : bookmark.toString();
		int comma = text.indexOf(',');
		StandInDevice server = comma < 0 ? null : sDevices.get(text.substring(0, comma));
		return server == null || server.isRenderer() ? null : server.node(text.substring(comma + 1));
	}

	static <C extends DeviceContext> C register(C context) {
		if (context instanceof RendererContext) {
			sRendererContexts.add((RendererContext) context);
		} else {
			sServerContexts.add((ServerContext) context);
		}
		return context;
	}

	static void unregister(DeviceContext context) {
		sRendererContexts.remove(context);
		sServerContexts.remove(context);
	}

	static void closeAllContexts() {
		sRendererContexts.forEach(DeviceContext::close);
		sServerContexts.forEach(DeviceContext::close);
	}
}
