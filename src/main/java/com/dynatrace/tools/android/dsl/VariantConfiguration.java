/*
 * Collects the settings of one named configuration: the enabled and filter fields, three top-level
 * switches and nine option groups. Each group is created once in the constructor and kept in a
 * final field. Getters hand out those objects, and each block method runs a Gradle Action on them,
 * so the build script edits them in place. The whole object is Serializable so that
 * VariantConfigurationUtil.copy can clone it, which needs every group type to be Serializable too.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.BehavioralEventsOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.SessionReplayOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.WebRequestOptions;

import java.io.Serializable;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

/**
 * One named configuration of the {@code configurations { }} block. It applies to the variants whose
 * name the variantFilter regular expression finds a match in, or to all variants without a filter.
 */
public class VariantConfiguration implements Configuration, Serializable {

    /**
     * Set once by the container factory from the name used in the build script; the legacy
     * affiliation task prints it.
     */
    private final String name;
    /**
     * When false, the transformer builds no instrumentor for the variant and VerificationUtil
     * skips all checks.
     */
    private boolean enabled = true;
    /**
     * A regular expression searched with find, so it may match anywhere in the variant name and is
     * case-sensitive: "Release" matches "freeRelease" but not "release". Null matches every
     * variant, and an invalid pattern throws when it is tried.
     */
    private String variantFilter;
    /**
     * Crash reporting starts on; user opt-in and location monitoring start off.
     */
    private boolean crashReporting = true;
    private boolean userOptIn;
    private boolean locationMonitoring;
    /**
     * Final and created once, so the getter and every block call reach the same object.
     */
    private final StartOptions autoStart;
    private final UserActionOptions userActions;
    private final WebRequestOptions webRequests;
    private final LifecycleOptions lifecycle;
    private final HybridOptions hybridWebView;
    private final SessionReplayOptions sessionReplay;
    private final AgentBehaviorOptions agentBehavior;
    private final BehavioralEventsOptions behavioralEvents;
    private final DebugOptions debug;

    /**
     * Builds every option group through the instantiator instead of with new; the instantiator
     * itself is not kept.
     */
    public VariantConfiguration(String name, Instantiator instantiator) {
        this.name = name;
        autoStart = instantiator.newInstance(StartOptions.class);
        userActions = instantiator.newInstance(UserActionOptions.class);
        webRequests = instantiator.newInstance(WebRequestOptions.class);
        lifecycle = instantiator.newInstance(LifecycleOptions.class);
        hybridWebView = instantiator.newInstance(HybridOptions.class);
        sessionReplay = instantiator.newInstance(SessionReplayOptions.class);
        agentBehavior = instantiator.newInstance(AgentBehaviorOptions.class);
        behavioralEvents = instantiator.newInstance(BehavioralEventsOptions.class);
        debug = instantiator.newInstance(DebugOptions.class);
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getVariantFilter() {
        return variantFilter;
    }

    public void setVariantFilter(String variantFilter) {
        this.variantFilter = variantFilter;
    }

    @Override
    public boolean isCrashReporting() {
        return crashReporting;
    }

    public void setCrashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    @Override
    public boolean isUserOptIn() {
        return userOptIn;
    }

    public void setUserOptIn(boolean userOptIn) {
        this.userOptIn = userOptIn;
    }

    @Override
    public boolean isLocationMonitoring() {
        return locationMonitoring;
    }

    public void setLocationMonitoring(boolean locationMonitoring) {
        this.locationMonitoring = locationMonitoring;
    }

    @Override
    public StartOptions getAutoStart() {
        return autoStart;
    }

    /**
     * Runs the action on the existing autoStart object, so two autoStart blocks both apply, and a
     * property set in both keeps the later value; the other block methods below work the same way.
     */
    public void autoStart(Action<? super StartOptions> action) {
        action.execute(autoStart);
    }

    @Override
    public UserActionOptions getUserActions() {
        return userActions;
    }

    public void userActions(Action<? super UserActionOptions> action) {
        action.execute(userActions);
    }

    @Override
    public WebRequestOptions getWebRequests() {
        return webRequests;
    }

    public void webRequests(Action<? super WebRequestOptions> action) {
        action.execute(webRequests);
    }

    @Override
    public LifecycleOptions getLifecycle() {
        return lifecycle;
    }

    public void lifecycle(Action<? super LifecycleOptions> action) {
        action.execute(lifecycle);
    }

    @Override
    public HybridOptions getHybridWebView() {
        return hybridWebView;
    }

    /**
     * Within this block, setDomains replaces the whole list, while adding to getDomains() appends
     * to the current one.
     */
    public void hybridWebView(Action<? super HybridOptions> action) {
        action.execute(hybridWebView);
    }

    @Override
    public SessionReplayOptions getSessionReplay() {
        return sessionReplay;
    }

    public void sessionReplay(Action<? super SessionReplayOptions> action) {
        action.execute(sessionReplay);
    }

    @Override
    public AgentBehaviorOptions getAgentBehavior() {
        return agentBehavior;
    }

    public void agentBehavior(Action<? super AgentBehaviorOptions> action) {
        action.execute(agentBehavior);
    }

    @Override
    public BehavioralEventsOptions getBehavioralEvents() {
        return behavioralEvents;
    }

    public void behavioralEvents(Action<? super BehavioralEventsOptions> action) {
        action.execute(behavioralEvents);
    }

    @Override
    public DebugOptions getDebug() {
        return debug;
    }

    public void debug(Action<? super DebugOptions> action) {
        action.execute(debug);
    }
}
