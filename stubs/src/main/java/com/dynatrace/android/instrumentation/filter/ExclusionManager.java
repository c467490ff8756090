// Stand-in for the bytecode instrumentation engine: excludes the agent's own classes.
package com.dynatrace.android.instrumentation.filter;

public class ExclusionManager {

    public boolean isExcluded(String className) {
        return className.replace('/', '.').startsWith("com.dynatrace.android.");
    }
}
