package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Fails the manifest processing of a variant that no configuration matches (strict mode).
 */
public class StrictErrorAction implements Action<Task> {
    private final String variantName;

    public StrictErrorAction(String variantName) {
        this.variantName = variantName;
    }

    @Override
    public void execute(Task task) {
        throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found that matches "
                + "variant: '" + variantName + "'");
    }
}
