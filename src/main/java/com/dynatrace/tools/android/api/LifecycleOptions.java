/*
 * Serializable lifecycle settings, on by default, owning one LifecycleSensors object; the sensors
 * method runs a Gradle Action on that same object, so repeated blocks add up rather than replace
 * it.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import org.gradle.api.Action;

public class LifecycleOptions implements Serializable {

    private final LifecycleSensors sensors = new LifecycleSensors();
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LifecycleSensors getSensors() {
        return sensors;
    }

    public void sensors(Action<? super LifecycleSensors> action) {
        action.execute(sensors);
    }
}
