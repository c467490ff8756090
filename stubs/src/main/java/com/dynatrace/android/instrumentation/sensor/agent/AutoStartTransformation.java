// Stand-in for the bytecode instrumentation engine: holds the auto-start settings.
package com.dynatrace.android.instrumentation.sensor.agent;

public final class AutoStartTransformation {

    public static class BuilderConfiguration {

        private final String applicationId;
        private final String endpoint;
        private final boolean isSaas;

        public BuilderConfiguration(String applicationId, String endpoint, boolean isSaas) {
            this.applicationId = applicationId;
            this.endpoint = endpoint;
            this.isSaas = isSaas;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public boolean isSaas() {
            return isSaas;
        }
    }
}
