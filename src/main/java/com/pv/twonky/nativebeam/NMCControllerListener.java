/*
 * Callbacks NMCController uses to report the NMC port, a failed start, or errors.
 */
package com.pv.twonky.nativebeam;

public interface NMCControllerListener {
    void onNMCReadyWithPort(String Port);
    void onNMCCouldNotStart();
    void onNMCError(String errorMsg);
}
