/*
 * Checks an AgpVersion against a supported range, where 4.0 is included and 8.0 is excluded, and
 * tests whether the newer Android variant API is on the classpath.
 */
package com.dynatrace.tools.android;

/**
 * Util class to verify the version of the installed Android Gradle plugin.
 */
@Deprecated
final class AgpVersionUtil {

    public static final AgpVersion MIN_VERSION = new AgpVersion(4, 0);
    private static final AgpVersion MAX_VERSION = new AgpVersion(8, 0);

    private AgpVersionUtil() {
    }

    public static boolean isVersionTooLow(AgpVersion curVersion) {
        return curVersion.compareTo(MIN_VERSION) < 0;
    }

    public static boolean isVersionTooHigh(AgpVersion curVersion) {
        // The upper bound is exclusive: for 8.0, compareTo returns 0, so that version already
        // counts as too high.
        return curVersion.compareTo(MAX_VERSION) >= 0;
    }

    public static boolean isAndroidPluginVersionAvailable() {
        try {
            // Loading this class by name only tests whether it exists; a ClassNotFoundException
            // means the Android Gradle plugin on the classpath has no AndroidComponentsExtension.
            Class.forName("com.android.build.api.variant.AndroidComponentsExtension");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
