package com.philips.airstack;

import java.util.UUID;

/**
 * Abstract object describing a source in AirStack.
 */
public abstract class DMRSource{
	/**
	 * There is no setter for name or ID. Only the icon URL can change after construction.
	 */
	private String name;
	private String mIconURL;
	private String mID;
	
	/**
	 * Creates a new DMRSource object using the specified name, icon URL and ID.
	 * @param name The desired name of the source
	 * @param iconURL The url from where the icon can be downloaded.
	 * @param ID The ID of the source, or null to generate a random UUID
	 */
	public DMRSource(String name, String iconURL, String ID) {
		
		this.name = name;
		mIconURL = iconURL;
		// Each null ID gets a new random UUID, so two sources created without IDs never share one.
		mID = ID != null ? ID : UUID.randomUUID().toString();
	}

	/**
	 * Returns the name of the source
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the URL where a icon can be found
	 */
	public String getIconURL() {
		return mIconURL;
	}
	
	/**
	 * Sets the URL where a icon can be found
	 * @param iconURL
	 */
	public void setIconURL(String iconURL) {
		mIconURL = iconURL;
	}
	
	/**
	 * Gets the ID identifying the source.
	 * 
	 * A randomly generated UUID is assigned automatically in case no ID
	 * is provided at creation
	 */
	public String getID() {
		return mID;
	}
	
	/**
	 * Creates a deep copy of this source
	 */
	abstract public DMRSource createCopy();
}
