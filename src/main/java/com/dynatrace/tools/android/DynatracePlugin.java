/*
 * Root-project plugin that checks where it was applied, creates the extension, and then wires an
 * instrumentation plugin into Android modules. Unless the ignore property is "true", applying it
 * to a non-root project fails at once, and applying an Android or Java-library plugin to the root
 * project fails through deferred withPlugin callbacks. The instrumentation plugin class is chosen
 * once, by probing for the variant API class. Each subproject gets that plugin when it applies the
 * application or dynamic-feature plugin. Application subprojects also set a shared flag, which a
 * build listener reads after all projects are evaluated, and the build fails if the flag was never
 * set.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.gradle.BuildListener;
import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.plugins.PluginManager;
import org.gradle.internal.reflect.Instantiator;

/**
 * Top-level Dynatrace Android Gradle plugin. It creates the {@code dynatrace} extension and applies the
 * instrumentation plugin to all Android application and dynamic-feature subprojects.
 */
public class DynatracePlugin implements Plugin<Project> {

    /**
     * Name of the project property that turns off the placement checks; it is also quoted in every
     * placement error message.
     */
    private static final String IGNORE_BUILD_WARNING = "dynatrace.ignoreBuildWarning";
    private static final String ERROR_MSG = " If you are sure that the plugin is applied correctly, you can deactivate "
            + "the build checks with the Gradle project property '-P" + IGNORE_BUILD_WARNING + "=true'.";

    /**
     * Written by subproject withPlugin callbacks and read by the build listener, so this one
     * instance is shared between closures and the inner listener class.
     */
    private final AtomicBoolean isApplicationPluginApplied;
    private final Instantiator instantiator;

    /**
     * Gradle injects the Instantiator, and it is passed on as a constructor argument when the
     * extension is created.
     */
    @Inject
    public DynatracePlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
        this.isApplicationPluginApplied = new AtomicBoolean(false);
    }

    public static String agentDependency() {
        return DependencyProducer.mobileAgent();
    }

    /**
     * Registers the extension under the name "dynatrace" with the project and instantiator as
     * constructor arguments; Gradle rejects a second create with the same name on one project.
     */
    static DynatraceExtension createExtension(Project project, Instantiator instantiator) {
        return project.getExtensions()
            .create("dynatrace", DynatraceExtension.class, project, instantiator);
    }

    @Override
    public void apply(Project project) {
        Utils.verifyGradleVersion();
        if (Utils.isOldPluginApplied()) {
            throw new GradleException("Your build script classpath also contains an older version of the Dynatrace " +
                    "Android Gradle plugin. You must remove the old version from your build script classpath.");
        }
        // findProperty returns null when the property is not set, and parseBoolean(null) is false,
        // so the checks run by default; only a case-insensitive "true" skips them.
        boolean ignoreBuildWarning = Boolean.parseBoolean((String) project.findProperty(IGNORE_BUILD_WARNING));
        if(!ignoreBuildWarning) {
            if (project != project.getRootProject()) {
                throw new GradleException("The Dynatrace Android Gradle plugin must be applied in the top-level " +
                        "build.gradle (or build.gradle.kts) file." + ERROR_MSG);
            } else {
                // Gradle runs a withPlugin action immediately if the plugin is already applied,
                // and otherwise when it is applied later, so plugin order in the root build script
                // does not matter.
                Action<AppliedPlugin> cancelBuildAction = appliedPlugin -> {
                    throw new GradleException("The Dynatrace Android Gradle plugin can't be directly applied to a " +
                            "Java- or Android-related module. It must be applied in the top-level build.gradle (or " +
                            "build.gradle.kts) file (see https://developer.android.com/studio/build#build-files )."
                            + ERROR_MSG);
                };
                detectCommonModules(project.getPluginManager(), cancelBuildAction);
            }
        }
        // The extension is created only after the checks pass, so a failed check leaves no
        // extension behind.
        createExtension(project, instantiator);

        final Action<? super ObjectConfigurationAction> applyPluginAction;
        // Decided once for the whole build: every matching subproject receives the same plugin
        // class.
        if (AgpVersionUtil.isAndroidPluginVersionAvailable()) {
            applyPluginAction =
                    objectConfigurationAction -> objectConfigurationAction.plugin(
                            InstrumentationPlugin.class);
        } else {
            applyPluginAction = objectConfigurationAction -> objectConfigurationAction.plugin(
                            LegacyInstrumentationPlugin.class);
        }

        // withPlugin defers the apply until the Android plugin is present, so it does not matter
        // whether the subproject declares the Android plugin before or after this runs.
        project.subprojects(subproject -> {
            Action<AppliedPlugin> appliedPluginAction = appliedPlugin -> {
                subproject.apply(applyPluginAction);
                isApplicationPluginApplied.set(true);
            };
            subproject.getPluginManager().withPlugin("com.android.application", appliedPluginAction);
            // Dynamic-feature modules are instrumented but do not set the flag, so a build with
            // only dynamic-feature modules still fails the listener check.
            subproject.getPluginManager().withPlugin("com.android.dynamic-feature",
                    appliedPlugin -> subproject.apply(applyPluginAction));
        });

        // The listener is registered on the Gradle instance; its projectsEvaluated callback runs
        // after every project has been configured, when all withPlugin callbacks have had their
        // chance to fire.
        project.getGradle().addBuildListener(new VerifyApplicationModuleListener());
    }

    /**
     * The same failing action is attached to each plugin ID, so applying any one of them to the
     * root project aborts the build.
     */
    private void detectCommonModules(PluginManager pluginmanager, Action<AppliedPlugin> appliedPluginAction) {
        pluginmanager.withPlugin("com.android.application", appliedPluginAction);
        pluginmanager.withPlugin("com.android.library", appliedPluginAction);
        pluginmanager.withPlugin("com.android.dynamic-feature", appliedPluginAction);
        detectInstantAppModules(pluginmanager, appliedPluginAction);
        pluginmanager.withPlugin("java-library", appliedPluginAction);
    }

    @Deprecated
    private void detectInstantAppModules(PluginManager pluginmanager, Action<AppliedPlugin> appliedPluginAction) {
        pluginmanager.withPlugin("com.android.instantapp", appliedPluginAction);
        pluginmanager.withPlugin("com.android.feature", appliedPluginAction);
    }

    private class VerifyApplicationModuleListener implements BuildListener {
        public void buildStarted(Gradle gradle) {
            // not required to implement here
        }

        @Override
        public void settingsEvaluated(Settings settings) {
            // not required to implement here
        }

        @Override
        public void projectsLoaded(Gradle gradle) {
            // not required to implement here
        }

        @Override
        public void projectsEvaluated(Gradle gradle) {
            // Still false when no subproject applied com.android.application during configuration.
            if (!isApplicationPluginApplied.get()) {
                throw new GradleException("The Dynatrace Android Gradle Plugin can only be applied to Android " +
                        "application projects");
            }
        }

        @Override
        public void buildFinished(BuildResult buildResult) {
            // not required to implement here
        }
    }

}
