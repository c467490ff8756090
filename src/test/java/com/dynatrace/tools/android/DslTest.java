/*
 * Tests the configuration DSL from three angles. Nested DSL blocks must show up in the preset
 * configuration, the builder configuration and the user action sensors. Verification rules must
 * reject incomplete or conflicting auto start settings. Strict mode must fail on variants that no
 * configuration matches, unless the plugin is disabled. Builds are created through TestBuilds, and
 * configurations are read back through the transform task's inputs or built directly.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.TestBuilds.APP;
import static com.dynatrace.tools.android.TestBuilds.CONFIG;
import static com.dynatrace.tools.android.TestBuilds.ROOT;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.util.Map;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DslTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nestedBlocksReachTheInstrumentation() throws Exception {
        // Configuration a targets debug with nested settings, while b has no filter and is
        // disabled.
        Project app = TestBuilds.configure(folder.getRoot(), Map.of("build.gradle", ROOT
                + "dynatrace { configurations {\n"
                + "  a { variantFilter = 'debug'\n"
                + "    autoStart { applicationId = 'app-id'; agentPath = 'agent' }\n"
                + "    userActions { timeout = 100; sensors { click = false } }\n"
                + "    lifecycle { sensors { activity = false } }\n"
                + "    hybridWebView { enabled = true; domains = ['example.com'] }\n"
                + "    debug { agentLogging = true }\n"
                + "    crashReporting = false }\n"
                + "  b { enabled = false } } }\n",
                "app/build.gradle", APP)).project(":app");
        // The transform task exposes the configuration chosen for its variant as the input
        // property "variantConfiguration".
        Task transformTask = app.getTasks().getByName("transformClassesWithDynatraceForDebug");
        VariantConfiguration configuration =
                (VariantConfiguration) transformTask.getInputs().getProperties().get("variantConfiguration");

        InstrumentorConfigurator configurator =
                new InstrumentorConfigurator(configuration, new ExclusionManager(), InstrumentationFlavor.DEFAULT);
        PresetConfiguration preset = configurator.generatePresetConfiguration();
        // Each DSL value is expected under a preset key. For example, userActions.timeout 100
        // becomes GraceTime 100 and lifecycle's activity = false becomes ActivityMonitoring false.
        assertEquals(100, preset.get("GraceTime"));
        assertEquals(false, preset.get("ActivityMonitoring"));
        // ApplicationMonitoring is not set in the DSL and is expected to stay true.
        assertEquals(true, preset.get("ApplicationMonitoring"));
        assertEquals(true, preset.get("HybridApp"));
        assertArrayEquals(new String[]{"example.com"}, (String[]) preset.get("MonitoredDomains"));
        assertEquals(true, preset.get("DebugLogLevel"));
        assertEquals(false, preset.get("CrashReporting"));
        // agentPath from autoStart is expected to become the builder's endpoint.
        assertEquals("agent", configurator.generateBuilderConfiguration().getEndpoint());
        UserActionTransformerFactory userActions = (UserActionTransformerFactory)
                configurator.selectTransformerFactories().get(0);
        // Only the click sensor was turned off, so other sensors such as OnRefreshListener are
        // expected to stay enabled.
        assertFalse(userActions.getSensors().get("OnClickListener"));
        assertTrue(userActions.getSensors().get("OnRefreshListener"));
    }

    @Test
    public void verificationErrors() throws Exception {
        VariantConfiguration configuration = TestBuilds.newConfiguration(folder.getRoot());
        // A beacon URL without an applicationId must be rejected.
        configuration.getAutoStart().setBeaconUrl("https://example.com/mbeacon");
        assertThat(verificationError(configuration), containsString("'applicationId' is missing"));

        configuration.getAutoStart().setApplicationId("app-id");
        // applicationId plus beaconUrl is a valid pair and must not throw.
        VerificationUtil.verifyVariantConfiguration("Invalid configuration 'sample': ", configuration);
        configuration.getAutoStart().setAgentPath("agent");
        // Setting both agentPath and beaconUrl, or neither of them, yields the same "exactly one
        // of" message.
        assertThat(verificationError(configuration), containsString("exactly one of"));
        configuration.getAutoStart().setAgentPath(null);
        configuration.getAutoStart().setBeaconUrl(null);
        assertThat(verificationError(configuration), containsString("exactly one of"));
        configuration.getAutoStart().setBeaconUrl("ftp://example.com");
        // A non-http scheme is expected to be rejected.
        assertThat(verificationError(configuration), containsString("not a valid http or https URL"));

        // Once the configuration is disabled, the invalid ftp URL no longer causes a verification
        // error.
        configuration.setEnabled(false);
        VerificationUtil.verifyVariantConfiguration("Invalid configuration 'sample': ", configuration);
    }

    private static String verificationError(VariantConfiguration configuration) {
        String message = assertThrows(GradleException.class, () -> VerificationUtil
                .verifyVariantConfiguration("Invalid configuration 'sample': ", configuration)).getMessage();
        // The caller's prefix is expected at the start of every verification message.
        assertTrue(message.startsWith("Invalid configuration 'sample': "));
        return message;
    }

    @Test
    public void strictModeAndDisabledPlugin() throws Exception {
        // A build with no configuration at all is expected to fail in strict mode.
        assertThat(TestBuilds.failure(folder.newFolder(), Map.of("build.gradle", ROOT, "app/build.gradle", APP)),
                containsString("No configuration for the Dynatrace Android Gradle plugin found! Please copy"));
        // Limiting sampleConfig to debug leaves release unmatched, which should trigger the strict
        // mode error naming 'release'.
        String debugOnly = ROOT + CONFIG.replace("autoStart {", "variantFilter = 'debug'; autoStart {");
        assertThat(TestBuilds.failure(folder.newFolder(), Map.of("build.gradle", debugOnly, "app/build.gradle", APP)),
                containsString("found that matches variant: 'release'"));

        // With pluginEnabled false, the same debug-only setup builds without error, and no variant
        // is instrumented.
        Project app = TestBuilds.configure(folder.newFolder(), Map.of("build.gradle",
                debugOnly + "dynatrace { pluginEnabled = false }\n", "app/build.gradle", APP)).project(":app");
        assertEquals("Variant 'debug' is not instrumented\nVariant 'release' is not instrumented\n",
                DynatracePluginTest.printAffiliation(app.getTasks().getByName("printVariantAffiliation")));
        // A disabled plugin is expected to register no manifest instrumentation task.
        assertEquals(null, app.getTasks().findByName("instrumentDebugManifestWithDynatrace"));
    }
}
