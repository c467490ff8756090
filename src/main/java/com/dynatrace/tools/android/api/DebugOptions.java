/*
 * Serializable group of three debug switches held as plain fields. Certificate validation starts
 * true, while agent logging and failing on warnings start false, so a configuration that never
 * opens the debug block keeps validation on and logging off.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class DebugOptions implements Serializable {

    private boolean certificateValidation = true;
    private boolean agentLogging;
    private boolean failOnWarnings;

    public boolean isCertificateValidation() {
        return certificateValidation;
    }

    public void setCertificateValidation(boolean certificateValidation) {
        this.certificateValidation = certificateValidation;
    }

    public boolean isAgentLogging() {
        return agentLogging;
    }

    public void setAgentLogging(boolean agentLogging) {
        this.agentLogging = agentLogging;
    }

    public boolean isFailOnWarnings() {
        return failOnWarnings;
    }

    public void setFailOnWarnings(boolean failOnWarnings) {
        this.failOnWarnings = failOnWarnings;
    }
}
