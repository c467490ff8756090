/*
 * Gradle task whose action prints one line per mapping entry. The map is mutable and
 * printAffiliation reads it through getVariantMapping, so callers fill it before the task runs, or
 * a subclass overrides the getter.
 */
package com.dynatrace.tools.android;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Prints which variant configuration each variant uses, sorted by variant name.
 */
public class PrintVariantAffiliationTask extends DefaultTask {

    private final Map<String, Optional<String>> variantMapping = new TreeMap<>();

    @Internal
    public Map<String, Optional<String>> getVariantMapping() {
        return variantMapping;
    }

    @TaskAction
    public void printAffiliation() {
        getVariantMapping().forEach((variant, configuration) -> System.out.println(configuration
                .map(name -> "Variant '" + variant + "' uses configuration '" + name + "'")
                .orElse("Variant '" + variant + "' is not instrumented")));
    }
}
