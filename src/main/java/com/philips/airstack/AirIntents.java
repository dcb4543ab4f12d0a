/*
 * Builds, sends and recognises the stack's broadcast actions. A device action is the UUID and the
 * name joined by a dot, so a receiver matches one by rebuilding the action from the intent's own
 * UUID extra. Controller actions are used as they are. For example, UUID abc and action
 * DMR_OFFLINE give abc.DMR_OFFLINE.
 */
package com.philips.airstack;

import android.app.Application;
import android.content.Intent;

/**
 * The broadcasts of the air stack. Controller actions (DMR_LIST_CHANGED, DMS_LIST_CHANGED,
 * WIFI_CONNECTED, ...) are their plain names; device actions (DMR_OFFLINE, DMR_MEDIA_PLAYING, ...)
 * are made per device from its UUID. Every broadcast carries the device's UUID in extra "UUID".
 */
public class AirIntents {

	public static final String UUID = "UUID";

	/**
	 * Sends the action, with the UUID in extra "UUID", through the application that
	 * AirController.start was given; does nothing before that.
	 */
	public static void broadcastAction(String action, String uuid) {
		Application app = AirController.instance().getApplication();
		if (app == null) {
			ALog.d(ALog.TAG_SERVICE, "AirIntents::broadcastAction: no application for " + action);
			return;
		}
		Intent intent = new Intent(action);
		intent.putExtra(UUID, uuid);
		// Any registered receiver whose filter names this exact action gets the intent.
		app.sendBroadcast(intent);
	}

	/**
	 * A controller action is its plain name.
	 */
	public static String createControllerAction(String action) {
		return action;
	}

	/**
	 * The action for one device: its UUID and the action name.
	 */
	public static String createDeviceAction(String uuid, String action) {
		// Plain string concatenation: a null UUID gives "null." followed by the action.
		return uuid + "." + action;
	}

	public static boolean isControllerActionInIntent(Intent intent, String action) {
		// A null intent never matches. Calling equals on the built action also covers an intent
		// whose action is null.
		return intent != null && createControllerAction(action).equals(intent.getAction());
	}

	/**
	 * True when the intent is the named action of the device whose UUID it carries.
	 */
	public static boolean isDeviceActionInIntent(Intent intent, String action) {
		// The UUID comes from the intent itself, so this checks that the action belongs to the
		// device named in the extra, not to one chosen device. An intent without the extra is
		// compared against "null." plus the action.
		return intent != null
				&& createDeviceAction(intent.getStringExtra(UUID), action).equals(intent.getAction());
	}
}
