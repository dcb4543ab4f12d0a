/*
 * Two-method contract for starting and stopping a stack component.
 */
package com.philips.airstack;

public interface AirStackActions {
	
	void start();
	void stop();
	
}
