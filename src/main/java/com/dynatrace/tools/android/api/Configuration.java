/*
 * Getter-only view of one variant configuration: nine option groups and three top-level switches.
 * VariantConfiguration implements it and adds the setters and block methods a build script calls.
 */
package com.dynatrace.tools.android.api;

/**
 * The settings of one variant configuration that the instrumentation reads.
 */
public interface Configuration {

    StartOptions getAutoStart();

    UserActionOptions getUserActions();

    WebRequestOptions getWebRequests();

    LifecycleOptions getLifecycle();

    HybridOptions getHybridWebView();

    SessionReplayOptions getSessionReplay();

    AgentBehaviorOptions getAgentBehavior();

    BehavioralEventsOptions getBehavioralEvents();

    DebugOptions getDebug();

    boolean isCrashReporting();

    boolean isUserOptIn();

    boolean isLocationMonitoring();
}
