/*
 * Serializable user-action settings: a switch, one UserActionSensors object that the sensors block
 * edits in place, two int limits and an empty-actions switch, each starting at its field
 * initializer.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import org.gradle.api.Action;

public class UserActionOptions implements Serializable {

    /**
     * Final and created here, so getSensors and every sensors block share the one object.
     */
    private final UserActionSensors sensors = new UserActionSensors();
    private boolean enabled = true;
    /**
     * Neither limit setter checks its argument, so zero or negative values are stored as given.
     */
    private int timeout = 500;
    private int maxDuration = 60000;
    private boolean emptyActions = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public UserActionSensors getSensors() {
        return sensors;
    }

    public void sensors(Action<? super UserActionSensors> action) {
        action.execute(sensors);
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public boolean isEmptyActions() {
        return emptyActions;
    }

    public void setEmptyActions(boolean emptyActions) {
        this.emptyActions = emptyActions;
    }
}
