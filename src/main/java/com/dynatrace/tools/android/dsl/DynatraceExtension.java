/*
 * Backs the build script block with a named container of VariantConfiguration objects and two
 * switches that start true. The container's factory creates each entry through the Instantiator,
 * passing the entry's name and the same instantiator, which the configuration's constructor then
 * uses for its option groups.
 */
package com.dynatrace.tools.android.dsl;

import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

/**
 * The {@code dynatrace { }} block: the variant configurations and the switches of the plugin.
 */
public class DynatraceExtension {

    private final NamedDomainObjectContainer<VariantConfiguration> configurations;
    private boolean pluginEnabled = true;
    private boolean strictMode = true;

    public DynatraceExtension(Project project, Instantiator instantiator) {
        configurations = project.container(VariantConfiguration.class,
                name -> instantiator.newInstance(VariantConfiguration.class, name, instantiator));
    }

    public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * When false, LegacyPrintVariantAffiliationTask reports each variant as not instrumented.
     */
    public boolean isPluginEnabled() {
        return pluginEnabled;
    }

    public void setPluginEnabled(boolean pluginEnabled) {
        this.pluginEnabled = pluginEnabled;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }
}
