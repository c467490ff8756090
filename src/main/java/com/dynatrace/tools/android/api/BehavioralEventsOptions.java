/*
 * Serializable holder for the rage-tap detection switch, which starts true, so turning it off
 * takes an explicit false.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class BehavioralEventsOptions implements Serializable {

    private boolean detectRageTaps = true;

    public boolean isDetectRageTaps() {
        return detectRageTaps;
    }

    public void setDetectRageTaps(boolean detectRageTaps) {
        this.detectRageTaps = detectRageTaps;
    }
}
