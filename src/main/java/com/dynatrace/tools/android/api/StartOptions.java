/*
 * Serializable auto-start settings: a switch that starts true and three strings that start null.
 * VerificationUtil checks them only for enabled configurations with auto-start on, requiring a
 * non-empty applicationId and exactly one of beaconUrl and agentPath.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class StartOptions implements Serializable {

    private boolean enabled = true;
    private String applicationId;
    private String beaconUrl;
    private String agentPath;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getBeaconUrl() {
        return beaconUrl;
    }

    public void setBeaconUrl(String beaconUrl) {
        this.beaconUrl = beaconUrl;
    }

    public String getAgentPath() {
        return agentPath;
    }

    public void setAgentPath(String agentPath) {
        this.agentPath = agentPath;
    }
}
