/*
 * Callback for beam bar events: READY once ready, ABORT when NMC fails.
 */
package com.pv.twonky.nativebeam;

/**
 * @hide
 */
public interface BeamInterface {
    enum BeamEvent {
        READY, ERROR, ABORT
    }
    void BeamEventHandler(BeamEvent event);
}
