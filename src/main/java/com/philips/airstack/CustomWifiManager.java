package com.philips.airstack;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Wraps WifiManager with a background scanning thread that refreshes wifiNetworks every
 * timeBetweenScans ms. The connect, switch, undo and reset calls block the calling thread for tens
 * of seconds. The busy flags and abortAllPendingConnections let resetWifiConnectionManager stop
 * and wait for them.
 */
public class CustomWifiManager {

	/**
	 * 
	 *         This class is a custom implementation on top of the Android WifiManager
	 * 
	 */
	
	// /////////////////////
	// Private variables //
	// /////////////////////
	
	/**
	 * defaultWifiNetworkSsid: the ssid of the default network for the smartphone. This is the
	 * network that the smartphone switches back to when the wifi connection manager is reset.
	 */
	private String defaultWifiNetworkSsid;
	/**
	 * previousWifiNetworkSsid: the ssid of the previous network that the smartphone was connected
	 * with. When the smartphone switched to a new network, and something goes wrong with the new
	 * connection, the switching can be undone by switching back to this network.
	 */
	private String previousWifiNetworkSsid;
	/**
	 * timeBetweenScans: this is the time in milliseconds, between subsequent scans.
	 */
	private int timeBetweenScans = 2000;
	/**
	 * scanningEnabled: this is set to true if the wifimanager is continuously scanning and 
	 * updating the wifi information
	 */
	private volatile boolean scanningEnabled = false;
	/**
	 * stopScanRequested: this is set to true if the application is busy with stopping the scanning
	 * manager
	 */
	private volatile boolean stopScanRequested = false;
	/**
	 * numberOfConnectionAttempts: each time a connection to a wifi network is being made, several
	 * attempts should be made
	 */
	private int numberOfConnectionAttempts = 3;
	/**
	 * connectionTimeout: the amount of seconds to wait for a connection to be (re)established
	 */
	private int connectionTimeout = 22;
	/**
	 * switchedWifiNetwork: this boolean is set to true if the smartphone has switched from a
	 * network to another
	 */
	private boolean switchedWifiNetwork = false;
	/**
	 * connectingToWifiNetwork: this boolean is set to true while the connectToWifiNetwork() method
	 * is executed
	 */
	private volatile boolean connectingToWifiNetwork = false;
	/**
	 * switchingToWifiNetwork: this is set to true while the switchToWifiNetwork() method is
	 * executed
	 */
	private volatile boolean switchingToWifiNetwork = false;
	/**
	 * undoingSwitchingToWifiNetwork: this boolean is set to true while the
	 * undoSwitchToWifiNetwork() method is executed
	 */
	private volatile boolean undoingSwitchingToWifiNetwork = false;
	/**
	 * abortAllPendingConnections: this boolean can be set to true to stop the ongoing switchToWifi
	 * or connectToWifi processes.
	 */
	private volatile boolean abortAllPendingConnections = false;
	/**
	 * wifiActivated: this is true if the wifi network info reports a connection
	 */
	private boolean wifiActivated;
	/**
	 * wifiConnectionAvailable: this is true if the wifi is connected to a Wifi network (not 2G/3G).
	 */
	private boolean wifiConnectionAvailable;
	/**
	 * wifiNetworks: this is an array list with wifinetworks. It will be frequently updated with new
	 * info received by the wifiManager
	 */
	private ArrayList<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
	/**
	 * deviceIp: the ip address of this device on the connected network
	 */
	private String deviceIp;
	/**
	 * myWifiManager: this is the variable that contains the androids regular wifiManager
	 */
	private WifiManager myWifiManager;
	/**
	 * myConnectivityManager: this is the variable that contains the androids regular connectivityManager
	 */
	private ConnectivityManager myConnectivityManager;
	/**
	 * myContext: this contains the myContext necessary to send the broadcasts
	 */
	private Context myContext;
	

	// /////////////////////////////
	// Constructors               //
	// /////////////////////////////
	
	/**
	 * 
	 * @param wifiManager
	 *            : This is the regular wifiManager used/provided by the android operating system.
	 *            An instance of this parameter is needed to work on the wifinetworks
	 * @param connectivityManager
	 *            : This is the regular connectivityManager used/provided by the android operating
	 *            system. An instance of this parameter is needed to work on the connectivity
	 *            information of the device
	 * @param maincontext
	 *            : This is a (main)context of the ongoing processes which can be used for sending
	 *            intent broadcasts
	 */
	public CustomWifiManager(WifiManager wifiManager, ConnectivityManager connectivityManager, Context maincontext) {
		// set defaults to the enclosed parameters
		this.myWifiManager = wifiManager;
		this.myConnectivityManager = connectivityManager;
		this.myContext = maincontext;

		// Update the wifi information
		updateWifiInformation();
		// Scanning is not started yet, so this call refreshes the list again before reading the
		// connected network.
		WifiNetwork defaultWifiNetwork = getConnectedWifiNetwork();
		// Try to set the default ssid
		try {
			// When not connected this throws on a null network, and the catch leaves the default
			// unset. The first successful connectToWifiNetwork then fills it in.
			defaultWifiNetworkSsid = defaultWifiNetwork.getSsid();
			Log.v(DEBUG, "Default network set to \"" + defaultWifiNetworkSsid + "\"");
		} catch (Exception e) {
			defaultWifiNetworkSsid = null;
		}

		// Start scanning for networks
		startScan();
	}

	// ///////////////////////////
	// Public methods           //
	// ///////////////////////////

	/**
	 * @return whether the wifi network info reports a connection
	 */
	public boolean isWifiActivated() {
		// return the value of wifiActivated
		return this.wifiActivated;
	}
	
	/**
	 * This boolean stores whether a wifi connection is currently established
	 * 
	 * @return the value of wifiConnectionAvailable
	 */
	public boolean isWifiConnectionAvailable() {
		// return the value of wifiConnectionAvailable
		return this.wifiConnectionAvailable;
	}
	
