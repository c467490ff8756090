/*
 * Interface for the two ASM settings the plugin applies to an AGP variant: registering a class
 * visitor factory with its scope and parameter setup, and choosing how stack frames are computed.
 * Callers get an implementation from AsmVariantConfiguratorFactory and never need to know which
 * variant API the applied AGP offers.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Variant;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Registers ASM class visitors for a variant in the way the applied Android Gradle plugin supports.
 */
public interface AsmVariantConfigurator {

    <ParamT extends InstrumentationParameters> void transformClassesWith(Variant variant,
            Class<? extends AsmClassVisitorFactory<ParamT>> factory, InstrumentationScope scope,
            Function1<? super ParamT, Unit> configuration);

    void setAsmFramesComputationMode(Variant variant, FramesComputationMode mode);
}
