/*
 * Exposes a fixed version string; both accessors return the same value.
 */
package com.norlelio.task;

public class Version {
    private static final String version = "5.2.0";

    public static String getVersion() {
        return version;
    }

    public static String getFullVersionString() {
        return version;
    }
}
