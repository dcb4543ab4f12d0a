/*
 * Receives NMC error text and invalid-port notices for the host application.
 */
package com.pv.twonky.nativebeam;

/**
 * @hide
 */
public interface BeamLogInterface {
	void BeamLogMessageHandler(String msg);
}
