package com.dynatrace.tools.android;

/**
 * The AndroidAgent version.
 */
public final class Version {

    /**
     * Must agree with the numeric fields: "8.245.1.1005" is major 8, minor 245, revision 1, build
     * 1005.
     */
    private static final String version = "8.245.1.1005";
    /**
     * Currently identical to the plain version string.
     */
    private static final String fullVersion = version;
    private static final int major = 8;
    private static final int minor = 245;
    private static final int revision = 1;
    private static final int buildNumber = 1005;

    /**
     * Returns the version string.
     *
     * @return version string
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Returns the full version string.
     *
     * @return version string
     */
    public static String getFullVersion() {
        return fullVersion;
    }

    /**
     * Returns the major version.
     *
     * @return the major number
     */
    public static int getMajor() {
        return major;
    }

    /**
     * Returns the minor version.
     *
     * @return the minor number
     */
    public static int getMinor() {
        return minor;
    }


    /**
     * Returns the revision version.
     *
     * @return the revision number
     */
    public static int getRevision() {
        return revision;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }

}
