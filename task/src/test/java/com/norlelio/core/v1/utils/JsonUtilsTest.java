package com.norlelio.core.v1.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.Test;

public class JsonUtilsTest {

    @Test
    public void roundTripsKeepingOrderAndTypes() throws ParseException {
        // The keys are not sorted, so the parse must keep insertion order. The escaped quotes must
        // also survive in both directions.
        String json = "{\"z\":1,\"a\":\"x \\\"q\\\"\",\"m\":{\"list\":[true,null,2.5]},\"b\":-7}";
        Map<String,Object> map = JsonUtils.parse(json);

        assertEquals(Arrays.asList("z", "a", "m", "b"), List.copyOf(map.keySet()));
        // Integers come back as Long and decimals as Double.
        assertEquals(1L, map.get("z"));
        // Nested objects are LinkedHashMap too, so order holds at every depth.
        assertEquals(LinkedHashMap.class, map.get("m").getClass());
        List<?> list = (List<?>) ((Map<?,?>) map.get("m")).get("list");
        assertEquals(Arrays.asList(true, null, 2.5), list);
        // The output must equal the input character for character.
        assertEquals(json, JsonUtils.toJsonString(map));
    }

    @Test
    public void writesOtherValues() {
        Map<String,Object> map = new LinkedHashMap<>();
        map.put("at", Date.from(Instant.parse("2024-05-01T12:00:00Z")));
        map.put("array", new int[] {1, 2});
        map.put("other", Thread.State.NEW);
        // A Date is written as an ISO-8601 UTC string, a primitive array as a JSON array, and the
        // enum as its name.
        assertEquals("{\"at\":\"2024-05-01T12:00:00Z\",\"array\":[1,2],\"other\":\"NEW\"}", JsonUtils.toJsonString(map));
    }

    @Test
    public void rejectsBadInput() {
        assertThrows(ParseException.class, () -> JsonUtils.parse("{\"a\":"));
        // Unquoted keys are rejected, not read leniently.
        assertThrows(ParseException.class, () -> JsonUtils.parse("{a:1}"));
    }
}
