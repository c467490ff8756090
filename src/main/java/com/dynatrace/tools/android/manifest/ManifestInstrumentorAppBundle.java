package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.AgpVersion;

/**
 * Also instruments the bundle manifest that the Android Gradle plugin 4.0 writes below a
 * bundle_manifest folder.
 */
public class ManifestInstrumentorAppBundle extends ManifestInstrumentorMultiApk {

    public ManifestInstrumentorAppBundle(String subVariantName, AgpVersion agpVersion, boolean failsOnWarning) {
        super(subVariantName, failsOnWarning);
    }

    @Override
    protected boolean matches(String parentPath) {
        return super.matches(parentPath)
                || parentPath.contains("bundle_manifest") && parentPath.contains(subVariantName);
    }
}
