// Stand-in for the bytecode instrumentation engine: creates a class transformer; the stand-ins change nothing.
package com.dynatrace.android.instrumentation.transform.factory;

import org.objectweb.asm.ClassVisitor;

public interface TransformerFactory {

    default ClassVisitor createTransformer(ClassVisitor next) {
        return next;
    }
}
