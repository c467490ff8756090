/*
 * Tests how the plugin is applied and what it adds to each module. Multi-module builds from
 * TestBuilds check the sub-plugin, the agent dependency and the variant-to-configuration report.
 * Other tests cover placement errors, session replay dependencies per variant, the legacy setup
 * and an invalid flavor property. The last test checks AGP version parsing. Two static helpers,
 * dependencies and printAffiliation, are shared with DslTest.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.TestBuilds.APP;
import static com.dynatrace.tools.android.TestBuilds.CONFIG;
import static com.dynatrace.tools.android.TestBuilds.ROOT;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.artifacts.configurations.ConfigurationInternal;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynatracePluginTest {

    /**
     * Build script for a dynamic feature module. It sets the namespace and compileSdk the module
     * needs to configure.
     */
    private static final String FEATURE = "apply plugin: 'com.android.dynamic-feature'\n"
            + "android { namespace 'com.example.feature'; compileSdk 33 }\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns each dependency as "group:name:version", so a missing part prints as "null".
     */
    static List<String> dependencies(Project project, String configurationName) {
        ConfigurationInternal configuration =
                (ConfigurationInternal) project.getConfigurations().getByName(configurationName);
        // Runs the configuration's dependency actions first, so dependencies added lazily by the
        // plugin are included in the list.
        configuration.runDependencyActions();
        return configuration.getDependencies().stream()
                .map(it -> it.getGroup() + ":" + it.getName() + ":" + it.getVersion())
                .collect(Collectors.toList());
    }

    static String printAffiliation(Task task) {
        // System.out is swapped for a buffer and restored in finally, even if an action throws, so
        // later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The task's actions are run directly, without Gradle executing the task.
            task.getActions().forEach(action -> action.execute(task));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void appliesToApplicationAndFeatureModules() throws Exception {
        // Three modules are built: a root with the plugin and CONFIG, an application module and a
        // dynamic feature module.
        Project root = TestBuilds.configure(folder.getRoot(), Map.of("build.gradle", ROOT + CONFIG,
                "app/build.gradle", APP, "feature/build.gradle", FEATURE));
        Project app = root.project(":app");
        Project feature = root.project(":feature");

        assertNotNull(root.getExtensions().findByName("dynatrace"));
        assertTrue(app.getPlugins().hasPlugin(InstrumentationPlugin.class));
        assertTrue(feature.getPlugins().hasPlugin(InstrumentationPlugin.class));
        // The agent dependency is expected on the application's api configuration, but not on the
        // feature's.
        assertTrue(dependencies(app, "api").contains(DynatracePlugin.agentDependency()));
        assertFalse(dependencies(feature, "api").contains(DynatracePlugin.agentDependency()));
        // With this configuration, debugApi is expected to receive no dependency.
        assertEquals(List.of(), dependencies(app, "debugApi"));
        assertEquals("Variant 'debug' uses configuration 'sampleConfig'\n"
                        + "Variant 'release' uses configuration 'sampleConfig'\n",
                printAffiliation(app.getTasks().getByName("printVariantAffiliation")));
    }

    @Test
    public void placementErrors() throws Exception {
        String javaRoot = ROOT + "apply plugin: 'java-library'\n";
        // Three placement errors are checked: the plugin applied only in the app module, a root
        // that is also a Java library, and a root with no application module.
        assertThat(TestBuilds.failure(folder.newFolder(), Map.of("build.gradle", "", "app/build.gradle", ROOT + APP)),
                containsString("must be applied in the top-level build.gradle"));
        assertThat(TestBuilds.failure(folder.newFolder(), Map.of("build.gradle", javaRoot, "app/build.gradle", APP)),
                containsString("can't be directly applied to a Java- or Android-related module"));
        assertThat(TestBuilds.failure(folder.newFolder(), Map.of("build.gradle", ROOT)),
                containsString("can only be applied to Android application projects"));

        // ignoreBuildWarning removes the top-level message but the build still fails, while the
        // Java-library root then configures without error.
        assertThat(TestBuilds.failure(folder.newFolder(), Map.of("build.gradle", "", "app/build.gradle", ROOT + APP),
                "dynatrace.ignoreBuildWarning=true"), not(containsString("top-level")));
        TestBuilds.configure(folder.newFolder(), Map.of("build.gradle", javaRoot + CONFIG, "app/build.gradle", APP),
                "dynatrace.ignoreBuildWarning=true");
    }

    @Test
    public void sessionReplayDependencyFollowsTheVariantConfiguration() throws Exception {
        // Configuration a enables session replay for debug only, and b covers the remaining
        // variants, with auto start off in both.
        Project app = TestBuilds.configure(folder.getRoot(), Map.of("build.gradle", ROOT
                + "dynatrace { configurations {\n"
                + "  a { variantFilter = 'debug'; sessionReplay { enabled = true }; autoStart.enabled = false }\n"
                + "  b { autoStart.enabled = false } } }\n",
                "app/build.gradle", APP)).project(":app");

        // debug is expected to get the session replay artifact, and release its no-op counterpart.
        assertEquals(List.of(DependencyProducer.sessionReplay()), dependencies(app, "debugApi"));
        assertEquals(List.of(DependencyProducer.sessionReplayNoop()), dependencies(app, "releaseApi"));
    }

    @Test
    public void legacyPluginPrintsTheSameAffiliation() throws Exception {
        // The legacy root and app scripts are expected to produce the same report as the current
        // setup.
        Project app = TestBuilds.configure(folder.getRoot(), Map.of("build.gradle", TestBuilds.LEGACY_ROOT + CONFIG,
                "app/build.gradle", TestBuilds.LEGACY_APP)).project(":app");

        assertEquals("Variant 'debug' uses configuration 'sampleConfig'\n"
                        + "Variant 'release' uses configuration 'sampleConfig'\n",
                printAffiliation(app.getTasks().getByName("printVariantAffiliation")));
    }

    @Test
    public void unknownInstrumentationFlavorFailsTheBuild() {
        // An unknown instrumentationFlavor value is expected to fail the build with a parse error.
        assertThat(TestBuilds.failure(folder.getRoot(), Map.of("build.gradle", ROOT + CONFIG, "app/build.gradle", APP),
                "dynatrace.instrumentationFlavor=unknown"),
                containsString("Can't parse value from property 'dynatrace.instrumentationFlavor'"));
    }

    @Test
    public void versionRules() {
        AgpVersionParser parser = new AgpVersionParser();
        // Only major and minor are kept, so 7.4.2 parses as 7.4.
        assertEquals(new AgpVersion(7, 4), parser.parse("7.4.2"));
        assertEquals(new AgpVersion(4, 0), parser.parse("4.0.1"));
        // 3.6 is expected to be rejected, and so is the 8.0 pre-release.
        assertThat(assertThrows(GradleException.class, () -> parser.parse("3.6.4")).getMessage(),
                containsString("3.6 is not supported"));
        assertThat(assertThrows(GradleException.class, () -> parser.parse("8.0.0-alpha01")).getMessage(),
                containsString("8.0 is not supported"));
    }
}
