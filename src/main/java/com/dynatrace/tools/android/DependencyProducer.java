package com.dynatrace.tools.android;

/**
 * Dependency notations of the agent libraries in the version of this plugin.
 */
final class DependencyProducer {

    private DependencyProducer() {
    }

    static String mobileAgent() {
        return "com.dynatrace.android:agent:" + Version.getVersion();
    }

    static String sessionReplay() {
        return "com.dynatrace.android:session-replay:" + Version.getVersion();
    }

    static String sessionReplayNoop() {
        return "com.dynatrace.android:session-replay-noop:" + Version.getVersion();
    }
}
