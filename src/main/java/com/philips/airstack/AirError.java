/*
 * Records a failed asynchronous operation. The name, description and code are fixed at
 * construction, and optional returned data starts null and is attached later through setData.
 */
package com.philips.airstack;

/**
 * An error of an asynchronous speaker operation: a name, a description for the user and a code,
 * with optional data the operation returned.
 */
public class AirError {

	private String mName;
	private String mDescription;
	private String mCode;
	private Object mData = null;

	public AirError(String name, String description, String code) {
		mName = name;
		mDescription = description;
		mCode = code;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setData(Object data) {
		mData = data;
	}
}
