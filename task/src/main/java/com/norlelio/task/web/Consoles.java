package com.norlelio.task.web;

/**
 * Names of the consoles that policy rules are attached to (stored as ConsolePolicyRule console names).
 */
public final class Consoles {
    /**
     * These values are stored in policy rules, so changing one stops it matching the rules saved
     * under the old value.
     */
    public static final String CATEGORIES = "Categories";
    public static final String ENGINE = "Engine";
    public static final String ENVIRONMENT = "Environment";
    public static final String ERRORS = "Errors";
    public static final String GROUPS = "Groups";
    public static final String HANDLERS = "Handlers";
    public static final String RUNS = "Runs";
    public static final String SETUP = "Setup";
    public static final String SOURCES = "Sources";
    public static final String TREES = "Trees";
    public static final String USERS = "Users";

    private Consoles() {}
}
