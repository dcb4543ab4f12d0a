/*
 * Scan result record. The SSID and saved-configuration id are fixed when it is made. The
 * connection, WPS and security fields start false or 0 and are set one by one afterwards. Only the
 * SSID, the id and the connected flag have getters.
 */
package com.philips.airstack;

/**
 * A Wi-Fi network seen in a scan: its SSID, the id of its saved configuration (-1 if none),
 * whether it is connected, its WPS flags and its security type (2: WPA, 1: WEP, 0: none).
 */
public class WifiNetwork {

	private String mSsid;
	private int mNetworkId;
	private boolean mConnected = false;
	private boolean mWpsEnabled = false;
	private boolean mWpsButtonPressed = false;
	/**
	 * Stays 0 until setSecurityType is called, so a network whose type was never set reads as
	 * open.
	 */
	private int mSecurityType = 0;

	public WifiNetwork(String ssid, int networkId) {
		mSsid = ssid;
		mNetworkId = networkId;
	}

	public String getSsid() {
		return mSsid;
	}

	public int getNetworkId() {
		return mNetworkId;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void setConnected(boolean connected) {
		mConnected = connected;
	}

	public void setWpsEnabled(boolean wpsEnabled) {
		mWpsEnabled = wpsEnabled;
	}

	public void setWpsButtonPressed(boolean wpsButtonPressed) {
		mWpsButtonPressed = wpsButtonPressed;
	}

	public void setSecurityType(int securityType) {
		mSecurityType = securityType;
	}
}
