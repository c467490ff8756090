// Stand-in for the bytecode instrumentation engine: keeps the user action sensors, leaves classes unchanged.
package com.dynatrace.android.instrumentation.transform.factory;

import java.util.HashMap;
import java.util.Map;

public class UserActionTransformerFactory implements TransformerFactory {

    private final Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    public Sensors getSensors() {
        return sensors;
    }

    /**
     * Sensor switches keyed by with-method name without "with", e.g. "OnClickListener".
     */
    public static class Sensors {

        private final Map<String, Boolean> values;

        private Sensors(Map<String, Boolean> values) {
            this.values = values;
        }

        public Boolean get(String name) {
            return values.get(name);
        }

        public static class Builder {

            private final Map<String, Boolean> values = new HashMap<>();

            private Builder with(String name, boolean value) {
                values.put(name, value);
                return this;
            }

            public Builder withOnClickListener(boolean value) {
                return with("OnClickListener", value);
            }

            public Builder withOnItemClickListener(boolean value) {
                return with("OnItemClickListener", value);
            }

            public Builder withOnItemSelectedListener(boolean value) {
                return with("OnItemSelectedListener", value);
            }

            public Builder withOnMenuItemClickListener(boolean value) {
                return with("OnMenuItemClickListener", value);
            }

            public Builder withOnPageChangeListener(boolean value) {
                return with("OnPageChangeListener", value);
            }

            public Builder withOnRefreshListener(boolean value) {
                return with("OnRefreshListener", value);
            }

            public Builder withOnOptionsItemSelected(boolean value) {
                return with("OnOptionsItemSelected", value);
            }

            public Sensors build() {
                return new Sensors(new HashMap<>(values));
            }
        }
    }
}
