/*
 * Serializable web request settings, on by default, owning one WebRequestSensors object; the
 * sensors method runs a Gradle Action on that object, so settings from several blocks add up.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

import org.gradle.api.Action;

public class WebRequestOptions implements Serializable {

    private final WebRequestSensors sensors = new WebRequestSensors();
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public WebRequestSensors getSensors() {
        return sensors;
    }

    public void sensors(Action<? super WebRequestSensors> action) {
        action.execute(sensors);
    }
}