	/**
	 * This method tries to connect to a wifi network
	 * 
	 * @param: the ssid of the wifi network that should be connected
	 * @return: whether connecting to the wifi network was successful(true) or not(false)
	 */
	public boolean connectToWifiNetwork(String nextWifiSsid) {
		// Set the boolean connectingToWiFi to true
		this.connectingToWifiNetwork = true;
		
		// Set the result to false at first. Only if the connection succeeds, the result will be set
		// to true
		boolean connectionResult = false;

		// Normalize the incoming ssid
		nextWifiSsid = getSafeSSID(nextWifiSsid);

		// Log the desire to switch to the given wifi network
		Log.v(DEBUG, "Trying to connect to \"" + nextWifiSsid + "\"");
		
		// define whether scanning has been enabled by this method itself
		boolean scanningSetByThisMethod = false;
		
		// If the wifimanager does not scan for wifi networks, then activate scanning
		if (!this.scanningEnabled) {
			// waitForConnectionToBeMade returns false at once unless scanning is enabled. If a
			// stop is still pending, startScan does nothing and scanning stays off.
			Log.v(DEBUG, "Scanning is not enabled. Enabling wifiManager scanning now.");
			// Set boolean to true, because now we enabled scanning through this method
			scanningSetByThisMethod = true;
			// enable scanning
			this.startScan();
		}

		/**
		 * connectedWifiNetworkSsid: this string stores the ssid of the previously connected
		 * wifi network
		 */
		String connectedWifiNetworkSsid = "";

		// continue operations if the wifi network is in range
		if (isWifiNetworkInRange(nextWifiSsid)) {
			// repeat the following code depending on the numbers of attempts variable
			for (int counter = 0; counter < numberOfConnectionAttempts; counter++) {
				// Each attempt re-reads the current network, so the fallback below uses the SSID
				// from the last attempt. The target is raised one above every configured priority
				// and enabled with disableOthers false. The configuration is saved and its id is
				// read again by SSID. It is then enabled with disableOthers true, and the device
				// reassociates. Each wait lasts about connectionTimeout + 1 seconds, so 3 attempts
				// of 22 s block for roughly 69 s before any fallback.
				Log.v(DEBUG, "Connection attempt number: " + (counter + 1));

				// Get the currently connected wifi network
				WifiNetwork currentlyConnectedWifiNetwork = getConnectedWifiNetwork();
				// Null means no current network; then no fallback reconnect is tried below.
				connectedWifiNetworkSsid = null;

				// check if the currently connected wifinetwork is not equal to null
				if (currentlyConnectedWifiNetwork != null) {
					// get the connected network ssid
					connectedWifiNetworkSsid = getSafeSSID(currentlyConnectedWifiNetwork.getSsid());
				}
				
				// Extract the next network from the wifi network list
				int nextWifiNetworkNetworkId = getWifiNetworkNetworkId(nextWifiSsid);
				// Check if the wifi network ID is invalid
				if (nextWifiNetworkNetworkId == -1) {
					// Configure the next wifi network manually
					configureNewOpenWifiNetwork(nextWifiSsid);
				}
				// Get the network configuration for the next network from the wifi manager
				WifiConfiguration nextWifiNetworkConfiguration = getWifiNetworkConfiguration(nextWifiSsid);
				// Create a new integer with the higest wifi network priority and increase it
				int highestWifiNetworkPriority = getMaxWififNetworkPriority() + 1;

				// Check whether the wifi network configuration is null
				if (nextWifiNetworkConfiguration == null) {
					// Give up with no fallback, as nothing was changed; the end of this method
					// still stops the scanning started here and clears the connecting flag.
					connectedWifiNetworkSsid = null;
					break;
				}
				// Stop if no configured network has a priority above zero
				else if (highestWifiNetworkPriority == 1) {
					// The maximum priority starts at 0, so this value is 1 only when no configured
					// network has a priority above zero, including an empty list. Example:
					// priorities {0, 0} give 1 and stop here; {5, 40} give 41. A successful
					// configureNewOpenWifiNetwork adds a network at priority 40, so that network
					// alone already avoids this stop. It gives up as above.
					connectedWifiNetworkSsid = null;
					break;
				}
				// Set the "new" network to highest priority if above conditions are not met
				else {
					// Set the priority for that network to the highest nr
					nextWifiNetworkConfiguration.priority = highestWifiNetworkPriority;
					// send back the updated
					// network configuration
					int networkId = this.myWifiManager.updateNetwork(nextWifiNetworkConfiguration);
					// Enable the network without disabling the other networks
					this.myWifiManager.enableNetwork(networkId, false);
					// Save the configuration
					myWifiManager.saveConfiguration();
					// Retrieve the updated network configuration to see the updated/new networkId
					int updatedNetworkId = this.getWifiNetworkConfiguration(nextWifiSsid).networkId;
					// Enable the regulated network and "forcing" the network to be active
					this.myWifiManager.enableNetwork(updatedNetworkId, true);
					// Reconnect to the updated network
					this.myWifiManager.reassociate();
					// Wait for the connection to actually be made to a network
					connectionResult = waitForConnectionToBeMade(nextWifiSsid);
				}
				// Break the for loop if a successful connection was made
				if (connectionResult) {
					break;
				}
			}

			// Log the success or failure
			if (connectionResult) {
				Log.v(DEBUG, "Successfully connected to \"" + nextWifiSsid + "\"");
			} else {
				Log.v(DEBUG, "Failed to connect to \"" + nextWifiSsid + "\"");
			}
			// Check if the connection has failed and a previous network has been set
			if (!connectionResult && (connectedWifiNetworkSsid != null)) {
				// Falls back only when a network was connected at the start of the last attempt.
				// The same priority and enable sequence is used for it.
				Log.v(DEBUG, "Couldn`t connect to \"" + nextWifiSsid + "\". " + "Reconnecting to \""
						+ connectedWifiNetworkSsid + "\". ");
				// Extract the "previous" network from the wifi network list
				int connectedWifiNetworkNetworkId = getWifiNetworkNetworkId(connectedWifiNetworkSsid);
				// Check if the wifi network ID is invalid
				if (connectedWifiNetworkNetworkId == -1) {
					// Configure the "previous" wifi network manually
					configureNewOpenWifiNetwork(connectedWifiNetworkSsid);
				}
				// Get the network configuration for the (previous) connected network from the wifi
				// manager
				WifiConfiguration connectedWifiNetworkConfiguration = getWifiNetworkConfiguration(connectedWifiNetworkSsid);
				// Create a new integer with the higest wifi network priority and increase it
				int highestWifiNetworkPriority = getMaxWififNetworkPriority() + 1;
				// Check whether the wifi network configuration is null; the result stays false and
				// the end of this method stops the scanning started here and clears the flag
				if (connectedWifiNetworkConfiguration == null) {
					connectionResult = false;
				}
				// Stop if no configured network has a priority above zero
				else if (highestWifiNetworkPriority == 1) {
					connectionResult = false;
				}
				// Set the "previous" network to highest priority if above conditions are not met
				else {

					// Set the priority for that network to the highest nr
					connectedWifiNetworkConfiguration.priority = highestWifiNetworkPriority;
					// send back the updated network configuration
					int networkId = this.myWifiManager
							.updateNetwork(connectedWifiNetworkConfiguration);
					// Enable the network without disabling the other networks
					this.myWifiManager.enableNetwork(networkId, false);
					// Save the configuration
					myWifiManager.saveConfiguration();
					// Retrieve the updated network configuration to see the updated/new networkId
					int updatedNetworkId = this.getWifiNetworkConfiguration(connectedWifiNetworkSsid).networkId;
					// Enable the regulated network and "forcing" the network to be active
					this.myWifiManager.enableNetwork(updatedNetworkId, true);
					// Reconnect to the updated network
					this.myWifiManager.reassociate();
					// Wait for the connection to actually be made to a network
					boolean previousNetworkConnectionResult = this
							.waitForConnectionToBeMade(connectedWifiNetworkSsid);
					// Log depending on the succes of the previous connection
					if (previousNetworkConnectionResult) {
						// The fallback network is connected, but the caller asked for a different
						// one, so the result stays false either way.
						Log.v(DEBUG, "Successfully connected to \"" + connectedWifiNetworkSsid
								+ "\"");
						// The result was not that of a successful connection to the wanted network
						// so it should return FALSE
						connectionResult = false;
					} else {
						Log.v(DEBUG, "Couldn`t connect to \"" + connectedWifiNetworkSsid + "\". "
								+ "WARNING! Smartphone is not connected to any network");
						// Return false as both the desired and the previous network connections
						// failed
						connectionResult = false;
					}
				}

			}
		} else {
			// Range is read from the current scan list once. Unlike switchToWifiNetwork, there is
			// no waiting for the network to appear.
			Log.v(DEBUG, "Couldn`t connect to \"" + nextWifiSsid
					+ "\", because the network is not in range");
			connectionResult = false;
		}
		
		// If the connection was succesfull and no previous default network has been defined, then
		// define this network as the default network
		if (connectionResult == true && defaultWifiNetworkSsid == null) {
			// Only the first success sets the default when construction found none. Later
			// successes never replace it.
			defaultWifiNetworkSsid = nextWifiSsid;
			// Log the default ssid
			Log.v(DEBUG, "Default network set to \"" + defaultWifiNetworkSsid + "\"");
		}
		
		// If scanning has been enabled by this method, then stop scanning.
		if(scanningSetByThisMethod){
			// Scanning is stopped only if this call started it. This blocks until the scanning
			// thread exits.
			stopScan();
		}
		
		// Set the boolean connectingToWiFi to false
		this.connectingToWifiNetwork = false;

		// return the connection result
		return connectionResult;
	}

