package com.norlelio.core.v1.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ParameterObjectBuilderTest {

    @Test
    public void decodesBracketGroupsAndPlainValues() {
        Map<String,String[]> parameters = new LinkedHashMap<>();
        // Only the first of several values is kept, so Sleep Delay reads 5, not 9.
        parameters.put("Engine[Sleep Delay]", new String[] {"5", "9"});
        parameters.put("Engine[Max Threads]", new String[] {"3"});
        parameters.put("name", new String[] {"Authenticator"});

        // Names of the form Group[Key] are collected into a map under Group. Plain names stay
        // single strings.
        ParameterMap map = ParameterObjectBuilder.build(parameters);

        Map<String,String> engine = map.getMap("Engine");
        assertEquals("5", engine.get("Sleep Delay"));
        assertEquals("3", engine.get("Max Threads"));
        assertEquals(2, engine.size());
        assertEquals("Authenticator", map.getString("name"));
        // A lookup of the wrong kind returns null instead of throwing.
        assertNull(map.getMap("Server"));
        assertNull(map.getString("Engine"));
        assertNull(map.getMap("name"));
    }
}
