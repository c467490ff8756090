/*
 * Builds AgpVersion values from version strings and rejects unsupported ones; verify is also the
 * check AgpVersionConverter uses, so both ways of reading the version apply the same bounds from
 * AgpVersionUtil.
 */
package com.dynatrace.tools.android;

import com.android.builder.model.Version;

import org.gradle.api.GradleException;

/**
 * Parses the Android Gradle plugin version for plugins that have no AndroidComponentsExtension.
 */
class AgpVersionParser {

    static AgpVersion verify(AgpVersion version) {
        if (AgpVersionUtil.isVersionTooLow(version)) {
            throw new GradleException("The Android Gradle plugin version " + version + " is not supported. "
                    + "Use version " + AgpVersionUtil.MIN_VERSION + " or higher.");
        }
        if (AgpVersionUtil.isVersionTooHigh(version)) {
            throw new GradleException("The Android Gradle plugin version " + version
                    + " is not supported by this version of the Dynatrace Android Gradle plugin.");
        }
        return version;
    }

    AgpVersion determineAgpVersionLegacy() {
        return parse(Version.ANDROID_GRADLE_PLUGIN_VERSION);
    }

    AgpVersion parse(String version) {
        // Splitting on dots and hyphens reads "7.0.0-alpha01" as 7.0; fewer than two parts, or a
        // first or second part that is not a number, throws instead.
        String[] parts = version.split("[.-]");
        return verify(new AgpVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
    }
}
