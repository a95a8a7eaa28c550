package com.norlelio.core.v1.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ParameterMap holds the request parameters decoded by ParameterObjectBuilder:
 * plain parameters as strings, and bracket groups such as
 * "Engine[Sleep Delay]" as maps under the group name.
 */
public class ParameterMap {
    private final Map<String,Object> values;

    ParameterMap(Map<String,Object> values) {
        // The top-level map is copied, so later changes to the builder's map do not show here; the
        // group maps inside are shared.
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * Returns the value of a plain parameter.
     * @param name the parameter name.
     * @return the value, or null when absent (or when the name is a group).
     */
    public String getString(String name) {
        Object value = values.get(name);
        // A name that holds a group yields null here rather than text; use getMap for it.
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * Returns the members of a bracket group.
     * @param name the group name, e.g. "Engine".
     * @return the member names mapped to their values, or null when absent.
     */
    @SuppressWarnings("unchecked")
    public Map<String,String> getMap(String name) {
        Object value = values.get(name);
        // Unchecked cast: the builder only puts maps of String names to String or null values
        // under group names.
        return (value instanceof Map) ? (Map<String,String>) value : null;
    }
}