	/**
	 * This method will take the smartphone from One network and switch to the other one. The old
	 * connection will be remembered
	 * 
	 * @param: the ssid of the wifi network that should be switched to
	 * @return: whether switching to the wifi network was successful(true) or not(false)
	 */
	public boolean switchToWifiNetwork(String nextWifiSsid, int timeoutInSeconds){
		// Set the connection result to false at first. Only if the connection succeeds, the result will be set
		// to true
		boolean connectionResult = false;
		// The next wifi network is now being selected
		this.switchingToWifiNetwork = true;
		// normalize the incoming ssid
		nextWifiSsid = getSafeSSID(nextWifiSsid);
		// Determine the time for which this network connection has to be made 
		long maximumTime = System.currentTimeMillis() + (timeoutInSeconds*1000);

		// Log the desire to switch to the given wifi network
		Log.v(DEBUG, "Trying to switch to \"" + nextWifiSsid + "\"");

		// Check if the smartphone is connected to a wifi network at the moment
		if (getConnectedWifiNetwork() == null) {
			// Log that no other network was detected.
			Log.v(DEBUG, "Not connected to a wifiNetwork, cannot switch networks");
			// In such a case, the switchingToWifi boolean should be set to false as no switching
			// will be done
			this.switchingToWifiNetwork = false;
		}
		// Else, continue with switching the wifi network to the given network
		else {

			// Remember the currently connected wifi network
			WifiNetwork previousWifiNetwork = getConnectedWifiNetwork();
			
			// define whether scanning has been enabled by this method itself
			boolean scanningSetByThisMethod = false;
			
			// If the wifimanager does not scan for wifi networks, then activate scanning
			if (!this.scanningEnabled) {
				Log.v(DEBUG, "Scanning is not enabled. Enabling wifiManager scanning now.");
				// Set boolean to true, because now we enabled scanning through this method
				scanningSetByThisMethod = true;
				// enable scanning
				this.startScan();
			}
			
			// Continue if the wifinetwork is in range to actually switch to it
			boolean nextNetworkInRangeResult = isWifiNetworkInRange(nextWifiSsid);
			
			// Wait until the next network is in range, the timeout passes or the connection is aborted
			while (System.currentTimeMillis() < maximumTime && nextNetworkInRangeResult == false && abortAllPendingConnections == false) {
				// Sleep the thread for one second
				try {
					// timeoutInSeconds * 1000 is computed as an int before widening, so only
					// values up to 2,147,483 s stay in range. An interrupt is swallowed and
					// polling continues.
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				// check again if the next network is in range
				nextNetworkInRangeResult = isWifiNetworkInRange(nextWifiSsid);
			}
			
			// Range is judged from the scan list refreshed by the scanning thread. Waiting above
			// polls it once per second until the deadline or an abort.
			if(nextNetworkInRangeResult){
				// load the connected wifi network 
				WifiNetwork connectedWifiNetwork = getConnectedWifiNetwork();
				// The connected network is read again here because it may have changed during the
				// wait. If the device is now disconnected, the network found at entry is kept.
				if(connectedWifiNetwork != null){
					previousWifiNetwork = connectedWifiNetwork;
				}
				// Set the ssid of this network to the global variable
				previousWifiNetworkSsid = getSafeSSID(previousWifiNetwork.getSsid());
				// Connect to the new network
				connectionResult = connectToWifiNetwork(nextWifiSsid);
				// Set the boolean that a network switch has been made to true
				this.switchedWifiNetwork = connectionResult;
			}
			else{
				// Log that switching network has failed because the wifi network is out of range
				Log.v(DEBUG, "Couldn`t connect to \"" + nextWifiSsid + "\", because the network is not in range");
				// Set the boolean that a network switch has been made to false
				this.switchedWifiNetwork = false;
				// Set the connectionResult to false
				connectionResult = false;
			}



			// Log depending on the connection succes
			if (connectionResult) {
				// log the success
				Log.v(DEBUG, "Successfully switched to \"" + nextWifiSsid + "\"");
			} else {
				// log the failure
				Log.v(DEBUG, "Couldn`t switch to \"" + nextWifiSsid + "\"");
			}
			
			// The next wifi network is now NOT being selected anymore
			this.switchingToWifiNetwork = false;
			
			// If scanning has been enabled by this method, then stop scanning.
			if(scanningSetByThisMethod){
				// Only scanning started by this call is stopped, and connectToWifiNetwork above
				// then found scanning already on.
				stopScan();
			}
		}

		// return the connection result boolean
		return connectionResult;
	}

	/**
	 * This method will undo the previous action of switching the smartphone from one network to
	 * another.
	 * 
	 * @return: whether switching to the wifi network was successful(true) or not(false)
	 */
	public boolean undoSwitchToWifiNetwork() {
		// Set the boolean to true that switching to a wifi network is being undone.
		this.undoingSwitchingToWifiNetwork = true;
		
		// Log the desire to undo the previous connection
		Log.v(DEBUG, "Trying to undo the wifinetwork switching");

		// The connection result is true unless an attempt to undo the switch fails
		boolean connectionResult = true;
		
		// Undo the network switch if and only if a previous switch had been made.
		if (switchedWifiNetwork) {
			// Connect to the previous connected network. If The connection was succesful then
			// switchedWifiNetwork will be set to false. If that was unsuccesful(connectionResult
			// will be set to false) then switchedWifiNetwork will be set to true as it could still
			// be possible to
			// retry the undoing of the network switch.
			connectionResult = connectToWifiNetwork(previousWifiNetworkSsid);
			// if the connection was successful
			if (connectionResult) {
				// The switch has been undone
				switchedWifiNetwork = false;
				Log.v(DEBUG, "Succesfully undid the wifinetwork switching.");
			}
			// Else
			else {
				// The switch is still in place and can be undone again later
				switchedWifiNetwork = true;
				// switchedWifiNetwork stays true and previousWifiNetworkSsid is unchanged, so a
				// later undo retries the same network.
				Log.v(DEBUG, "Couldn`t undo the wifinetwork switching.");
			}

		} else {
			// With no recorded switch the method still returns true, because the result starts as
			// true.
			Log.v(DEBUG, "Couldn`t undo the wifinetwork switching, because no previous"
					+ " switch was made");
		}

		// Set the boolean to false that no switching to a wifi network is being undone
		this.undoingSwitchingToWifiNetwork = false;

		// Return the connection result.
		return connectionResult;
	}
	
	
	// ///////////////////////////
	// Private methods          //
	// ///////////////////////////
	
	/**
	 * This private method will update all the wifi network information
	 */
	private synchronized void updateWifiInformation() {
		// Log that a scan was performed
		Log.v(UPDATE, "Scan performed");
		// Get the connectionInfo object from the wifiManager
		WifiInfo connectionInfo = myWifiManager.getConnectionInfo();
		// Called from the scanning thread and from getConnectedWifiNetwork. Every reader of
		// wifiNetworks is synchronized on this instance.
		if (connectionInfo != null) {
			// load the connectionInfo's SSID
			String connectedWifiSsid = getSafeSSID(connectionInfo.getSSID());
			NetworkInfo wifiNetwork = null;
			if (myConnectivityManager != null) {
				wifiNetwork = myConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}
			// Update the global boolean variable that defines if wifi is activated.
			this.wifiActivated = wifiNetwork != null && wifiNetwork.isConnected();

			// check if wifi is connected and there is a valid ssid connection
			if (this.wifiActivated && (connectedWifiSsid != null)) {
				// A connection also needs a non-null SSID. Unlike isWifiConnectedToANetwork, the
				// "0x" and "<unknown ssid>" values are not filtered here.
				this.wifiConnectionAvailable = true;
			} else {
				this.wifiConnectionAvailable = false;
			}
			// Log whether a wifi connection is available
			Log.v(DEBUG, "WifiConnection available: " + wifiConnectionAvailable);

			// Determine the current (non-loopback) ip address of the device
			try {
				// Only the IPv4 address that the wifi connection reports is taken, whatever other
				// interfaces (cellular, IPv6) the device has. If none is found, the old value stays.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
						.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
							.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address
								&& ByteBuffer.wrap(inetAddress.getAddress()).order(ByteOrder.LITTLE_ENDIAN)
										.getInt() == connectionInfo.getIpAddress()) {
							// Assign the deviceIp the value of the ip of the device
							this.deviceIp = inetAddress.getHostAddress().toString();
						}
					}
				}
			} catch (SocketException ex) {
				Log.v(DEBUG, ex.toString());
				// With the SSID cleared, no scan entry is marked connected in this pass. deviceIp
				// keeps whatever value it had before.
				connectedWifiSsid = null;
			}

