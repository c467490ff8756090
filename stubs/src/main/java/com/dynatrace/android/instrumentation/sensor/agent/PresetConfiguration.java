// Stand-in for the bytecode instrumentation engine: the agent settings, keyed by with-method name without "with".
package com.dynatrace.android.instrumentation.sensor.agent;

import java.util.HashMap;
import java.util.Map;

public class PresetConfiguration {

    private final Map<String, Object> values;

    private PresetConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public static class Builder {

        private final Map<String, Object> values = new HashMap<>();

        private Builder with(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder withWebRequestTiming(boolean value) {
            return with("WebRequestTiming", value);
        }

        public Builder withCrashReporting(boolean value) {
            return with("CrashReporting", value);
        }

        public Builder withUserOptIn(boolean value) {
            return with("UserOptIn", value);
        }

        public Builder withAutoStart(boolean value) {
            return with("AutoStart", value);
        }

        public Builder withNoSendInBg(boolean value) {
            return with("NoSendInBg", value);
        }

        public Builder withInstrumentationFlavor(InstrumentationFlavor value) {
            return with("InstrumentationFlavor", value);
        }

        public Builder withSessionReplayEnabled(boolean value) {
            return with("SessionReplayEnabled", value);
        }

        public Builder withGraceTime(int value) {
            return with("GraceTime", value);
        }

        public Builder withWaitTime(int value) {
            return with("WaitTime", value);
        }

        public Builder withSendEmptyActions(boolean value) {
            return with("SendEmptyActions", value);
        }

        public Builder withApplicationMonitoring(boolean value) {
            return with("ApplicationMonitoring", value);
        }

        public Builder withActivityMonitoring(boolean value) {
            return with("ActivityMonitoring", value);
        }

        public Builder withMonitoredDomains(String[] value) {
            return with("MonitoredDomains", value);
        }

        public Builder withMonitoredHttpsDomains(String[] value) {
            return with("MonitoredHttpsDomains", value);
        }

        public Builder withHybridApp(boolean value) {
            return with("HybridApp", value);
        }

        public Builder withStartupLoadBalancing(boolean value) {
            return with("StartupLoadBalancing", value);
        }

        public Builder withRageTapDetection(boolean value) {
            return with("RageTapDetection", value);
        }

        public Builder withCertificateValidation(boolean value) {
            return with("CertificateValidation", value);
        }

        public Builder withDebugLogLevel(boolean value) {
            return with("DebugLogLevel", value);
        }

        public PresetConfiguration build() {
            return new PresetConfiguration(new HashMap<>(values));
        }
    }
}
