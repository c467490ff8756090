// Stand-in for the bytecode instrumentation engine: the app framework being instrumented.
package com.dynatrace.android.instrumentation.sensor.agent;

public enum InstrumentationFlavor {
    DEFAULT,
    FLUTTER,
    REACT_NATIVE
}
