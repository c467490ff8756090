/*
 * Builds one of two anonymous AsmVariantConfigurator implementations based on the AGP version.
 * Both pass their arguments through unchanged, and they differ only in which object receives the
 * call.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.FramesComputationMode;
import com.android.build.api.instrumentation.InstrumentationParameters;
import com.android.build.api.instrumentation.InstrumentationScope;
import com.android.build.api.variant.Variant;
import com.dynatrace.tools.android.AgpVersion;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Below AGP 7.2 the variant's own (later deprecated) methods are used, from 7.2 on those of its
 * instrumentation block.
 */
public class AsmVariantConfiguratorFactory {

    public AsmVariantConfigurator createAsmVariantConfigurator(AgpVersion agpVersion) {
        // Example: 7.1 compares below 7.2 and gets the variant-level methods, while 7.2 and later,
        // such as 8.0, get the instrumentation-block methods.
        if (agpVersion.compareTo(new AgpVersion(7, 2)) < 0) {
            return new AsmVariantConfigurator() {
                @Override
                @SuppressWarnings("deprecation")
                public <ParamT extends InstrumentationParameters> void transformClassesWith(Variant variant,
                        Class<? extends AsmClassVisitorFactory<ParamT>> factory, InstrumentationScope scope,
                        Function1<? super ParamT, Unit> configuration) {
                    // The deprecation warning is suppressed because this branch is chosen only for
                    // AGP below 7.2.
                    variant.transformClassesWith(factory, scope, configuration);
                }

                @Override
                @SuppressWarnings("deprecation")
                public void setAsmFramesComputationMode(Variant variant, FramesComputationMode mode) {
                    variant.setAsmFramesComputationMode(mode);
                }
            };
        }
        return new AsmVariantConfigurator() {
            @Override
            public <ParamT extends InstrumentationParameters> void transformClassesWith(Variant variant,
                    Class<? extends AsmClassVisitorFactory<ParamT>> factory, InstrumentationScope scope,
                    Function1<? super ParamT, Unit> configuration) {
                // getInstrumentation() is reached only in this branch, so the older branch never
                // calls it.
                variant.getInstrumentation().transformClassesWith(factory, scope, configuration);
            }

            @Override
            public void setAsmFramesComputationMode(Variant variant, FramesComputationMode mode) {
                variant.getInstrumentation().setAsmFramesComputationMode(mode);
            }
        };
    }
}
