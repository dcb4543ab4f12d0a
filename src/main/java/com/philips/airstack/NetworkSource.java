/*
 * The network's music source, created from a name alone. createCopy carries over name, icon URL
 * and ID through the private constructor.
 */
package com.philips.airstack;

/**
 * The source for music on the media servers of the network.
 */
public class NetworkSource extends DMRSource {

	public NetworkSource(String name) {
		super(name, null, null);
	}

	private NetworkSource(String name, String iconURL, String ID) {
		super(name, iconURL, ID);
	}

	@Override
	public DMRSource createCopy() {
		return new NetworkSource(getName(), getIconURL(), getID());
	}
}
