/*
 * Builds the fixture the tests start from. startHttp opens one loopback server per JVM; its
 * handler answers from the sFiles map, so serve can add files at any time, and url gives addresses
 * on it. startAirService brings up MediaControl, AirController and AirService in that order. start
 * does the same, then once puts the speaker and server on the network, waits through await until
 * AirController holds both online, and caches them in sStack. All state is static and lasts for
 * the JVM, so later tests see devices that earlier tests added.
 */
package com.philips.airstack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pv.twonky.mediacontrol.MediaControl;
import com.pv.twonky.mediacontrol.ObjectType;
import com.pv.twonky.mediacontrol.StandInDevice;
import com.pv.twonky.mediacontrol.StandInNetwork;
import com.pv.twonky.metadata.DeviceMetadata;
import com.pv.twonky.metadata.MediaObjectMetadata;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * Shared test set-up: starts MediaControl behind the licence check, serves a Philips speaker's
 * capabilities JSON, an icon (/icon.png) and album art (/art.jpg), typed by their names (and any
 * other file a test adds) on a loopback HTTP server, puts a stand-in Philips speaker and a
 * stand-in media server, each with that icon, on the network, starts AirService as Android would
 * and waits until both are discovered. Once per test JVM; later calls rebind to the new
 * Application and hand back the same stack.
 */
public final class TestStack {

	/** UUID of the stand-in Philips speaker. */
	public static final String SPEAKER_UUID = "uuid:test-philips-speaker";
	/** Name of the stand-in Philips speaker. */
	public static final String SPEAKER_NAME = "Living Room";
	/** UUID of the stand-in media server. */
	public static final String SERVER_UUID = "uuid:test-media-server";
	/** Name of the stand-in media server. */
	public static final String SERVER_NAME = "Home Music";

	/**
	 * The capabilities JSON the speaker serves (also at its device status URL): sound settings at
	 * /eq.html, no new firmware, device modes "Internet Radio" (id radio) and "Standby" (id
	 * standby, standby capable, no stop at mode entry).
	 */
	public static final String CAPABILITIES_JSON = "{"
			+ "\"SoundSettings\":{\"soundSettingsAvailable\":\"1\",\"target\":\"/eq.html\"},"
			+ "\"DeviceFirmware\":[{\"firmwareAvailable\":\"0\"}],"
			+ "\"DeviceModes\":["
			+ "{\"name\":\"Internet Radio\",\"id\":\"radio\",\"img\":\"img/radio.png\",\"target\":\"radio.html\","
			+ "\"standby\":\"0\",\"nowPlay\":\"0\"},"
			+ "{\"name\":\"Standby\",\"id\":\"standby\",\"img\":\"/img/standby.png\",\"target\":\"/standby\","
			+ "\"standby\":\"1\",\"nowPlay\":\"0\",\"callStopAtModeEntry\":\"0\"}]}";

	/**
	 * The cached result; once set, start returns it without adding devices again.
	 */
	private static TestStack sStack = null;
	private static HttpServer sHttp = null;
	/**
	 * Maps path to response body. The map is concurrent because the server's thread reads it while
	 * tests add files through serve.
	 */
	private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<String, byte[]>();

	/** The discovered Philips speaker, as AirController holds it. */
	public final AirDMR speaker;
	/** The discovered media server, as AirController holds it. */
	public final AirDMS server;
	/** The stand-in speaker (its state: queueTitles(), playIndex(), status(), volumePercent(), ...). */
	public final StandInDevice speakerDevice;
	/** The stand-in media server. */
	public final StandInDevice serverDevice;
	/** The server's folder root / "Music", holding the album. */
	public final StandInDevice.Node musicFolder;
	/**
	 * The album "Music" / "First Album" with the tracks "Track One", "Track Two", "Track Three"
	 * (artist "The Artist", genre "Pop", 180 s each, album art /art.jpg).
	 */
	public final StandInDevice.Node album;

	private TestStack(AirDMR speaker, AirDMS server, StandInDevice speakerDevice, StandInDevice serverDevice,
			StandInDevice.Node musicFolder, StandInDevice.Node album) {
		this.speaker = speaker;
		this.server = server;
		this.speakerDevice = speakerDevice;
		this.serverDevice = serverDevice;
		this.musicFolder = musicFolder;
		this.album = album;
	}

	/**
	 * Starts everything (once per JVM) and returns the discovered speaker and server.
	 */
	public static synchronized TestStack start(Application app) {
		// Runs on every call so a new Application reaches AirController, and gets a service if
		// none exists, even when the devices already exist.
		startAirService(app);
		if (sStack == null) {
			// Devices are added after the service starts, so discovery finds them as they appear.
			StandInDevice speakerDevice = putPhilipsSpeaker(SPEAKER_UUID, SPEAKER_NAME, "/caps.json");
			Map<String, String> serverProps = new HashMap<String, String>();
			serverProps.put("iconURL", url("/icon.png"));
			StandInDevice serverDevice = StandInNetwork.putServer(SERVER_UUID, SERVER_NAME, serverProps);
			StandInDevice.Node music = serverDevice.root().addContainer("Music", ObjectType.FOLDER);
			StandInDevice.Node album = music.addContainer("First Album", ObjectType.MUSIC_ALBUM);
			for (String title : new String[] {"Track One", "Track Two", "Track Three"}) {
				// Track URLs come from the title with spaces replaced, so Track One gives
				// /Track_One.mp3; each track gets /art.jpg as album art.
				album.addTrack(title, "The Artist", "First Album", "Pop", 180, url("/" + title.replace(' ', '_') + ".mp3"))
						.setMetadata(MediaObjectMetadata.ALBUM_ART_URI, url("/art.jpg"));
			}
			AirDMR speaker = awaitSpeaker(SPEAKER_UUID);
			// The server is awaited after the speaker and counts only once it is online.
			AirDMS server = await(new Callable<AirDMS>() {
				public AirDMS call() {
					AirDMS dms = AirController.instance().getDMS(SERVER_UUID);
					return dms != null && dms.isOnline() ? dms : null;
				}
			});
			sStack = new TestStack(speaker, server, speakerDevice, serverDevice, music, album);
		}
		return sStack;
	}

