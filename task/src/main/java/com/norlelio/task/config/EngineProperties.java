/*
 * Declares the engine's two configurable properties, the poll delay in seconds and the worker
 * thread count, with their descriptions and string defaults ("2" and "5").
 */
package com.norlelio.task.config;

import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.List;

/**
 * Definitions of the engine properties (engine.properties in the data directory's config folder).
 */
public final class EngineProperties {
    public static final String SLEEP_DELAY = "Sleep Delay";
    public static final String MAX_THREADS = "Max Threads";

    /**
     * List.of makes this list immutable, and the entries reuse the key constants above, so lookups
     * by name match them.
     */
    public static final List<ConfigurableProperty> CONFIGURABLE_PROPERTIES = List.of(
        new ConfigurableProperty(SLEEP_DELAY,
            "Seconds the engine waits between two polls for new triggers; 0 disables the poller.", true, false, "2"),
        new ConfigurableProperty(MAX_THREADS,
            "Number of worker threads that process triggers.", true, false, "5"));

    private EngineProperties() {}
}
