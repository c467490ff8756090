package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.reflect.Instantiator;

/**
 * Writes small Gradle builds for the tests and configures them with ExampleBuild.
 */
public final class TestBuilds {

    public static final String ROOT = "apply plugin: 'com.dynatrace.tools.android'\n";
    public static final String APP = "apply plugin: 'com.android.application'\n"
            + "android { namespace 'com.example.app'; compileSdk 33 }\n";
    public static final String CONFIG = "dynatrace { configurations { sampleConfig { autoStart {\n"
            + "applicationId = 'sample-id'; beaconUrl = 'https://example.com/mbeacon' } } } }\n";
    /**
     * For LegacyInstrumentationPlugin, which is applied to the module directly: the root only creates
     * the extension, as DynatracePlugin would.
     */
    public static final String LEGACY_ROOT = "extensions.create('dynatrace', "
            + "com.dynatrace.tools.android.dsl.DynatraceExtension, project, "
            + "services.get(org.gradle.internal.reflect.Instantiator))\n";
    public static final String LEGACY_APP = APP + "apply plugin: com.dynatrace.tools.android.LegacyInstrumentationPlugin\n";

    private TestBuilds() {
    }

    /**
     * Writes each script (path relative to dir, e.g. "app/build.gradle") and configures the build;
     * properties are given as "name=value".
     */
    public static Project configure(File dir, Map<String, String> scripts, String... properties) throws Exception {
        for (Map.Entry<String, String> script : scripts.entrySet()) {
            File file = new File(dir, script.getKey());
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), script.getValue());
        }
        Map<String, String> propertyMap = new HashMap<>();
        for (String property : properties) {
            propertyMap.put(property.split("=")[0], property.split("=")[1]);
        }
        return ExampleBuild.configure(dir, propertyMap);
    }

    /**
     * A variant configuration named "sample" with the defaults, in the extension of an empty build.
     */
    public static VariantConfiguration newConfiguration(File dir) throws Exception {
        ProjectInternal project = (ProjectInternal) configure(dir, Map.of("build.gradle", ""));
        return DynatracePlugin.createExtension(project, project.getServices().get(Instantiator.class))
                .getConfigurations().create("sample");
    }

    /**
     * The messages of the failure that configuring the build gives, causes included.
     */
    public static String failure(File dir, Map<String, String> scripts, String... properties) {
        try {
            configure(dir, scripts, properties);
        } catch (Exception e) {
            return ExampleBuild.messages(e);
        }
        throw new AssertionError("The build did not fail");
    }
}
