/*
 * Serializable session replay switch; it starts false, so replay stays off unless enabled.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class SessionReplayOptions implements Serializable {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
