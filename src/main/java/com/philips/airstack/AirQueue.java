/*
 * Keeps a speaker's queue twice, as an ordered list and as a map by identifier. Every read takes
 * the map's monitor so both are seen at one moment. These methods give a size, a membership test
 * or a fresh copy of the list, never the list itself.
 */
package com.philips.airstack;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The app's mirror of a speaker's play queue: the tracks in queue order (mList) and the same
 * tracks by identifier (mMap). The lock on mMap guards both.
 */
public class AirQueue {

	protected Map<String, AirMediaPlayableObject> mMap = new HashMap<String, AirMediaPlayableObject>();
	protected Vector<AirMediaPlayableObject> mList = new Vector<AirMediaPlayableObject>();

	/**
	 * A copy of the tracks in queue order, safe to walk while the queue changes.
	 */
	public Collection<AirMediaPlayableObject> getSharelist() {
		// Copying inside the lock gives a snapshot. Later queue changes do not show in it, and
		// changes to the copy do not reach the queue.
		synchronized (mMap) {
			return new Vector<AirMediaPlayableObject>(mList);
		}
	}

	public int getCount() {
		synchronized (mMap) {
			return mList.size();
		}
	}

	/**
	 * True when a track with this identifier (the local identifier for local tracks) is queued.
	 */
	public boolean isInQueue(String identifier) {
		synchronized (mMap) {
			// A null identifier is answered false without a lookup.
			return identifier != null && mMap.containsKey(identifier);
		}
	}
}
