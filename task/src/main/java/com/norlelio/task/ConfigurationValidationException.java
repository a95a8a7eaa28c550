package com.norlelio.task;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Thrown when configuration values are refused, for example when required
 * server or engine properties are blank. It carries one message per violation.
 */
public class ConfigurationValidationException extends Exception {
    private final List<String> violations;

    public ConfigurationValidationException(List<String> violations) {
        // The violations "a" and "b" give the message "a, b".
        super(StringUtils.join(violations, ", "));
        // Copied, so later changes to the caller's list leave it untouched.
        this.violations = new ArrayList<>(violations);
    }

    public List<String> getViolations() {
        return violations;
    }
}
