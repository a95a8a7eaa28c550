package com.norlelio.core.v1.config;

import com.norlelio.core.v1.crypto.StringEncrypter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ConfigurablePropertyMap is the ordered set of the properties of one
 * configurable class, keyed by property name. Its values are plaintext.
 */
public class ConfigurablePropertyMap {
    private final Map<String,ConfigurableProperty> properties = new LinkedHashMap<>();

    /**
     * Builds an empty map.
     * @param encrypter the application encrypter (values are held in plaintext,
     * so it is not used by the map itself).
     */
    public ConfigurablePropertyMap(StringEncrypter encrypter) {
    }

    public void add(ConfigurableProperty property) {
        properties.put(property.getName(), property);
    }

    public ConfigurableProperty get(String name) {
        return properties.get(name);
    }

    /**
     * Sets the values of the properties named in the given map. Names that
     * are not properties of this map are ignored.
     * @param values property names mapped to values; null sets nothing.
     * @return this map.
     */
    public ConfigurablePropertyMap setValues(Map<String,String> values) {
        if (values != null) {
            for (Map.Entry<String,String> entry : values.entrySet()) {
                ConfigurableProperty property = properties.get(entry.getKey());
                if (property != null) {
                    property.setValue(entry.getValue());
                }
            }
        }
        return this;
    }

    /**
     * Returns the current values, in property order.
     * @return property names mapped to values.
     */
    public Map<String,String> getValues() {
        Map<String,String> values = new LinkedHashMap<>();
        for (ConfigurableProperty property : properties.values()) {
            values.put(property.getName(), property.getValue());
        }
        return values;
    }

    /**
     * Checks that every required property has a value.
     * @return one message per required property whose value is blank; empty when valid.
     */
    public List<String> validate() {
        List<String> violations = new ArrayList<>();
        for (ConfigurableProperty property : properties.values()) {
            if (property.isRequired() && StringUtils.isBlank(property.getValue())) {
                violations.add(property.getName() + " is required.");
            }
        }
        return violations;
    }

    public List<Map<String,Object>> toJsonObject() {
        List<Map<String,Object>> result = new ArrayList<>();
        for (ConfigurableProperty property : properties.values()) {
            result.add(property.toJsonObject());
        }
        return result;
    }
}
