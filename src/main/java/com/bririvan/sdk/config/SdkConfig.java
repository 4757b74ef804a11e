package com.bririvan.sdk.config;

import com.bririvan.sdk.util.MapUtils;

import java.util.Map;

/**
 * The settings that the backend's "control" answer sets; delays and intervals are in ms.
 */
public class SdkConfig {
    /**
     * One instance per process; a new process starts again from the defaults below.
     */
    private static final SdkConfig instance = new SdkConfig();

    /**
     * 300000 ms is 5 minutes, the same default as bgDelay.
     */
    private long fgDelay = 300000L;

    private long bgDelay = 300000L;

    /**
     * 3600000 ms is 1 hour.
     */
    private long impInterval = 3600000L;

    public int globalImpFreq = 3;

    /**
     * 0 shows notifications only while the app is in the background.
     */
    public int fgAllowed = 0;

    public static SdkConfig getInstance() {
        return instance;
    }

    /**
     * Sets each setting that the map holds and keeps the others.
     */
    public void update(Map control) {
        // A key present with a null value sets 0, and a non-numeric string throws
        // NumberFormatException before the later keys are read.
        if (control.containsKey("fgDelay")) fgDelay = MapUtils.getLong(control, "fgDelay");
        if (control.containsKey("bgDelay")) bgDelay = MapUtils.getLong(control, "bgDelay");
        if (control.containsKey("impInterval")) impInterval = MapUtils.getLong(control, "impInterval");
        if (control.containsKey("globalImpFreq")) globalImpFreq = MapUtils.getInt(control, "globalImpFreq");
        if (control.containsKey("fgAllowed")) fgAllowed = MapUtils.getInt(control, "fgAllowed");
    }

    public long getFgDelay() {
        return fgDelay;
    }

    public long getBgDelay() {
        return bgDelay;
    }

    public long getImpInterval() {
        return impInterval;
    }
}
