/*
 * Registers a bytecode transform with the Android application extension and connects per-variant
 * configuration to Gradle tasks. apply finds the extension (root project first), parses the flavor
 * property, registers the transformer and a printVariantAffiliation task. For application modules
 * it adds the agent dependency and, if any configuration enables session replay, a per-variant
 * session replay or no-op dependency. Most work runs in afterEvaluate, once build scripts have
 * filled the extension: strict-mode and configuration checks, then per-variant configuration of
 * the transform and processManifest tasks. The single transformer is shared: it receives each
 * variant's configuration, and its name and input types form the transform task names.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorMultiApk;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskProvider;

@Deprecated
public class LegacyInstrumentationPlugin implements Plugin<Project> {
    /**
     * Root project Gradle property whose value, read as a String, chooses the instrumentation
     * flavor.
     */
    private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";

    /**
     * Builds the transform task name without its variant suffix. Input types are turned from
     * UPPER_UNDERSCORE into UpperCamel and sorted, so set order does not matter, then joined with
     * "And". Types CLASSES and RESOURCES give "transformClassesAndResourcesWith", followed by the
     * capitalized transformer name and "For"; apply then appends the capitalized variant name.
     */
    private static String generateTransformTaskNamePrefix(final Transform transformer) {
        String inputTypesNormalized =
                transformer
                        .getInputTypes()
                        .stream()
                        .map(inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name()))
                        .sorted()
                        .collect(Collectors.joining("And"));
        return "transform"
                .concat(inputTypesNormalized)
                .concat("With")
                .concat(Utils.capitalize(transformer.getName()))
                .concat("For");
    }

    /**
     * A root project extension wins, so one block in the root build script serves every module.
     * Otherwise the module's own extension is used, and null comes back when neither exists.
     */
    static DynatraceExtension determineExtension(Project project) {
        DynatraceExtension extension = project
            .getRootProject()
            .getExtensions()
            .findByType(DynatraceExtension.class);
        if (extension == null) {
            extension = project
                .getExtensions()
                .findByType(DynatraceExtension.class);
        }
        return extension;
    }

    @Override
    public void apply(Project project) {
        final AgpVersion agpVersion = new AgpVersionParser().determineAgpVersionLegacy();
        final AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);

        final DynatraceExtension extension = determineExtension(project);
        if (extension == null) {
            throw new GradleException("No Dynatrace extension found");
        }

        // Evaluated once while apply runs, over the configurations the extension holds at that
        // moment.
        boolean isSessionReplayCustomer = extension
            .getConfigurations()
            .stream()
            .anyMatch(it -> it.getSessionReplay().isEnabled());

        InstrumentationFlavor instrFlavor;
        try {
            // The property is looked up on the root project. A parse failure raised as
            // IllegalArgumentException becomes a GradleException that names the property.
            instrFlavor = new InstrumentationFlavorParser().parse(
                    (String) project.getRootProject().findProperty(INSTRUMENTATION_FLAVOR)
            );
        } catch (IllegalArgumentException e) {
            throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", e);
        }

        final DynatraceTransformer transformer =
                new DynatraceTransformer(
                        extension,
                        androidExt,
                        instrFlavor
                );
        // Registered during apply, before evaluation. Variant configurations are handed to the
        // transformer later, when each transform task is configured.
        androidExt.registerTransform(transformer);

        project
                .getTasks()
                .register(
                        "printVariantAffiliation",
                        LegacyPrintVariantAffiliationTask.class,
                        task -> {
                            task.setGroup("transformation");
                            task.setDescription(
                                    "Prints which Dynatrace variant configuration is used for each variant");
                        });

        // Checked at apply time. Dependency wiring and manifest instrumentation happen only in
        // modules that carry the application plugin.
        boolean isApplicationModule = project
            .getPlugins()
            .hasPlugin("com.android.application");

        if (isApplicationModule) {
            Configuration config = project.getConfigurations().getByName("api");
            // withDependencies defers the addition until the "api" configuration's dependencies
            // are needed.
            config.withDependencies(dependencies -> {
                dependencies.add(project.getDependencies().create(DependencyProducer.mobileAgent()));
            });

            if (isSessionReplayCustomer) {

                androidExt.getApplicationVariants().configureEach(applicationVariant -> {
                    // Variants with session replay enabled get the real dependency, all others the no-op one
                    final Optional<VariantConfiguration> result =
                        extension.isPluginEnabled()
                            ? VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName())
                            : Optional.empty();

                    // False when the plugin is disabled (empty Optional), when no configuration
                    // matches, or when the match is disabled. Because && short-circuits,
                    // result.get() below runs only when a value is present.
                    boolean isEnabled = result
                        .map(VariantConfiguration::isEnabled)
                        .orElse(false);

                    // Relies on AGP creating a "<variant>Api" configuration, for example
                    // "debugApi"; getByName throws if it is absent.
                    Configuration configVariantSpecific = project
                        .getConfigurations()
                        .getByName(applicationVariant.getName() + "Api");

                    if (isEnabled && result.get().getSessionReplay().isEnabled()) {
                        configVariantSpecific.withDependencies(dependencies -> {
                            dependencies.add(project.getDependencies().create(DependencyProducer.sessionReplay()));
                        });
                    } else {
                        configVariantSpecific.withDependencies(dependencies -> {
                            dependencies.add(project.getDependencies().create(DependencyProducer.sessionReplayNoop()));
                        });
                    }
                });
            }
        }

        project.afterEvaluate(
            evaluatedProject -> {
                // Runs after evaluation, so a configuration block anywhere in the build script has
                // already been read. Strict mode with zero configurations stops the build here.
                if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
                    throw new GradleException(
                        "No configuration for the Dynatrace Android Gradle plugin found! "
                            + "Please copy the configuration block from the instrumentation wizard to the proper location.");
                }

                if (extension.isPluginEnabled()) {
                    // configureEach also verifies configurations added after this point, and each
                    // error message is prefixed with the configuration's name.
                    extension.getConfigurations().configureEach(it -> {
                        VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + it.getName() + "': ", it);
                    });
                }

                // The prefix plus capitalized variant name must match the task AGP created for
                // this transform. Gradle's named throws if no such task exists.
                final String genericTaskName = generateTransformTaskNamePrefix(transformer);
                androidExt
                    .getApplicationVariants()
                    .configureEach(
                        applicationVariant -> {
                            final Optional<VariantConfiguration> result =
                                extension.isPluginEnabled()
                                    ? VariantConfigurationUtil.determineVariantConfiguration(extension, applicationVariant.getName())
                                    : Optional.empty();
                            final TaskProvider<Task> transformTaskProvider =
                                project
                                    .getTasks()
                                    .named(
                                        genericTaskName.concat(
                                            Utils.capitalize(applicationVariant.getName())));

                            // Configured for every variant, even with an empty result, so the boot
                            // classpath input and the caching rule always apply.
                            transformTaskProvider.configure(
                                configureTransformTask(androidExt, applicationVariant, transformer, result));

                            // There are four cases. A present, enabled configuration instruments
                            // the manifest, and a present, disabled one leaves it alone. An absent
                            // configuration under strict mode with the plugin enabled gets
                            // StrictErrorAction; otherwise nothing is attached.
                            if (isApplicationModule) {
                                if (result.isPresent()) {
                                    final VariantConfiguration conf = result.get();

                                    if (conf.isEnabled()) {
                                        final TaskProvider<Task> manifestTaskProvider = project
                                                .getTasks()
                                                .named(
                                                        "process"
                                                                + Utils.capitalize(applicationVariant.getName())
                                                                + "Manifest"
                                                );

                                        manifestTaskProvider.configure(
                                                configureManifestTask(
                                                        applicationVariant,
                                                        agpVersion,
                                                        conf.getDebug().isFailOnWarnings()
                                                ));
                                    }
                                } else if (extension.isStrictMode() && extension.isPluginEnabled()) {
                                    final TaskProvider<Task> manifestTaskProvider = project
                                            .getTasks()
                                            .named(
                                                    "process"
                                                            + Utils.capitalize(applicationVariant.getName())
                                                            + "Manifest"
                                            );

                                    manifestTaskProvider.configure(configureManifestTaskError(applicationVariant.getName()));
                                }
                            }
                        });
            });
    }

    /**
     * Runs when the transform task is realized. A present configuration is handed to the
     * transformer and recorded as an input property. The boot classpath is matched by file name
     * only, and transform.ser in the task's temporary directory is declared as the
     * incremental-state output.
     */
    private Action<? super Task> configureTransformTask(
        AppExtension androidExt, ApplicationVariant applicationVariant,
        DynatraceTransformer transformer,
        Optional<VariantConfiguration> result) {
        return task -> {
            final TaskInputs input = task.getInputs();
            final TaskOutputs output = task.getOutputs();
            boolean caching = false;

            if (result.isPresent()) {
                final VariantConfiguration origConf = result.get();
                transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);
                input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));
                // Caching stays allowed only for a present, enabled configuration. Every other
                // case marks the output as never cacheable below.
                caching = origConf.isEnabled();
            }

            input.files(androidExt.getBootClasspath())
                    .withPropertyName("bootClasspath")
                    .withPathSensitivity(PathSensitivity.NAME_ONLY);
            output.file(new File(task.getTemporaryDir(), "transform.ser"))
                    .withPropertyName("incrementalState");

            if (!caching) {
                output.cacheIf(candidateTask -> false);
            }
        };
    }


    /**
     * failsOnWarning is recorded as an input, so changing it reruns the task. One doLast action is
     * added per APK output. The sub-variant name is the output directory name with '/', '$' and
     * '\' removed, so "flavor/debug" becomes "flavordebug".
     */
    private Action<? super Task> configureManifestTask(
            ApplicationVariant applicationVariant,
            AgpVersion agpVersion,
            boolean failsOnWarning
    ) {
        return manifestProcessorTask -> {
            final TaskInputs input = manifestProcessorTask.getInputs();
            input.property("failsOnWarning", failsOnWarning);

            applicationVariant.getOutputs()
                    .configureEach(apkVariant -> {
                        String subVariantName = apkVariant.getDirName().replaceAll("[/$\\\\]", "");

                        // Only an AGP version equal to 4.0 uses the app-bundle manifest
                        // instrumentor; every other version uses the multi-APK one.
                        if (agpVersion.equals(new AgpVersion(4, 0))) {
                            manifestProcessorTask.doLast(new ManifestInstrumentorAppBundle(subVariantName, agpVersion, failsOnWarning));
                        } else {
                            manifestProcessorTask.doLast(new ManifestInstrumentorMultiApk(subVariantName, failsOnWarning));
                        }

                    });
        };
    }

    /**
     * The variant name is recorded as an input so the up-to-date check covers it.
     * StrictErrorAction is attached to run after manifest processing.
     */
    private Action<? super Task> configureManifestTaskError(String variantName) {
        return manifestProcessorTask -> {
            final TaskInputs input = manifestProcessorTask.getInputs();
            input.property("strictModeError", variantName);
            manifestProcessorTask.doLast(new StrictErrorAction(variantName));
        };
    }
}