			// clear the wifinetworks list
			this.wifiNetworks = new ArrayList<WifiNetwork>();
			// The list is replaced, not cleared, so a list returned earlier by getWifiNetworks
			// keeps its old contents. Any exception below ends the fill with only the entries
			// added so far.
			try {
				// Get the list of available networks as reported by the wifiManager
				List<ScanResult> networkList = this.myWifiManager.getScanResults();
				// Load the saved wifiNetworks from the wifiManager
				List<WifiConfiguration> wifiConfigurationNetworkList = this.myWifiManager
						.getConfiguredNetworks();
				// Repeat the following for all the wifiNetworks
				for (ScanResult network : networkList) {
					// set a standard network id value
					int networkId = -1;
					// Loop through the saved wifi networks, to see if the network matches one and
					// to get its id
					for (WifiConfiguration savedNetwork : wifiConfigurationNetworkList) {
						// Per-entry try, so a saved network whose SSID throws on comparison is
						// skipped without dropping the whole scan result.
						try {
							// get the ssid for the saved network
							String savedNetworkSsid = getSafeSSID(savedNetwork.SSID);
							// Check if they match
							if (savedNetworkSsid.equals(getSafeSSID(network.SSID))) {
								// Set the new network Id
								networkId = savedNetwork.networkId;
								// The first saved configuration with a matching SSID supplies the
								// id.
								break;
							}
						} catch (Exception e) {
							// skip this saved network
						}

					}
					// Create a new wifinetwork based on the information from the scan result
					WifiNetwork newWifiNetwork = new WifiNetwork(
							getSafeSSID(network.SSID), networkId);

					// Set the boolean that this wifi network is a wps enabled network
					String networkCapabilities = network.capabilities;
					// "[WPS]" is not a substring of "[WPS-PBC]", so a push-button network is
					// caught only by the second check, which sets WPS enabled as well. Example:
					// "[WPA2-PSK-CCMP][WPS-PBC][ESS]" gives WPS enabled, button pressed and
					// security type 2.
					if (networkCapabilities.contains("[WPS]")) {
						newWifiNetwork.setWpsEnabled(true);
					}
					// Set the boolean that this wifi network has WPS button pressed
					if (networkCapabilities.contains("[WPS-PBC]")) {
						newWifiNetwork.setWpsEnabled(true);
						newWifiNetwork.setWpsButtonPressed(true);
					}

					// Set network connected (if its ssid is equals the current connected ssid and
					// if the wifiConnection is available
					ALog.d("WIFISetup", "updateWifiInformation::network.SSID: " + network.SSID
							+ ", connectedNetwork:" + connectedWifiSsid);
					// Several access points with the same SSID all get marked connected.
					// getConnectedWifiNetwork returns the first of them.
					if ((getSafeSSID(network.SSID).equals(getSafeSSID(connectedWifiSsid)) && this.wifiConnectionAvailable)) {
						newWifiNetwork.setConnected(true);
					}
					// Set the security type (2: WPA, 1: WEP, 0: none)
					if (networkCapabilities.contains("WPA")) {
						// "WPA" also matches "WPA2" tokens, and it is tested before "WEP", so a
						// network advertising both counts as WPA (2).
						newWifiNetwork.setSecurityType(2);
					} else if (networkCapabilities.contains("WEP")) {
						newWifiNetwork.setSecurityType(1);
					} else {
						newWifiNetwork.setSecurityType(0);
					}

					// add the network to the wifiNetworks list
					this.wifiNetworks.add(newWifiNetwork);
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * private method that checks if the given network is in range of the device (if scanning for
	 * networks is activated)
	 * 
	 * @param nextWifiSsid
	 * @return
	 */
	private synchronized boolean isWifiNetworkInRange(String nextWifiSsid) {
		boolean wifiNetworkInRange = false;
		for(int i = 0; i < this.wifiNetworks.size() ; i++){
			String wifiNetworkSsid = getSafeSSID(this.wifiNetworks.get(i).getSsid());
			// Both sides are normalized, so quoted and unquoted forms of the same SSID match.
			if(wifiNetworkSsid.equals(getSafeSSID(nextWifiSsid))){
				wifiNetworkInRange = true;
			}
		}
		// True if any entry matches. The result is only as fresh as the last
		// updateWifiInformation.
		return wifiNetworkInRange;
	}

	/**
	 * Add a new open WiFi network to the list of configured WiFi networks. It's recommended to 
	 * check first with getWifiNetworkConfiguration to verify that the network is not already programmed
	 * before adding a new network.
	 *
	 * @param ssid the ssid of the network to be added
	 * @return the new networkId
	 */
	private int configureNewOpenWifiNetwork(String ssid) {
		
		Log.v(DEBUG, "Configuring the wifinetwork \"" + ssid + "\"");
		
		// Create a new wifiConfiguration object. This will be necessary to add the new network to 
		// the wifiManager
		WifiConfiguration eagleNetwork = new WifiConfiguration();

		// Set the fieldnames
		// NOTE!!!! The value of the variable should have double quotes in it!!!
		eagleNetwork.SSID = "\"" + ssid + "\"";
		// Saved as an open network (no key management) at priority 40. The SSID above must be
		// quoted because WifiConfiguration expects quoted ASCII SSIDs. Callers ignore the returned
		// id and look the configuration up again by SSID.
		eagleNetwork.status = WifiConfiguration.Status.DISABLED;
		eagleNetwork.priority = 40;
		eagleNetwork.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		eagleNetwork.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		eagleNetwork.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		eagleNetwork.allowedAuthAlgorithms.clear();
		eagleNetwork.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		eagleNetwork.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		eagleNetwork.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		eagleNetwork.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		eagleNetwork.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		eagleNetwork.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		
		// create a new network and add a new entrance in the wifiConfigurations
		int networkId = myWifiManager.addNetwork(eagleNetwork);
		
		// Log whether configuring the network was succesful or not
		if(networkId == -1){
			// addNetwork reports failure as -1.
			Log.v(DEBUG, "Failed to configure the wifinetwork \"" + ssid + "\"");
		}
		else{
			Log.v(DEBUG, "Succesfully configured the wifinetwork \"" + ssid + "\"");	
		}
		// return the new networkId
		return networkId;
	}
	
	
	/**
	 * This method returns the network id of the given wifi network
	 * 
	 * @param: The ssid of the wifi network for which the networkId should be retrieved
	 * @return: the networkId, which is a negative integer in case the wifi network is not
	 *          configured at the moment
	 */
	private synchronized int getWifiNetworkNetworkId(String ssid) {

		// Initially set the network id to -1, which would be the outcome in case the network is
		// not found
		int networkId = -1;

		// Loop through all the scanned wifi networks
		for(int i = 0; i < this.wifiNetworks.size() ; i++){
			// get the resulting ssid
			String wifiNetworkSsid = getSafeSSID(this.wifiNetworks.get(i).getSsid());
			// check whether the ssids are equal
			if (wifiNetworkSsid.equals(getSafeSSID(ssid))) {
				// set the new id
				networkId = this.wifiNetworks.get(i).getNetworkId();
			}
		}
		// return the networkId
		return networkId;
	}
	
	/**
	 * @param ssid the ssid of the network
	 * @return the previous configured wifi network with the given ssid
	 */
	private synchronized WifiConfiguration getWifiNetworkConfiguration(String ssid) {
		
		// Create a new configuration object to be able to work with the data
		WifiConfiguration result = null;
		
		// Retrieve a list of wifiConfigurationNetworks
		List<WifiConfiguration> tempConfigurations = myWifiManager.getConfiguredNetworks();

		// Loop through all the configured wifiConfigurationNetworks
		for (int i = 0; i < tempConfigurations.size(); i++) {
			
			// Store the ssid of this configuration in a temporary String object
			String tempSsid = tempConfigurations.get(i).SSID;
			
			// Adapt the ssid so the ssid from the android wifi Manager can be compared with the
			// String object) by removing the surrounding double quotes from the Ssid variable.
			if (tempSsid.startsWith("\"")){
				// This strips the first and last character whenever the SSID starts with a quote.
				// The argument is compared as given, so callers pass an unquoted SSID. If several
				// configurations match, the last one wins.
				tempSsid = tempSsid.substring(1,tempSsid.length()-1);
			}
			
			// check whether the network matches the given ssid
			if (tempSsid.equals(ssid)) {
				// Set the new wifiConfiguration to return to this result
				result = tempConfigurations.get(i);
			}
		}
		// return the resulting configuration object
		return result;
	}

	/**
	 * This method returns the maximum network priority of all network configurations of the wifi
	 * manager Note: this network does not need to be active
	 */
	private synchronized int getMaxWififNetworkPriority() {
		// Retrieve a list of wifiConfigurationNetworks
		List<WifiConfiguration> tempConfigurations = this.myWifiManager.getConfiguredNetworks();
		// Create an integer in which the priority would be stored
		int priority = 0;
		// Loop through all the configured wifiConfigurationNetworks
		for (int i = 0; i < tempConfigurations.size(); i++) {
			// store the new priority
			int priorityCompare = tempConfigurations.get(i).priority;
			// if the current priority has a higher value then update the result "priority"
			if (priorityCompare > priority) {
				// Starts from 0, so negative priorities never count and an empty list yields 0.
				priority = tempConfigurations.get(i).priority;
			}
		}
		// return the resulting priority
		return priority;

	}

	/**
	 * This method checks whether the connection was made successfully already
	 * 
	 * @param: the ssid of the wifi network for which the connection success is being checked
	 * @return: whether connecting to the network was successfully done
	 */
	private boolean waitForConnectionToBeMade(String ssid) {
		// Create a boolean that will store the final result
		boolean result = false;
		// Determine the time for which this network connection has to be made 
		long maximumTime = System.currentTimeMillis() + (this.connectionTimeout*1000);
		// If the wifi network manager is scanning for wifi networks (as it is supposed), then
		// continue with the following operation
		if (scanningEnabled) {
			// repeat the following until the boolean abort all operation is actually true
			while (!abortAllPendingConnections) {
				// The try also covers the SSID check. While disconnected, getConnectedWifiNetwork
				// returns null, and the resulting exception is swallowed so polling goes on. The
				// deadline is checked only after each 1 s sleep, so a 22 s timeout gives about 23
				// polls. Success needs both the scan list entry and the live connectivity check to
				// agree.
				try {
					// Sleep the thread for one second
					Thread.sleep(1000);
					
					// check whether the current time already exceeds the time at which the
					// operation should fail
					if (System.currentTimeMillis() > maximumTime) {
						// Log the connection timeout
						Log.v(DEBUG, "Connection timeout");
						// Exit the method with the current boolean value of "result"
						return result;
					} else {
						// extract the connected network ssid
						String connectedNetworkSsid = getConnectedWifiNetwork().getSsid();
						// Compare the connected network ssid with the given network ssid
						if (getSafeSSID(connectedNetworkSsid).equals(getSafeSSID(ssid))) {
							// check that the device is actually connected to a wifi network
							if (this.myContext != null && isWifiConnectedToANetwork(myContext)) {
								// Set the boolean result to true, as the connection has now been made
								result = true;
								break;
							}
						}
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		} else {
			// Log the error
			Log.v(DEBUG, "FATAL ERROR! No sense to wait for a connection if scanning is disabled.");
		}
		// False on abort, on timeout, or at once when scanning is off.
		return result;
	}
	
	
	// ///////////////////////////
	// Getters and setters      //
	// ///////////////////////////
	
	/*
	 * getter for the wifinetworks
	 */
	public synchronized ArrayList<WifiNetwork> getWifiNetworks(){
		if(this.wifiNetworks == null){
			this.wifiNetworks = new ArrayList<WifiNetwork>();
		}
		// This is the live list object, but each update replaces it, so a held reference stops
		// changing after the next refresh.
		return this.wifiNetworks;
	}
	
	/*
	 * getter for the connected wifinetwork
	 */
	public synchronized WifiNetwork getConnectedWifiNetwork(){
		WifiNetwork result = null;
		// If scanning is not enabled, then the wifiNetworks
		// array list should be manually updated
		if(!scanningEnabled){
			// With scanning off the list is refreshed synchronously. Otherwise it can be up to one
			// scan interval old.
			updateWifiInformation();
		}
		// Repeat the following from zero to the number of saved networks in the ArrayList object
		for(int i = 0 ; i < this.wifiNetworks.size() ; i++){
			// Returns the first entry marked connected, or null when none is.
			if(this.wifiNetworks.get(i).isConnected()){
				result = this.wifiNetworks.get(i);
				break;
			}
		}
		// return the result
		return result;
	}
	
	/**
	 * This method returns the device's ip (xxx.xxx.xxx.xxx)
	 * @return the ip of the device as a string
	 */
	public String getDeviceIp(){
		return this.deviceIp;
	}
	
	// /////////////////////////////
	// Unique methods             //
	// /////////////////////////////
	
	/**
	 * This method will start a new wifi manager scanning thread. If there already was running a
	 * scanning thread, or a stop of scanning is still pending, then no scanning thread will be
	 * started.
	 */
	public void startScan() {
		// Check if scanning is enabled AND whether the stop of scanning was requested before
		if (!scanningEnabled && !stopScanRequested) {
			// Set the given parameters to its private counterparts
			scanningEnabled = true;
			// declare the thread and run it
			Thread scanningThread = new Thread() {
				// The sleep comes first, so the first refresh arrives timeBetweenScans (2000 ms)
				// after start. WifiManager.startScan is asynchronous, so the broadcast and the
				// update in the same pass read results from earlier scans.
				@Override
				public void run() {
					// Log
					Log.v(DEBUG, "Wifimanager started scanning for networks");

					// make a new Intent action that will broadcast to all activities (as long as
					// they are listening) that a scan has been performed
					final Intent scanUpdate = new Intent();
					scanUpdate.setAction(CustomWifiManager.SCAN_UPDATE_ACTION);

					// As long as the scanning bool is true, it can repeat the while loop
					while (scanningEnabled) {
						// Every exception is swallowed, including an interrupt. The loop ends only
						// when scanningEnabled turns false.
						try {
							// Sleep the for the desired time
							Thread.sleep(timeBetweenScans);
							// initiate a new scan by the wifimanager
							myWifiManager.startScan();
							
							// Broadcast the scanUpdate
							myContext.sendBroadcast(scanUpdate);

							updateWifiInformation();

						} catch (Exception e) {
							// do nothing
						}
					}

					// set the stopScanRequested back to false
					stopScanRequested = false;
					// Log
					Log.v(DEBUG, "Wifimanager stopped scanning for networks");
				}
			};
			// No reference to the thread is kept; stopScan stops it through the flags alone.
			// startScan refuses to start while stopScanRequested is still true, so a new thread
			// starts only after the old one has reset that flag on exit.
			scanningThread.start();

		}
	}

	/** 
	 * This method will stop the scanning thread and wait until it has finished
	 */
	public void stopScan() {
		// Check if scanning is enabled
		if (scanningEnabled) {
			// Set the stopScanRequested boolean to true
			stopScanRequested = true;
			// this variable is also set to false, so the scanning thread exits its while loop
			scanningEnabled = false;

			// wait for the stopScanRequested variable to go back to false before proceeding
			while (stopScanRequested) {
				// sleep for 100 milli-sec
				try {
					// Only the scanning thread clears stopScanRequested, so this waits in 100 ms
					// steps for up to about one sleep plus one update. Called from the scanning
					// thread itself, it would never return.
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * This method returns whether the wifi manager is currently scanning for wifi networks 
	 * 
	 * @return
	 */
	public boolean isScanningEnabled(){
		return this.scanningEnabled;
	}
	
	/**
	 * This method aborts all pending connections and reconnects to the default network
	 */
	public void resetWifiConnectionManager(){
		// Inform all wifi connection processes that the wifi connection should be aborted
		this.abortAllPendingConnections = true;
		// Log
		Log.v(DEBUG, "Aborting all the current networking activities");
		// wait until the booleans are all false again
		while(this.connectingToWifiNetwork || this.switchingToWifiNetwork || this.undoingSwitchingToWifiNetwork){
			// Waits in 500 ms steps until every connect, switch and undo call has finished. The
			// wait loops in those calls watch abortAllPendingConnections and return false, so
			// remaining attempts finish quickly.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}
		// revert the abort variable to false again
		this.abortAllPendingConnections = false;
		// Blocks like any connect. If no default SSID was ever recorded, the null SSID matches no
		// scanned network, so nothing is reconnected.
		this.connectToWifiNetwork(this.defaultWifiNetworkSsid);
		// Log a success
		Log.v(DEBUG, "Successfully aborted all the current networking activities");
	}
	
	// ///////////////////////////
	// Static fields and logs   //
	// ///////////////////////////
	
	private static final String DEBUG = "Debug";
	private static final String UPDATE = "Update";
	/**
	 * Broadcast by the scanning thread after each scan cycle. Listeners must register for this
	 * exact action string.
	 */
	public static final String SCAN_UPDATE_ACTION = "com.philips.assistedsetup2.activities.scanupdate";

	
	// /////////////////////////////
	// Passive Methods            //
	// /////////////////////////////
	
	private static WifiManager.WifiLock mWifiLock = null;
	/**
	 * Static fields, so they are shared by all instances and by the static helpers.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	private static WifiManager.MulticastLock mcLock = null;
	private static AirWIFIReceiver mWIFIReceiver = null;
	private static Context mWIFIReceiverContext = null;
	
	/**
	 * Acquires the wake, wifi and multicast locks and registers the wifi state receiver
	 * @param context
	 */
	public static void keepAlive(Context context) {
		// Create wakeLock
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TwonkyKeepCPURunning");
		mWakeLock.acquire();

		// Create WifiLock
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// WIFI_MODE_FULL_HIGH_PERF exists from API 12 (HONEYCOMB_MR1) on; older devices use
		// WIFI_MODE_FULL.
		int lock = WifiManager.WIFI_MODE_FULL;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			lock = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
		}
		mWifiLock = wm.createWifiLock(lock, "TwonkyKeepWifiUp");
		mWifiLock.acquire();

		// Created Multicast Lock
		mcLock = wm.createMulticastLock("TwonkyMulticast");
		// The multicast lock lets the wifi stack pass multicast packets that it otherwise filters
		// out.
		mcLock.acquire();

		// Register broadcast receiver
		mWIFIReceiver = new AirWIFIReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The locks and the receiver are kept in static fields. A second call replaces them, so
		// releaseLocks acts only on the objects from the latest call.
		context.registerReceiver(mWIFIReceiver, filter);
		mWIFIReceiverContext = context;

		return;
	}

	/**
	 * Releases the three locks and unregisters the receiver.
	 */
	public static void releaseLocks() {
		try {
			if (mWifiLock != null) {
				mWifiLock.release();
			}
			if (mWakeLock != null) {
				mWakeLock.release();
			}
			if (mcLock != null) {
				mcLock.release();
			}
			if (mWIFIReceiver != null) {
				mWIFIReceiverContext.unregisterReceiver(mWIFIReceiver);
				mWIFIReceiver = null;
			}
		} catch (Exception e) {
			// If we double release the wake lock an exception will be thrown
			// We just ignore those
		}
		return;
	}

	/**
	 * This method returns the the isWifiEnabled() output (true: enabled, false: not enabled)
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiOn(Context context) {
		// Get the wifimanager object from the systemService
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// check if the wifiManager variable is equal to null (meaning that there is not much that
		// can be done)
		if (wifiManager == null) {
			return false;
		}
		// return the WifiEnabled value (true: enabled, false: not enabled)
		return wifiManager.isWifiEnabled();

	}

	/**
	 * public method that checks whether the wifi of this device is connected to a network with a
	 * valid ssid
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnectedToANetwork(Context context) {
		// Initialize the result as false.
		boolean result = false;
		// Load the connectivityManager from the system services
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// check if the connectivityManager is a valid object
		if (connectivityManager != null) {
			// get the wifi connectivity
			NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// if the wifiNetwork object is a valid object
			if (wifiNetwork != null) {
				// get the wifimanager from the systemService
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// if the manager object is still a valid object
				if (wifiManager != null) {
					// Get the connectionInfo object from the wifiManager
					WifiInfo connectionInfo = wifiManager.getConnectionInfo();
					if (connectionInfo != null) {
						// load the connectionInfo's SSID
						String connectedWifiSsid = getSafeSSID(connectionInfo.getSSID());
						// Empty, "0x" and "<unknown ssid>" SSIDs count as no network, even when
						// the network info reports a connection.
						if (connectedWifiSsid == null || connectedWifiSsid.equals("")
								|| connectedWifiSsid.equals("0x")
								|| connectedWifiSsid.equals("<unknown ssid>")) {
							connectedWifiSsid = null;
						}
						// check if wifi is connected and there is a valid ssid connection
						if (wifiNetwork.isConnected() && (connectedWifiSsid != null)) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * public method that checks if this device is connected to a wifinetwork which is called "philips_install"
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isConnectedToPhilipsInstallNetwork(Context context){
		
		// Initialize the result as false.
		boolean result = false;
		// Declare a wifimanager object. If it turns out not to be null, then it can be
		// instantiated.
		WifiManager wifiManager;
		// get the wifimanager from the system service
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// if the manager object is not null
		if (wifiManager != null) {
			// Get the connectionInfo object from the wifiManager
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// if the connectedInfo is still a valid object
			if (connectionInfo != null) {
				// load the connectionInfo's SSID
				String connectedWifiSsid = getSafeSSID(connectionInfo.getSSID());
				if (connectedWifiSsid == null || connectedWifiSsid.equals("")
						|| connectedWifiSsid.equals("0x")
						|| connectedWifiSsid.equals("<unknown ssid>")) {
					// Set the ssid to null
					connectedWifiSsid = null;
					// the device is not connected to a valid wifi network
					ALog.d("WIFISetup", "Warning, Not connected to a Wifi Network");
				} 
				else if (connectedWifiSsid.equalsIgnoreCase("philips_install")) {
					// Only the reported SSID is checked, compared case-insensitively whatever the
					// locale; the connection state is not examined.
					ALog.d("WIFISetup", "Connected to Philips_Install");
					result = true;
				}
			}
		}
		// return whether the connected ssid equals the install network ssid
		return result;
	}
	

	/**
	 * This method makes a safe SSID by taking away any speech marks (") from the SSID string
	 * 
	 * @return a string that is the ssid without speech marks
	 */
	public static String getSafeSSID(String ssid) {
		// check if the variable is actually a valid string
		if (ssid != null) {
			// strip the value of the speech marks at the front and end in case they are included
			if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				// Exactly one pair of surrounding quotes is removed, and only when both ends are
				// quoted. Example: "\"Home\"" gives "Home", while "\"Home" is left unchanged. Null
				// passes through as null. A lone quote character satisfies both checks, and
				// substring(1, 0) throws.
				ssid = ssid.substring(1, ssid.length() - 1);
			}
		}
		// return the resulting ssid
		return ssid;
	}
	
	/**
	 * This method returns the ssid of the connected network by looking that up in the wifiManager
	 * 
	 * @param context
	 *            : this is the context that is used to get the wifiManager info from
	 * @return a string that has the ssid of the network that the smartphone is currently connected
	 *         with
	 */
	public static String getSsidOfConnectedNetwork(Context context) {
		// Create a string which will contain the result (the ssid of the connected network)
		String ssid = null;
		// Get the wifimanager from the system services.
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Check whether the wifiManager contains something
		if (wifiManager != null) {
			// create a WifiInfo object and get the connectionInfo
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// Check whether the connectionInfo object is actually a valid object
			if (connectionInfo != null) {
				// extract the ssid from the connectivityInfo
				ssid = connectionInfo.getSSID();
				// set the safe SSID to the non-official/safe ssid string
				ssid = getSafeSSID(ssid);
			}
		}
		// return the ssid
		return ssid;
	}
	
	
	// ///////////////////////////
	// Private classes          //
	// ///////////////////////////
	
	/**
	 * This class is a sub-class that will receive and handle wifi event requests
	 * 
	 */
	private static class AirWIFIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// only handle the registered wifi actions
			if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
					|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					|| action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

				// supplicant state changes are only logged
				if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
					ALog.d("AirWIFI", "AirWIFIReceiver: detected supplicant state change ("
							+ isWifiConnectedToANetwork(context) + ") - ignoring for now");
					// The extras may be missing, and a null state throws here; the catch keeps the
					// receiver from failing on logging.
					try {
						SupplicantState state = intent
								.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
						ALog.d("AirWIFI", "   New state: " + state.toString() + "     -     " + "Supplicant error: "
								+ intent.getStringExtra(WifiManager.EXTRA_SUPPLICANT_ERROR));
						ALog.d("AirWIFI", "   -> " + intent.toString());
						ALog.d("AirWIFI", "   -> " + intent.getExtras().toString());
					} catch (Exception e) {
						// Ignore side effect of intent data reader
					}
				} else {
					if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						ALog.d("AirWIFI", "AirWIFIReceiver: detected wifi state change ("
								+ isWifiConnectedToANetwork(context) + ")");
						try {
							// -1 is logged when an extra is absent.
							ALog.d("AirWIFI", "   Previous state: "
									+ intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1) + "     -     "
									+ "Current state: "
									+ intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));

							ALog.d("AirWIFI", "   -> " + intent.toString());
							ALog.d("AirWIFI", "   -> " + intent.getExtras().toString());
						} catch (Exception e) {
							// Ignore side effect of intent data reader
						}
					} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
						ALog.d("AirWIFI", "AirWIFIReceiver: detected network state change ("
								+ isWifiConnectedToANetwork(context) + ")");
						try {
							WifiInfo winfo = intent
									.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
							ALog.d("AirWIFI", "   SSID: " + winfo.getSSID() + "    IP:"
									+ winfo.getIpAddress());

							ALog.d("AirWIFI", "   -> " + intent.toString());
							ALog.d("AirWIFI", "   -> " + intent.getExtras().toString());
						} catch (Exception e) {
							// Ignore side effect of intent data reader
						}

					}

					// Check for a network availability change.
					if (isWifiOn(context) && isWifiConnectedToANetwork(context)) {
						// Wifi state and network state changes both rebroadcast the current
						// connected or not connected state on every event, even when it has not
						// changed. Supplicant changes never reach this point.
						AirIntents.broadcastAction(
								AirIntents.createControllerAction("WIFI_CONNECTED"), null);
					} else {
						AirIntents.broadcastAction(
								AirIntents.createControllerAction("WIFI_NOT_CONNECTED"),
								null);
					}
				}
			}
		}
	}
	
	
}
