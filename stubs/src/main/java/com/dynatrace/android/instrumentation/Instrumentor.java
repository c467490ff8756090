// Stand-in for the bytecode instrumentation engine: passes each class through the factories' transformers.
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.net.URLClassLoader;
import java.util.List;
import java.util.function.Consumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Instrumentor {

    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");

    private final List<TransformerFactory> factories;
    private final ExclusionManager exclusionManager;
    private final boolean warningsAsErrors;
    private final Consumer<byte[]> verificationConsumer;

    private Instrumentor(Builder builder) {
        factories = builder.factories;
        exclusionManager = builder.exclusionManager;
        warningsAsErrors = builder.warningsAsErrors;
        verificationConsumer = builder.verificationConsumer;
    }

    public byte[] instrument(byte[] classFile) {
        byte[] instrumented;
        try {
            ClassReader reader = new ClassReader(classFile);
            if (exclusionManager.isExcluded(reader.getClassName())) {
                return classFile;
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassVisitor visitor = writer;
            for (int i = factories.size() - 1; i >= 0; i--) {
                visitor = factories.get(i).createTransformer(visitor);
            }
            reader.accept(visitor, 0);
            instrumented = writer.toByteArray();
        } catch (RuntimeException e) {
            if (warningsAsErrors) {
                throw new IllegalStateException("Unreadable class file", e);
            }
            logger.warn("Unreadable class file left unchanged: {}", e.toString());
            return classFile;
        }
        // the consumer checks each transformed class; a failed check throws
        if (verificationConsumer != null) {
            verificationConsumer.accept(instrumented);
        }
        return instrumented;
    }

    public static class Builder {

        private List<TransformerFactory> factories;
        private ExclusionManager exclusionManager;
        private boolean warningsAsErrors;
        private Consumer<byte[]> verificationConsumer;

        // The stand-in never computes frames, so it needs no class loader.
        public Builder setClassLoader(URLClassLoader classLoader) {
            return this;
        }

        public Builder setTransformerFactories(List<TransformerFactory> factories) {
            this.factories = factories;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        public Builder setWarningsAsErrors(boolean warningsAsErrors) {
            this.warningsAsErrors = warningsAsErrors;
            return this;
        }

        public Builder setVerificationConsumer(Consumer<byte[]> verificationConsumer) {
            this.verificationConsumer = verificationConsumer;
            return this;
        }

        public Instrumentor build() {
            return new Instrumentor(this);
        }
    }
}