	/**
	 * Starts MediaControl (init, start) unless it runs, then AirController and AirService as
	 * Android would: the service from the intent AirController.start asked for, created and
	 * started. Later calls only hand AirController the new Application.
	 */
	public static synchronized void startAirService(Application app) {
		startHttp();
		// MediaControl is initialised and started only when not running, so repeated calls leave a
		// running stack alone and calls after a stop start it again.
		if (MediaControl.getRunState() != MediaControl.RunState.RUNNING) {
			MediaControl.init(app);
			MediaControl.start(app, null);
		}
		AirController.instance().start(app);
		// The start AirController.start asked for is only recorded by Robolectric; it is taken
		// here and built by hand.
		Intent intent = shadowOf(app).getNextStartedService();
		// No service is built when one exists or no start was recorded, so repeated calls never
		// create a second AirService.
		if (intent != null && AirService.instance() == null) {
			Robolectric.buildService(AirService.class, intent).create().startCommand(0, 1);
		}
	}

	/**
	 * Puts a Philips speaker (it has pns:X_presentationProperties) on the network, its pages and
	 * icon on the loopback server and its capabilities at the given path (also its device status URL).
	 */
	public static StandInDevice putPhilipsSpeaker(String uuid, String name, String capabilitiesPath) {
		startHttp();
		Map<String, String> props = new HashMap<String, String>();
		// The doc above names this property as what makes the renderer a speaker of the matching
		// kind.
		props.put("pns:X_presentationProperties", "1");
		// The UUID's hash masked to its low 16 bits, so 0 to 65535, in decimal.
		props.put("pns:X_installID", Integer.toString(uuid.hashCode() & 0xffff));
		props.put("pns:X_capabilitiesFileURL", url(capabilitiesPath));
		// The device status URL points at the same capabilities file.
		props.put("pns:X_deviceStatusURL", url(capabilitiesPath));
		props.put("PresentationURL", url("/index.html"));
		props.put(DeviceMetadata.BASE_URL, url("/"));
		props.put("iconURL", url("/icon.png"));
		return StandInNetwork.putRenderer(uuid, name, props);
	}

	/**
	 * Waits until AirController holds the speaker with this UUID online, and returns it.
	 */
	public static AirDMR awaitSpeaker(final String uuid) {
		return await(new Callable<AirDMR>() {
			public AirDMR call() {
				AirDMR dmr = AirController.instance().getDMR(uuid);
				// Returning null while the speaker is absent or offline keeps await polling.
				return dmr != null && dmr.isOnline() ? dmr : null;
			}
		});
	}

	/**
	 * Runs the main looper and polls until the condition gives a value other than null or false
	 * (30 s at most, then fails); returns that value.
	 */
	public static <T> T await(Callable<T> condition) {
		// The deadline is checked after each poll, so the condition gets a last try once time is
		// up.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				// Idling first runs queued main-thread work, such as broadcasts and posted
				// handlers, which Robolectric otherwise leaves pending.
				shadowOf(Looper.getMainLooper()).idle();
				T value = condition.call();
				// Any non-null result except Boolean.FALSE ends the wait, so a condition may
				// return either a value to hand back or a boolean.
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met within 30 s");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Serves the text at this path of the loopback HTTP server. */
	public static void serve(String path, String text) {
		startHttp();
		// The text is stored as UTF-8 bytes, and a later call for the same path replaces the
		// earlier file.
		sFiles.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The loopback HTTP server's URL for this path. */
	public static String url(String path) {
		startHttp();
		// The port is read from the bound socket because the server was bound to port 0.
		return "http://127.0.0.1:" + sHttp.getAddress().getPort() + path;
	}

	private static synchronized void startHttp() {
		// Later callers return here, and the method is synchronized, so only the first caller
		// creates the server and the default files.
		if (sHttp != null) {
			return;
		}
		try {
			// Port 0 lets the system pick a free port, and backlog 0 uses the system default.
			sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// The default files go in before the server starts, so the first request already finds
		// them.
		sFiles.put("/caps.json", CAPABILITIES_JSON.getBytes(StandardCharsets.UTF_8));
		sFiles.put("/standby", "{}".getBytes(StandardCharsets.UTF_8));
		sFiles.put("/icon.png", image("png"));
		sFiles.put("/art.jpg", image("jpg"));
		sHttp.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = sFiles.get(path);
			// The type is guessed from the file name, so /icon.png gets image/png and /art.jpg
			// gets image/jpeg. A path with no recognised extension is sent with no Content-Type
			// header.
			String type = URLConnection.guessContentTypeFromName(path);
			if (type != null) {
				exchange.getResponseHeaders().set("Content-Type", type);
			}
			// A missing path answers 404 with length -1, meaning no body. A found one answers 200
			// with its exact length.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			// Closing ends the exchange and frees the connection, whether a body was written or
			// not.
			exchange.close();
		});
		sHttp.start();
	}

	/** A small black image in this format (png, jpg), as an image file holds it. */
	private static byte[] image(String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// An 8 by 8 RGB image encoded by ImageIO, so the bytes form a real file of that format
			// that image decoders accept.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return out.toByteArray();
	}
}
