/*
 * Carries a fixed snapshot of server facts (Java version, operating system, server info, data
 * directory and start time), set once in the constructor and read through public final fields.
 */
package com.norlelio.task.config;

import java.time.Instant;

/**
 * What the environment view shows about the running server.
 */
public class Environment {
    public final String javaVersion;
    public final String operatingSystem;
    public final String serverInfo;
    public final String dataDirectory;
    public final Instant startedAt;

    public Environment(String javaVersion, String operatingSystem, String serverInfo, String dataDirectory,
            Instant startedAt) {
        this.javaVersion = javaVersion;
        this.operatingSystem = operatingSystem;
        this.serverInfo = serverInfo;
        this.dataDirectory = dataDirectory;
        this.startedAt = startedAt;
    }
}
