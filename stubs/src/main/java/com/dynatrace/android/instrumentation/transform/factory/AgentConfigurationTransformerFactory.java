// Stand-in for the bytecode instrumentation engine: keeps the agent settings, leaves classes unchanged.
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.PresetConfiguration;

public class AgentConfigurationTransformerFactory implements TransformerFactory {

    private final AutoStartTransformation.BuilderConfiguration builderConfiguration;
    private final PresetConfiguration presetConfiguration;

    public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfiguration,
            PresetConfiguration presetConfiguration) {
        this.builderConfiguration = builderConfiguration;
        this.presetConfiguration = presetConfiguration;
    }

    public AutoStartTransformation.BuilderConfiguration getBuilderConfiguration() {
        return builderConfiguration;
    }

    public PresetConfiguration getPresetConfiguration() {
        return presetConfiguration;
    }
}
