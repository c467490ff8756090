/*
 * Parameters that AGP hands to each class visitor factory. They carry the variant configuration as
 * a Gradle input.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.InstrumentationParameters;
import com.dynatrace.tools.android.dsl.VariantConfiguration;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;

public interface DynatraceAsmInstrumentationParameters extends InstrumentationParameters {

    @Input
    Property<VariantConfiguration> getVariantConfiguration();
}
