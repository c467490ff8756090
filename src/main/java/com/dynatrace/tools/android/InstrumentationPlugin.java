/*
 * Applied to each Android module; it resolves the shared extension, decides per variant which
 * configuration applies, and wires instrumentation through one of two paths. When the useAsmApi
 * property is "true", enabled variants get an ASM class visitor through the variant API. Otherwise
 * a legacy Transform is registered on AppExtension, and its per-variant tasks are configured after
 * evaluation. Independent of that choice, application modules get the agent dependency, enabled
 * application variants get a manifest transformation task, and session replay artifacts are added
 * per variant when any configuration uses them. The onVariants callback fills the
 * variant-to-configuration map of the printVariantAffiliation task.
 */
package com.dynatrace.tools.android;

import com.android.build.api.AndroidPluginVersion;
import com.android.build.api.artifact.SingleArtifact;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.transform.Transform;
import com.android.build.api.variant.AndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.Variant;
import com.android.build.api.variant.VariantBuilder;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestTransformationTask;
import com.dynatrace.tools.android.transformation.AsmVariantConfigurator;
import com.dynatrace.tools.android.transformation.AsmVariantConfiguratorFactory;
import com.dynatrace.tools.android.transformation.DynatraceClassVisitorFactory;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import kotlin.Unit;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Will register a Transform and a Task intended for transforming classes.
 */
public class InstrumentationPlugin implements Plugin<Project> {
    private static final Logger logger = LoggerFactory.getLogger("InstrumentationPlugin");

    /**
     * Root-project property holding the instrumentation flavor; only the legacy transformer reads
     * it.
     */
    private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";

    /**
     * Only a case-insensitive "true" selects the ASM path; an absent or other value keeps the
     * legacy Transform path.
     */
    private static final String USE_ASM_API = "dynatrace.useAsmApi";

    /**
     * The root extension wins even if the module has its own; the module's extension is only a
     * fallback, and null is returned when neither exists.
     */
    static DynatraceExtension determineExtension(Project project) {
        DynatraceExtension extension = project.getRootProject()
                .getExtensions().findByType(DynatraceExtension.class);
        if (extension == null) {
            // fall back to the extension of the project itself
            extension = project.getExtensions()
                    .findByType(DynatraceExtension.class);
        }
        return extension;
    }

