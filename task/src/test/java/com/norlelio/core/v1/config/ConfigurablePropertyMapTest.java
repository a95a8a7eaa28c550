package com.norlelio.core.v1.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ConfigurablePropertyMapTest {
    /**
     * buildConfigurablePropertyMap reads this list from the class passed in. This order is the
     * order of getValues and of the validate messages.
     */
    public static final List<ConfigurableProperty> CONFIGURABLE_PROPERTIES = Arrays.asList(
        new ConfigurableProperty("Sleep Delay", "Seconds between polls.", true, false, "2"),
        new ConfigurableProperty("Password", "Secret.", true, true, null),
        new ConfigurableProperty("Notes", "Optional.", false, false, null));

    @Test
    public void setsValuesAndValidates() {
        ConfigurablePropertyMap map = ConfigurablePropertyManager
            .buildConfigurablePropertyMap(ConfigurablePropertyMapTest.class, null);
        // Only Password is required with no default. Sleep Delay's default "2" satisfies its rule,
        // and Notes is optional.
        assertEquals(Arrays.asList("Password is required."), map.validate());

        Map<String,String> values = new LinkedHashMap<>();
        values.put("Sleep Delay", " ");
        values.put("Password", "secret");
        values.put("Unknown", "ignored");
        // The unknown name is dropped and a null map changes nothing, as the values asserted below
        // show.
        map.setValues(values).setValues(null);

        // A blank value counts as missing for a required property, yet getValues keeps it as
        // given.
        assertEquals(Arrays.asList("Sleep Delay is required."), map.validate());
        assertEquals("{Sleep Delay= , Password=secret, Notes=null}", map.getValues().toString());
        // The static definitions are copied, never changed.
        assertEquals("2", CONFIGURABLE_PROPERTIES.get(0).getValue());
        // A class without this list gives an empty map that validates with no messages.
        assertTrue(ConfigurablePropertyManager.buildConfigurablePropertyMap(String.class, null).validate().isEmpty());
    }
}
