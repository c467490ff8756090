/*
 * Serializable holder for the startup load balancing switch, which stays false unless a build
 * script sets it.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class AgentBehaviorOptions implements Serializable {

    private boolean startupLoadBalancing;

    public boolean isStartupLoadBalancing() {
        return startupLoadBalancing;
    }

    public void setStartupLoadBalancing(boolean startupLoadBalancing) {
        this.startupLoadBalancing = startupLoadBalancing;
    }
}
