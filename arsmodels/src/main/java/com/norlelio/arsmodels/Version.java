package com.norlelio.arsmodels;

/**
 * Simple class that contains the version number of the gem.
 */
public class Version {
    private final static String version = "2.0.5_SNAPSHOT";
    
    public static String getVersion() {
        return version;
    }
}
