/*
 * Takes the plugin version from the AndroidComponentsExtension registered on the project, keeps
 * only its major and minor numbers and runs them through AgpVersionParser.verify, which throws a
 * GradleException for versions outside the supported range.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.variant.AndroidComponentsExtension;

import org.gradle.api.Project;

/**
 * Reads the Android Gradle plugin version from the project's AndroidComponentsExtension.
 */
class AgpVersionConverter {

    AgpVersion determineAndroidPluginVersion(Project project) {
        AndroidPluginVersion version = project.getExtensions().getByType(AndroidComponentsExtension.class)
                .getPluginVersion();
        return AgpVersionParser.verify(new AgpVersion(version.getMajor(), version.getMinor()));
    }
}
