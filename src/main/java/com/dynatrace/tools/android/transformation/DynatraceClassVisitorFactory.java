/*
 * Connects the plugin's bytecode transformers to AGP's ASM instrumentation. For each class, it
 * builds a visitor chain from the variant configuration in the parameters, and it tells AGP to
 * skip classes the ExclusionManager excludes.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.instrumentation.AsmClassVisitorFactory;
import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.tools.android.InstrumentorConfigurator;

import java.util.List;

import org.objectweb.asm.ClassVisitor;

/**
 * ASM API path: chains the transformers selected for the variant's configuration in front of the
 * next visitor, the first factory seeing each class first.
 */
public abstract class DynatraceClassVisitorFactory implements AsmClassVisitorFactory<DynatraceAsmInstrumentationParameters> {

    @Override
    public ClassVisitor createClassVisitor(ClassContext classContext, ClassVisitor next) {
        // A new configurator and ExclusionManager are made on every call, so the factory list is
        // recomputed for each class visited.
        List<TransformerFactory> factories = new InstrumentorConfigurator(
                getParameters().get().getVariantConfiguration().get(), new ExclusionManager(),
                InstrumentationFlavor.DEFAULT).selectTransformerFactories();
        // Iterating backwards means each transformer wraps the one built before it. With [A, B], B
        // wraps next and then A wraps B, so A ends up outermost.
        for (int i = factories.size() - 1; i >= 0; i--) {
            next = factories.get(i).createTransformer(next);
        }
        return next;
    }

    @Override
    public boolean isInstrumentable(ClassData classData) {
        // getClassName supplies a dotted name, and the test passes com.dynatrace.android.A, which
        // is expected to be excluded.
        return !new ExclusionManager().isExcluded(classData.getClassName());
    }
}
