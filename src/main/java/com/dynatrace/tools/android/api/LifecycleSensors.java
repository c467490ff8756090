/*
 * Serializable pair of sensor switches, application and activity, both true until set otherwise;
 * LifecycleOptions owns the instance that its sensors block edits.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class LifecycleSensors implements Serializable {

    private boolean application = true;
    private boolean activity = true;

    public boolean isApplication() {
        return application;
    }

    public void setApplication(boolean application) {
        this.application = application;
    }

    public boolean isActivity() {
        return activity;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }
}
