/*
 * Throws a GradleException for the first auto-start problem it finds and otherwise returns
 * quietly. Each message starts with the caller's prefix, joined with no separator. Checks run in
 * order: applicationId, then the beaconUrl and agentPath pair, then the beaconUrl format.
 */
package com.dynatrace.tools.android.api;

import com.dynatrace.tools.android.dsl.VariantConfiguration;

import java.net.URI;
import java.net.URISyntaxException;

import org.gradle.api.GradleException;

/**
 * Checks the auto-start settings of an enabled variant configuration.
 */
public final class VerificationUtil {

    private VerificationUtil() {
    }

    public static void verifyVariantConfiguration(String prefix, VariantConfiguration configuration) {
        StartOptions autoStart = configuration.getAutoStart();
        if (!configuration.isEnabled() || !autoStart.isEnabled()) {
            return;
        }
        if (autoStart.getApplicationId() == null || autoStart.getApplicationId().isEmpty()) {
            throw new GradleException(prefix + "the property 'applicationId' is missing in the autoStart block");
        }
        // Equal null-ness means both or neither are set: beaconUrl set with agentPath null gives
        // false == true, which passes.
        if ((autoStart.getBeaconUrl() == null) == (autoStart.getAgentPath() == null)) {
            throw new GradleException(prefix + "the autoStart block needs exactly one of the properties 'beaconUrl' "
                    + "and 'agentPath'");
        }
        if (autoStart.getBeaconUrl() != null && !isHttpUrl(autoStart.getBeaconUrl())) {
            throw new GradleException(prefix + "the beaconUrl '" + autoStart.getBeaconUrl()
                    + "' is not a valid http or https URL");
        }
    }

    private static boolean isHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