    @Override
    public void apply(Project project) {
        DynatraceExtension dynatraceExtension = determineExtension(project);
        if (dynatraceExtension == null) {
            throw new GradleException("No Dynatrace extension found");
        }

        // Resolved once per project; only the ASM path uses it, to choose a variant configurator.
        AgpVersion agpVersion = new AgpVersionConverter().determineAndroidPluginVersion(project);

        // getByType fails when the Android components extension is not registered; the raw-type
        // lookup is assigned to the generic type without a check.
        AndroidComponentsExtension<?, VariantBuilder, Variant> androidExtension =
                project.getExtensions().getByType(AndroidComponentsExtension.class);

        // Manifest instrumentation, agent dependencies and session replay dependencies are limited
        // to application modules; dynamic-feature modules only get bytecode instrumentation.
        boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");

        if (isApplicationModule) {
            configureMobileAgentDependencies(project);
        }

        boolean useAsmApi = Boolean
                .parseBoolean((String) project.findProperty(USE_ASM_API));

        // Computed once, when apply runs. If any configuration enables session replay, every
        // application variant receives one session replay artifact: the real one when enabled for
        // that variant, otherwise the no-op one.
        boolean isSessionReplayCustomer = dynatraceExtension.getConfigurations().stream()
                .anyMatch(it -> it.getSessionReplay().isEnabled());

        // track the variant<->configuration mapping
        TaskProvider<PrintVariantAffiliationTask> pvTask = createPrintVariantAffiliationTask(project);

        // Runs once for each variant, because the selector accepts all variants.
        androidExtension.onVariants(androidExtension.selector().all(), variant -> {
            Optional<VariantConfiguration> configuration = getVerifiedConfiguration(variant, dynatraceExtension);
            // A missing configuration (plugin disabled, or no match outside strict mode) counts as
            // disabled.
            boolean isEnabled = configuration.map(VariantConfiguration::isEnabled).orElse(false);

            // add mapping variant.name <-> configuration.name for pvTask
            pvTask.configure(task -> task.getVariantMapping().put(variant.getName(), configuration.map(VariantConfiguration::getName)));

            if (isApplicationModule) {
                if (isEnabled) {
                    setupManifestInstrumentation((ApplicationVariant) variant, project);
                }
                if (isSessionReplayCustomer) {
                    // configuration.get() is only evaluated when isEnabled is true, and that
                    // requires a present configuration, because the && short-circuits.
                    configureSessionReplayDependencies(project, variant.getName(), isEnabled && configuration.get().getSessionReplay().isEnabled());
                }
            }

            // Only the ASM path instruments here; with the legacy path, bytecode is handled by the
            // Transform registered below.
            if (isEnabled && useAsmApi) {
                setupBytecodeInstrumentation(variant, configuration.get(), agpVersion);
            }
        });

        // The Transform is registered for all variants; per-variant settings are attached to each
        // variant's transform task later.
        if (!useAsmApi) {
            AppExtension appExtension = project.getExtensions().getByType(AppExtension.class);
            DynatraceTransformer transformer = createDynatraceTransformer(project, dynatraceExtension, appExtension);

            appExtension.registerTransform(transformer);
            // For example, a transform named "dynatrace" whose only input type is CLASSES gives
            // the prefix "transformClassesWithDynatraceFor".
            String genericTaskName = generateTransformTaskNamePrefix(transformer);

            // Deferred until evaluation finishes, so that per-variant transform tasks can be
            // looked up by name.
            project.afterEvaluate(evaluatedProject -> {
                appExtension.getApplicationVariants().configureEach(applicationVariant -> {

                    // A disabled plugin passes null, so the task gets no variant configuration and
                    // caching stays off.
                    Optional<VariantConfiguration> result =
                            !dynatraceExtension.isPluginEnabled() ? Optional.empty() :
                                    VariantConfigurationUtil.determineVariantConfiguration(
                                            dynatraceExtension,
                                            applicationVariant.getName());
                    setupBytecodeInstrumentationLegacy(project, appExtension, transformer, genericTaskName,
                            applicationVariant, result.orElse(null));

                    // Incompatible AGP version
                    if (dynatraceExtension.isPluginEnabled() && (
                            androidExtension.getPluginVersion().equals(new AndroidPluginVersion(7, 2, 0)) ||
                                    androidExtension.getPluginVersion().equals(new AndroidPluginVersion(7, 2, 1)))) {
                        try {
                            project.getTasks()
                                    .named("transform" + Utils.capitalize(applicationVariant.getName()) + "ClassesWithAsm");
                            throw new RuntimeException(
                                    "Dynatrace Gradle plugin detected a plugin that is blocking auto-instrumentation" +
                                            " due to a bug in the Android Gradle plugin v7.2.x.\n" +
                                            "To resolve this issue, please revert to Android Gradle plugin v7.1.3 or" +
                                            " switch to an updated version of the Android Gradle plugin."
                            );
                        } catch (UnknownTaskException e) {
                            // all good
                        }
                    }
                });
            });
        }
    }

    /**
     * Registered lazily; the per-variant configure calls in onVariants fill its map before it
     * runs.
     */
    private TaskProvider<PrintVariantAffiliationTask> createPrintVariantAffiliationTask(Project project) {
        return project.getTasks().register("printVariantAffiliation", PrintVariantAffiliationTask.class, task -> {
            task.setGroup("transformation");
            task.setDescription("Prints which Dynatrace variant configuration is used for each variant");
        });
    }

