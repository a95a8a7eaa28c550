package com.norlelio.core.v1.config;

import com.norlelio.core.v1.crypto.StringEncrypter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * ConfigurablePropertyManager builds ConfigurablePropertyMaps from property
 * definitions. A configurable class declares its definitions in a
 * "public static final List&lt;ConfigurableProperty&gt; CONFIGURABLE_PROPERTIES"
 * field. The maps hold copies, so the definitions themselves never change.
 */
public class ConfigurablePropertyManager {
    private static final String FIELD_NAME = "CONFIGURABLE_PROPERTIES";

    /**
     * Builds a map from copies of the definitions, then applies the values.
     * @param definitions the property definitions.
     * @param values property names mapped to plaintext values (may be null).
     * @param encrypter the application encrypter.
     * @return the map of properties.
     */
    public static ConfigurablePropertyMap loadProperties(List<ConfigurableProperty> definitions,
            LinkedHashMap<String,String> values, StringEncrypter encrypter) {
        ConfigurablePropertyMap map = new ConfigurablePropertyMap(encrypter);
        if (definitions != null) {
            for (ConfigurableProperty definition : definitions) {
                map.add(new ConfigurableProperty(definition.getName(), definition.getDescription(),
                    definition.isRequired(), definition.isSensitive(), definition.getDefaultValue()));
            }
        }
        return map.setValues(values);
    }

    /**
     * Builds the map of a configurable class, with default values.
     * @param configurableClass the class declaring CONFIGURABLE_PROPERTIES.
     * @param encrypter the application encrypter.
     * @return the map of properties; empty when the class declares none.
     */
    @SuppressWarnings("unchecked")
    public static ConfigurablePropertyMap buildConfigurablePropertyMap(Class<?> configurableClass, StringEncrypter encrypter) {
        Field field;
        try {
            field = configurableClass.getField(FIELD_NAME);
        } catch (NoSuchFieldException e) {
            return new ConfigurablePropertyMap(encrypter);
        }
        Object definitions;
        try {
            definitions = Modifier.isStatic(field.getModifiers()) ? field.get(null) : null;
        } catch (IllegalAccessException e) {
            definitions = null;
        }
        if (!(definitions instanceof List)) {
            throw new IllegalArgumentException("The " + FIELD_NAME + " field of " + configurableClass.getName()
                + " is not a public static List of ConfigurableProperty.");
        }
        return loadProperties((List<ConfigurableProperty>) definitions, null, encrypter);
    }
}
