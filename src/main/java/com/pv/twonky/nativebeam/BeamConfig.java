/*
 * Public constants holding a version label and the main beam page URL.
 */
package com.pv.twonky.nativebeam;

/**
 * @hide
 */
public class BeamConfig {

    public static final String Version = "1.0";
    public static final String BEAM_MAIN_URL = "http://staging-portal.example/plugins/beambutton/dev/dist/ui/application.html";
}