    /**
     * Check order matters: strict mode with no configurations fails even if the plugin is
     * disabled. Then a disabled plugin yields empty. Then a matching configuration is verified,
     * and an invalid one throws. Finally, no match fails in strict mode and otherwise yields
     * empty.
     */
    private Optional<VariantConfiguration> getVerifiedConfiguration(Variant variant,
                                                                    DynatraceExtension dynatraceExtension) {
        if (dynatraceExtension.isStrictMode() && dynatraceExtension.getConfigurations().isEmpty()) {
            throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found! Please copy " +
                    "the configuration block from the instrumentation wizard to the proper location.");
        }

        if (!dynatraceExtension.isPluginEnabled()) {
            return Optional.empty();
        }

        Optional<VariantConfiguration> result = VariantConfigurationUtil
                .determineVariantConfiguration(dynatraceExtension, variant.getName());

        if (result.isPresent()) {
            VariantConfiguration config = result.get();
            VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + config.getName() + "': ", config);
            return result;
        }

        if (dynatraceExtension.isStrictMode()) {
            throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found that matches " +
                    "variant: '" + variant.getName() + "'");
        }

        return Optional.empty();
    }

    private void setupBytecodeInstrumentation(Variant variant,
                                              VariantConfiguration configuration,
                                              AgpVersion agpVersion) {
        // The factory picks a configurator suited to the resolved AGP version.
        AsmVariantConfigurator variantConfigurator =
                new AsmVariantConfiguratorFactory().createAsmVariantConfigurator(agpVersion);

        variantConfigurator.transformClassesWith(
                variant,
                DynatraceClassVisitorFactory.class,
                InstrumentationScope.ALL,
                parameters -> {
                    // The visitor factory receives this variant's configuration through its
                    // parameters rather than through shared state.
                    parameters.getVariantConfiguration().set(configuration);

                    // The parameter lambda implements a Kotlin function type, so it has to return
                    // Unit.
                    return Unit.INSTANCE;
                });

        // Stack frames are recomputed only for classes the visitor changed, not for every class.
        variantConfigurator.setAsmFramesComputationMode(
                variant,
                FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES);
    }

    /**
     * For variant "debug" the task name is "instrumentDebugManifestWithDynatrace".
     */
    private void setupManifestInstrumentation(ApplicationVariant variant, Project project) {
        TaskProvider<ManifestTransformationTask> manifestTransformTask =
                project.getTasks().register("instrument" + Utils.capitalize(variant.getName()) + "ManifestWithDynatrace",
                        ManifestTransformationTask.class);

        // attention: this just registers the transformation action but does not configure the task
        variant.getArtifacts()
                .use(manifestTransformTask)
                .wiredWithFiles(task -> task.getInputManifest(), task -> task.getInstrumentedManifest())
                .toTransform(SingleArtifact.MERGED_MANIFEST.INSTANCE);
    }

    /**
     * Adds the agent to the "api" configuration, which covers every variant; withDependencies adds
     * it lazily, when the configuration is resolved.
     */
    private void configureMobileAgentDependencies(Project project) {
        Configuration config = project.getConfigurations().getByName("api");
        config.withDependencies(dependencies -> {
            dependencies.add(project.getDependencies().create(
                    DependencyProducer.mobileAgent()));
        });
    }

    /**
     * Uses the per-variant configuration, for example "debugApi" for variant "debug"; getByName
     * fails if the module has no such configuration.
     */
    private void configureSessionReplayDependencies(Project project,
                                                    String variantName,
                                                    boolean addAgentDependency) {
        Configuration config = project.getConfigurations().getByName(variantName + "Api");
        if (addAgentDependency) {
            config.withDependencies(dependencies -> {
                dependencies.add(project.getDependencies().create(
                        DependencyProducer.sessionReplay()));
            });
        } else {
            config.withDependencies(dependencies -> {
                dependencies.add(project.getDependencies().create(
                        DependencyProducer.sessionReplayNoop()));
            });
        }
    }

    /**
     * A parse failure is rethrown as a GradleException that names the property, and the original
     * exception is kept as the cause.
     */
    private DynatraceTransformer createDynatraceTransformer(Project project,
                                                            DynatraceExtension dynatraceExtension,
                                                            AppExtension appExtension) {
        InstrumentationFlavor instrFlavor;
        // Retrieve the instrumentation flavor from the custom property
        try {
            InstrumentationFlavorParser parser = new InstrumentationFlavorParser();
            instrFlavor = parser.parse((String) project.getRootProject().findProperty(INSTRUMENTATION_FLAVOR));
        } catch (IllegalArgumentException exc) {
            throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR + "'", exc);
        }

        // Create the Transform intended for transforming classes
        return new DynatraceTransformer(dynatraceExtension, appExtension, instrFlavor);
    }

    /**
     * For variant "debug" the task looked up is the prefix plus "Debug"; named fails if the
     * Android plugin did not create that task.
     */
    private void setupBytecodeInstrumentationLegacy(Project project,
                                                    AppExtension appExtension,
                                                    DynatraceTransformer transformer,
                                                    String genericTaskName,
                                                    com.android.build.gradle.api.ApplicationVariant applicationVariant,
                                                    VariantConfiguration result) {
        TaskProvider<Task> transformTaskProvider =
                project.getTasks().named(genericTaskName + Utils.capitalize(applicationVariant.getName()));
        transformTaskProvider.configure(configureTransformTask(appExtension, applicationVariant, transformer, result));
    }

    /**
     * Returns an action that runs when the task is configured, so inputs and outputs are declared
     * only for tasks that are actually realized.
     */
    private Action<? super Task> configureTransformTask(AppExtension androidExt,
                                                        com.android.build.gradle.api.ApplicationVariant applicationVariant,
                                                        DynatraceTransformer transformer,
                                                        VariantConfiguration origConf) {
        return task -> {
            // Provide the configuration and global extension parameters to the plugin
            TaskInputs input = task.getInputs();
            TaskOutputs output = task.getOutputs();

            boolean caching = false;

            // Record any task specifics based upon the variant/configuration

            if (origConf != null) {
                // The transformer keeps the configuration per variant name and uses it when this
                // variant's classes are transformed.
                transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);

                // We need to store the configuration for in the task inputs as otherwise we wouldn't always trigger
                // re-transformation if the configuration changed
                input.property("variantConfiguration", VariantConfigurationUtil.copy(origConf));

                // There is no sense to cache the results if the plugin is not enabled for this variant/configuration
                caching = origConf.isEnabled();
            }

            // NAME_ONLY compares only file names, so a different SDK location with the same boot
            // classpath files does not invalidate the task.
            input.files(androidExt.getBootClasspath())
                    .withPropertyName("bootClasspath")
                    .withPathSensitivity(PathSensitivity.NAME_ONLY);

            // Declaring the state file as an output makes Gradle track it alongside the task's
            // other outputs.
            output.file(new File(task.getTemporaryDir(), "transform.ser"))
                    .withPropertyName("incrementalState");

            // Caching stays off when there is no configuration, or when the configuration is
            // disabled.
            if (!caching) {
                // Let's use caching of the task only if necessary
                output.cacheIf(ignoredTask -> false);
            }
        };
    }

    /**
     * Input type names are converted from UPPER_UNDERSCORE, sorted and joined with "And": CLASSES
     * and RESOURCES give "ClassesAndResources", so a transform named "foo" gives
     * "transformClassesAndResourcesWithFooFor".
     */
    private String generateTransformTaskNamePrefix(Transform transformer) {
        return "transform" + transformer.getInputTypes().stream()
                .map(inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name()))
                .sorted().collect(Collectors.joining("And")) + "With" + Utils.capitalize(transformer.getName()) + "For";
    }
}
