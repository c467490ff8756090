/*
 * Serializable switches for three web request sensors, all true at first, so a build script only
 * names those to turn off; WebRequestOptions owns the one instance and its sensors block edits it
 * in place.
 */
package com.dynatrace.tools.android.api;

import java.io.Serializable;

public class WebRequestSensors implements Serializable {

    private boolean httpUrlConnection = true;
    private boolean okHttp = true;
    private boolean httpClient = true;

    public boolean isHttpUrlConnection() {
        return httpUrlConnection;
    }

    public void setHttpUrlConnection(boolean httpUrlConnection) {
        this.httpUrlConnection = httpUrlConnection;
    }

    public boolean isOkHttp() {
        return okHttp;
    }

    public void setOkHttp(boolean okHttp) {
        this.okHttp = okHttp;
    }

    public boolean isHttpClient() {
        return httpClient;
    }

    public void setHttpClient(boolean httpClient) {
        this.httpClient = httpClient;
    }
}
