/*
 * Static helpers used during plugin setup. They uppercase the first character of a name, fail the
 * build on Gradle older than 6.1.1, and detect a second copy of the plugin's Version class on the
 * class path.
 */
package com.dynatrace.tools.android.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

public final class Utils {

    /**
     * The lowest Gradle version that the Android Gradle plugin 4.0 runs on.
     */
    private static final GradleVersion MIN_GRADLE_VERSION = GradleVersion.version("6.1.1");

    private Utils() {
    }

    public static String capitalize(String value) {
        // Empty input is returned unchanged, because charAt(0) would throw. Example: "debug"
        // becomes "Debug". Null input throws.
        return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    public static void verifyGradleVersion() {
        if (GradleVersion.current().compareTo(MIN_GRADLE_VERSION) < 0) {
            throw new GradleException("The Dynatrace Android Gradle plugin requires Gradle "
                    + MIN_GRADLE_VERSION.getVersion() + " or newer, but runs on " + GradleVersion.current().getVersion());
        }
    }

    public static boolean isOldPluginApplied() {
        try {
            // getResources lists every class path location that holds this class file, so a count
            // above one means another plugin jar is visible to this loader.
            return Collections.list(Utils.class.getClassLoader()
                    .getResources("com/dynatrace/tools/android/Version.class")).size() > 1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
