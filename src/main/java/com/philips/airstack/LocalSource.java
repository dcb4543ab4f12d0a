/*
 * The phone's own music source, created from a name alone. createCopy carries over name, icon URL
 * and ID through the private constructor.
 */
package com.philips.airstack;

/**
 * The source for music stored on the phone.
 */
public class LocalSource extends DMRSource {

	public LocalSource(String name) {
		super(name, null, null);
	}

	private LocalSource(String name, String iconURL, String ID) {
		super(name, iconURL, ID);
	}

	@Override
	public DMRSource createCopy() {
		return new LocalSource(getName(), getIconURL(), getID());
	}
}
