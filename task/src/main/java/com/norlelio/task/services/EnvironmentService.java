package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.config.Environment;
import com.norlelio.task.web.TaskActionRequest;

import java.lang.management.ManagementFactory;
import java.time.Instant;

/**
 * Reports read-only details of the runtime, the container and the configuration.
 */
public class EnvironmentService {
    private final TaskActionRequest request;
    
    public EnvironmentService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        // Only an authenticated identity may use the service
        request.getTaskAdapter();
    }
    
    /**
     * Describes the environment the server runs in: the Java runtime, the
     * operating system, the servlet container, the data directory and when
     * the server (its JVM) was started.
     * @return an Environment.
     */
    public Environment show() {
        // The start time from the RuntimeMXBean is in milliseconds since the epoch, hence
        // Instant.ofEpochMilli. Values are read on every call, not cached.
        return new Environment(
            System.getProperty("java.vendor") + " " + System.getProperty("java.version"),
            System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")",
            request.getServletRequest().getServletContext().getServerInfo(),
            request.getConfiguration().getDataDirectory(),
            Instant.ofEpochMilli(ManagementFactory.getRuntimeMXBean().getStartTime()));
    }
}
