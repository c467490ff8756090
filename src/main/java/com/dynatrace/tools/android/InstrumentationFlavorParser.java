package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;

import java.util.Locale;

/**
 * Parses the value of the property dynatrace.instrumentationFlavor; an absent value is the default flavor.
 */
class InstrumentationFlavorParser {

    InstrumentationFlavor parse(String value) {
        return value == null ? InstrumentationFlavor.DEFAULT
                : InstrumentationFlavor.valueOf(value.toUpperCase(Locale.ROOT));
    }
}
