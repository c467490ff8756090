/*
 * Overrides the getter so each call builds a fresh sorted mapping from the AppExtension's
 * application variants, instead of returning the inherited map; printAffiliation in the base class
 * prints the result.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * PrintVariantAffiliationTask for LegacyInstrumentationPlugin: the mapping is worked out from the
 * module's application variants.
 */
@Deprecated
public class LegacyPrintVariantAffiliationTask extends PrintVariantAffiliationTask {

    @Override
    public Map<String, Optional<String>> getVariantMapping() {
        DynatraceExtension extension = InstrumentationPlugin.determineExtension(getProject());
        Map<String, Optional<String>> mapping = new TreeMap<>();
        // A disabled plugin maps each variant to empty, which prints as not instrumented;
        // otherwise the variant gets the name of the first matching configuration, and a variant
        // that no configuration matches is empty as well.
        getProject().getExtensions().getByType(AppExtension.class).getApplicationVariants().forEach(variant ->
                mapping.put(variant.getName(), !extension.isPluginEnabled() ? Optional.empty()
                        : VariantConfigurationUtil.determineVariantConfiguration(extension, variant.getName())
                                .map(VariantConfiguration::getName)));
        return mapping;
    }
}
