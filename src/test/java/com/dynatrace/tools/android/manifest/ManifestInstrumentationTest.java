/*
 * Tests that the plugin's manifest instrumentation adds the INTERNET and ACCESS_NETWORK_STATE
 * permissions, through two paths: the per-variant transformation task, and the actions that the
 * legacy plugin adds to the processXManifest tasks. Each test writes build scripts into a
 * temporary folder and configures them with TestBuilds. It then calls the task method or the task
 * actions directly rather than running Gradle. Both tests share the unfinished DEBUG_CONFIG script
 * and close its braces themselves.
 */
package com.dynatrace.tools.android.manifest;

import static com.dynatrace.tools.android.TestBuilds.APP;
import static com.dynatrace.tools.android.TestBuilds.LEGACY_APP;
import static com.dynatrace.tools.android.TestBuilds.LEGACY_ROOT;
import static com.dynatrace.tools.android.TestBuilds.ROOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.build.gradle.tasks.ProcessMultiApkApplicationManifest;
import com.dynatrace.tools.android.TestBuilds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestInstrumentationTest {
    /**
     * The manifest has an application element and no permissions, so assertInstrumented can only
     * pass once instrumentation has added them.
     */
    private static final String PLAIN = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n"
            + "    <application/>\n</manifest>\n";
    /**
     * The script closes autoStart and dbg but leaves configurations and dynatrace open. The first
     * test adds a release configuration and then "} } }"; the second closes with "} }".
     */
    private static final String DEBUG_CONFIG = "dynatrace { configurations { dbg { variantFilter 'debug'; autoStart {"
            + " applicationId = 'id'; beaconUrl = 'https://example.com/mbeacon' } }\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static void assertInstrumented(File manifest) throws IOException {
        String text = Files.readString(manifest.toPath());
        // Passing the whole manifest text as the message shows what was produced when a permission
        // is missing.
        assertTrue(text, text.contains("android:name=\"android.permission.INTERNET\"")
                && text.contains("android:name=\"android.permission.ACCESS_NETWORK_STATE\""));
    }

    @Test
    public void transformationTaskAddsMissingPermissions() throws Exception {
        Project app = TestBuilds.configure(folder.getRoot(), Map.of("build.gradle", ROOT + DEBUG_CONFIG
                + "rel { variantFilter 'release'; enabled = false } } }", "app/build.gradle", APP)).project(":app");
        // The release configuration sets enabled = false, so no instrumentation task is registered
        // for that variant.
        assertNull(app.getTasks().findByName("instrumentReleaseManifestWithDynatrace"));
        ManifestTransformationTask task =
                (ManifestTransformationTask) app.getTasks().getByName("instrumentDebugManifestWithDynatrace");
        File input = task.getInputManifest().get().getAsFile();
        File output = task.getInstrumentedManifest().get().getAsFile();
        // transform() is called directly here rather than run by Gradle, so the output folder is
        // made beforehand.
        output.getParentFile().mkdirs();
        write(input, PLAIN);
        task.transform();
        assertInstrumented(output);

        // Feeding the instrumented output back in must give identical text, which shows that
        // permissions already present are not added a second time.
        String instrumented = Files.readString(output.toPath());
        write(input, instrumented);
        task.transform();
        assertEquals(instrumented, Files.readString(output.toPath()));
    }

    @Test
    public void legacyActionsInstrumentAndFailInStrictMode() throws Exception {
        // LEGACY_ROOT only creates the extension; the legacy plugin itself is applied in the app
        // script.
        Project app = TestBuilds.configure(folder.getRoot(), Map.of("build.gradle", LEGACY_ROOT + DEBUG_CONFIG + "} }",
                "app/build.gradle", LEGACY_APP)).project(":app");
        Task debug = app.getTasks().getByName("processDebugManifest");
        File manifest = new File(((ProcessMultiApkApplicationManifest) debug).getMultiApkManifestOutputDirectory()
                .get().getAsFile(), "AndroidManifest.xml");
        // The plain manifest is written into the task's multi-APK output folder, the same file
        // that assertInstrumented reads afterwards.
        write(manifest, PLAIN);
        List<Action<? super Task>> actions = debug.getActions();
        // the first action is the task's own, which needs the Android SDK
        actions.subList(1, actions.size()).forEach(action -> action.execute(debug));
        assertInstrumented(manifest);

        // The only configuration, dbg, filters on 'debug', so nothing matches 'release'. Running
        // just the last action of that task is expected to throw with this exact message.
        Task release = app.getTasks().getByName("processReleaseManifest");
        List<Action<? super Task>> releaseActions = release.getActions();
        GradleException e = assertThrows(GradleException.class,
                () -> releaseActions.get(releaseActions.size() - 1).execute(release));
        assertEquals("No configuration for the Dynatrace Android Gradle plugin found that matches variant: 'release'",
                e.getMessage());
    }
}
