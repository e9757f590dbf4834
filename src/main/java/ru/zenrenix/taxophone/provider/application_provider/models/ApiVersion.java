package ru.zenrenix.taxophone.provider.application_provider.models;

import androidx.annotation.Keep;

/**
 * Information about API version.
 */
@Keep
public class ApiVersion {

    /**
     * A version is compared major first, then minor.
     */
    private final int major;
    private final int minor;

    public ApiVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns unknown API information.
     *
     * @return unknown API information
     */
    public static ApiVersion getUnknown() {
        // 0.0 stands for an unknown version. It compares as lower than any version that has a
        // positive part.
        return new ApiVersion(0, 0);
    }

    /**
     * Compares itself with given API version.
     *
     * @param apiVersion other API version
     * @return true if APIs are equal
     */
    public boolean equal(ApiVersion apiVersion) {
        // Null is never equal, even when this version is unknown.
        if (apiVersion == null) {
            return false;
        }

        return major == apiVersion.major && minor == apiVersion.minor;
    }

    /**
     * Compares itself with given API version.
     *
     * @param apiVersion other API version
     * @return true if current api is grater then other
     */
    public boolean grateThen(ApiVersion apiVersion) {
        // Null compares as not greater. Together with lessThen, this means a null argument makes
        // both comparisons false.
        if (apiVersion == null) {
            return false;
        }

        // Minor is compared only when the majors match. For example, 2.0 is greater than 1.9.
        if (major > apiVersion.major) {
            return true;
        } else if (major < apiVersion.major) {
            return false;
        } else {
            return minor > apiVersion.minor;
        }
    }

    /**
     * Compares itself with given API version.
     *
     * @param apiVersion other API version
     * @return true if current api is less then other
     */
    public boolean lessThen(ApiVersion apiVersion) {
        // Null compares as not less.
        if (apiVersion == null) {
            return false;
        }

        if (major < apiVersion.major) {
            return true;
        } else if (major > apiVersion.major) {
            return false;
        } else {
            return minor < apiVersion.minor;
        }
    }

    /**
     * Returns major version.
     *
     * @return major version
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns minor version.
     *
     * @return minor version
     */
    public int getMinor() {
        return minor;
    }

}
