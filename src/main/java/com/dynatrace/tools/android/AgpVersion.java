/*
 * Immutable major.minor pair, ordered by major and then minor; equals reuses compareTo and
 * hashCode uses the same two fields, so the two always agree.
 */
package com.dynatrace.tools.android;

import java.util.Objects;

/**
 * A major.minor version of the Android Gradle plugin; the patch level is not held.
 */
public final class AgpVersion implements Comparable<AgpVersion> {

    private final int major;
    private final int minor;

    public AgpVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int compareTo(AgpVersion other) {
        // Example: 7.4 against 8.0 differs in major, giving Integer.compare(7, 8) < 0; 8.1 against
        // 8.0 falls through to minor and is positive.
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AgpVersion && compareTo((AgpVersion) other) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
