/*
 * Serializable hybrid WebView settings: a switch that starts off and two domain lists that start
 * empty. The setters keep the list they are given rather than a copy, so later edits to that list
 * show through the getters.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HybridOptions implements Serializable {

    private boolean enabled;
    private List<String> domains = new ArrayList<>();
    private List<String> httpsDomains = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public List<String> getHttpsDomains() {
        return httpsDomains;
    }

    public void setHttpsDomains(List<String> httpsDomains) {
        this.httpsDomains = httpsDomains;
    }
}
