package com.norlelio.core.v1.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ConfigurableProperty is the definition of a setting of a configurable class
 * (server, engine, authenticator, identity store, source adapter) together
 * with its current value, which starts as the default value.
 */
public class ConfigurableProperty {
    private final String name;
    private final String description;
    private final boolean required;
    private final boolean sensitive;
    private final String defaultValue;
    private String value;

    public ConfigurableProperty(String name, String description, boolean required, boolean sensitive, String defaultValue) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.sensitive = sensitive;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the JSON form of the property.
     * @return a map with the keys name, description, required, sensitive and value.
     */
    public Map<String,Object> toJsonObject() {
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("name", name);
        result.put("description", description);
        result.put("required", required);
        result.put("sensitive", sensitive);
        result.put("value", value);
        return result;
    }
}
