/*
 * Turns a Configuration into the bytecode transformer factories and the Instrumentor used for one
 * build variant. selectTransformerFactories adds a factory for each enabled feature group and logs
 * each disabled one at debug level. The agent-configuration factory is always added; it gets its
 * settings from generateBuilderConfiguration and generatePresetConfiguration, which copy option
 * values into agent start settings. generateVariantSpecificInstrumentor combines that factory list
 * with the exclusion manager, class loader and verification consumer. The three fields are set
 * once and only read, so every call rebuilds its result from the configuration as it stands.
 */
package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.ServiceInitializationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayCompoundButtonTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayFragmentTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayScrollTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayTableReloadTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.replay.SessionReplayWebViewTransformerFactory;
import com.dynatrace.tools.android.api.AgentBehaviorOptions;
import com.dynatrace.tools.android.api.BehavioralEventsOptions;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.api.DebugOptions;
import com.dynatrace.tools.android.api.HybridOptions;
import com.dynatrace.tools.android.api.LifecycleOptions;
import com.dynatrace.tools.android.api.StartOptions;
import com.dynatrace.tools.android.api.UserActionOptions;
import com.dynatrace.tools.android.api.UserActionSensors;
import com.dynatrace.tools.android.api.WebRequestOptions;
import com.dynatrace.tools.android.api.WebRequestSensors;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentorConfigurator {

    private static final Logger logger = LoggerFactory.getLogger("InstrumentorConfigurator");

    private final Configuration configuration;
    private final ExclusionManager exclusionManager;
    private final InstrumentationFlavor instrumentationFlavor;

    /**
     * Arguments are stored as given with no null checks. The flavor only reaches the preset
     * configuration, and the exclusion manager only reaches the Instrumentor builder.
     */
    public InstrumentorConfigurator(Configuration configuration, ExclusionManager exclusionManager, InstrumentationFlavor flavor) {
        this.configuration = configuration;
        this.exclusionManager = exclusionManager;
        this.instrumentationFlavor = flavor;
    }

    /**
     * Returns a new list on each call. Lifecycle and agent-configuration factories are added
     * unconditionally; every other factory depends on an option flag.
     */
    public List<TransformerFactory> selectTransformerFactories() {
        final UserActionOptions userActionOptions = configuration.getUserActions();
        final HybridOptions hybridOptions = configuration.getHybridWebView();
        final WebRequestOptions webRequestOptions = configuration.getWebRequests();

        final List<TransformerFactory> factories = new ArrayList<>();

        // With user actions disabled, no factory is added and the per-listener sensor flags are
        // never read.
        if (!userActionOptions.isEnabled()) {
            logger.debug("Deactivate instrumentation for user action monitoring");
        } else {
            UserActionSensors sensors = userActionOptions.getSensors();
            // Each sensor flag maps one-to-one to a listener kind. For example, isItemSelect
            // drives OnItemSelectedListener and isOptionSelect drives onOptionsItemSelected.
            factories.add(new UserActionTransformerFactory(new UserActionTransformerFactory.Sensors.Builder()
                    .withOnClickListener(sensors.isClick())
                    .withOnItemClickListener(sensors.isItemClick())
                    .withOnItemSelectedListener(sensors.isItemSelect())
                    .withOnMenuItemClickListener(sensors.isMenuClick())
                    .withOnPageChangeListener(sensors.isPageChange())
                    .withOnRefreshListener(sensors.isRefresh())
                    .withOnOptionsItemSelected(sensors.isOptionSelect())
                    .build()));
        }

        if (!webRequestOptions.isEnabled()) {
            logger.debug("Deactivate instrumentation for web request monitoring");
        } else {
            // The three client checks run only when web requests as a whole are enabled, and each
            // is independent. With isOkHttp true and the other two false, only
            // OkHttpTransformerFactory is added.
            WebRequestSensors sensors = webRequestOptions.getSensors();

            if (sensors.isHttpUrlConnection()) {
                factories.add(new HttpUrlConnectionTransformerFactory());
            } else {
                logger.debug("Deactivate instrumentation for HttpURLConnection web requests");
            }

            if (sensors.isOkHttp()) {
                factories.add(new OkHttpTransformerFactory());
            } else {
                logger.debug("Deactivate instrumentation for OkHttp web requests");
            }

            if (sensors.isHttpClient()) {
                factories.add(new HttpClientTransformerFactory());
            } else {
                logger.debug("Deactivate instrumentation for HttpClient web requests");
            }
        }

        // Added regardless of LifecycleOptions. The lifecycle enabled and sensor flags reach the
        // agent instead through the application and activity monitoring settings in
        // generatePresetConfiguration.
        factories.add(new LifecycleTransformerFactory());

        if (hybridOptions.isEnabled()) {
            factories.add(new HybridAppTransformerFactory());
        } else {
            logger.debug("Deactivate instrumentation for hybrid web view monitoring");
        }

        // Location monitoring is a plain boolean on Configuration, not an options group with its
        // own sensors.
        if (configuration.isLocationMonitoring()) {
            factories.add(new LocationTransformerFactory());
        } else {
            logger.debug("Deactivate instrumentation for location monitoring");
        }

        // The builder configuration is null when auto-start is disabled, and it is passed to the
        // factory unchanged in that case.
        factories.add(new AgentConfigurationTransformerFactory(
            generateBuilderConfiguration(),
            generatePresetConfiguration()));

        // Session replay is all or nothing: six factories are added together, with no per-sensor
        // selection.
        if (configuration.getSessionReplay().isEnabled()) {
            logger.debug("Activate instrumentation for session replay");

            factories.add(new ServiceInitializationTransformerFactory());
            factories.add(new SessionReplayWebViewTransformerFactory());
            factories.add(new SessionReplayScrollTransformerFactory());
            factories.add(new SessionReplayTableReloadTransformerFactory());
            factories.add(new SessionReplayFragmentTransformerFactory());
            factories.add(new SessionReplayCompoundButtonTransformerFactory());
        }

        return factories;
    }

    /**
     * Returns null when auto-start is disabled. Otherwise, any non-null beacon URL selects the
     * SaaS form, and the beacon URL becomes the endpoint with isSaas true. With a null beacon URL
     * the result is (applicationId, agentPath, false).
     */
    AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
        final StartOptions startOptions = configuration.getAutoStart();

        if (!startOptions.isEnabled()) {
            return null;
        }

        final boolean isSaas = startOptions.getBeaconUrl() != null;

        return new AutoStartTransformation.BuilderConfiguration(startOptions.getApplicationId(),
            isSaas ? startOptions.getBeaconUrl() : startOptions.getAgentPath(), isSaas);
    }

    PresetConfiguration generatePresetConfiguration() {
        // Web request timing follows only the group's enabled flag, not the individual client
        // sensors. The no-send-in-background setting is fixed to false rather than read from the
        // configuration.
        PresetConfiguration.Builder configurationBuilder = new PresetConfiguration.Builder()
                .withWebRequestTiming(configuration.getWebRequests().isEnabled())
                .withCrashReporting(configuration.isCrashReporting())
                .withUserOptIn(configuration.isUserOptIn())
                .withAutoStart(configuration.getAutoStart().isEnabled())
                .withNoSendInBg(false)
                .withInstrumentationFlavor(instrumentationFlavor)
                .withSessionReplayEnabled(configuration.getSessionReplay().isEnabled());

        final UserActionOptions userActionOptions = configuration.getUserActions();
        // The option and builder names differ: timeout becomes the grace time, and maxDuration
        // becomes the wait time.
        configurationBuilder.withGraceTime(userActionOptions.getTimeout())
                .withWaitTime(userActionOptions.getMaxDuration())
                .withSendEmptyActions(userActionOptions.isEmptyActions());

        final LifecycleOptions lifecycleOptions = configuration.getLifecycle();
        // Both monitors need the lifecycle group enabled as well as their sensor. Enabled false
        // with isActivity true still yields activity monitoring false.
        configurationBuilder.withApplicationMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isApplication())
                .withActivityMonitoring(lifecycleOptions.isEnabled() && lifecycleOptions.getSensors().isActivity());

        final HybridOptions hybridOptions = configuration.getHybridWebView();
        // Domain lists are passed even when hybrid monitoring is disabled. toArray(new String[0])
        // sizes the resulting arrays to each list.
        configurationBuilder
                .withMonitoredDomains(hybridOptions.getDomains().toArray(new String[0]))
                .withMonitoredHttpsDomains(hybridOptions.getHttpsDomains().toArray(new String[0]))
                .withHybridApp(hybridOptions.isEnabled());

        final AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
        configurationBuilder.withStartupLoadBalancing(agentBehaviorOptions.isStartupLoadBalancing());

        final BehavioralEventsOptions behavioralEventsOptions = configuration.getBehavioralEvents();
        configurationBuilder.withRageTapDetection(behavioralEventsOptions.isDetectRageTaps());

        final DebugOptions debugOptions = configuration.getDebug();
        // The agent logging flag becomes the agent's debug log level, independently of the
        // certificate validation flag.
        configurationBuilder.withCertificateValidation(debugOptions.isCertificateValidation())
                .withDebugLogLevel(debugOptions.isAgentLogging());

        return configurationBuilder.build();
    }

    /**
     * Builds a fresh factory list through selectTransformerFactories on every call. The debug
     * fail-on-warnings option turns instrumentation warnings into errors, and anything thrown
     * while building propagates to the caller.
     */
    public Instrumentor generateVariantSpecificInstrumentor(
        URLClassLoader urlClassLoader,
        Consumer<byte[]> verificationConsumer) throws Exception {

        return new Instrumentor.Builder()
                .setClassLoader(urlClassLoader)
                .setTransformerFactories(selectTransformerFactories())
                .setExclusionManager(exclusionManager)
                .setWarningsAsErrors(configuration.getDebug().isFailOnWarnings())
                .setVerificationConsumer(verificationConsumer)
                .build();
    }

}
