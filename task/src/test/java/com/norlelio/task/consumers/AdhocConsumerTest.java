/*
 * Checks how AdhocConsumer turns JSON bodies for completing and updating a deferred task into a
 * map of token, message and results. results is XML that Task.getResultsMap reads back into names
 * and values. The round trip keeps &, < and quotes, turns the number 5 into "5" and null into "".
 * Absent results give an empty map, while string results or an array body are bad requests.
 */
package com.norlelio.task.consumers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.models.Task;

import java.util.Map;

import org.junit.jupiter.api.Test;

public class AdhocConsumerTest {

    @Test
    public void deferredTaskBodiesBecomeTokenMessageAndResultsXml() throws Exception {
        AdhocConsumer consumer = new AdhocConsumer();
        Map<String,String> completed = consumer.completeDeferredTaskHandler(
            "{\"token\":\"t1\",\"message\":\"done\",\"results\":{\"A & B\":\"<x \\\"y\\\">\",\"Count\":5,\"Empty\":null}}", null);
        assertEquals("t1", completed.get("token"));
        assertEquals("done", completed.get("message"));
        assertEquals(Map.of("A & B", "<x \"y\">", "Count", "5", "Empty", ""), Task.getResultsMap(completed.get("results")));

        assertEquals(Map.of(),
            Task.getResultsMap(consumer.completeDeferredTaskHandler("{\"token\":\"t1\"}", null).get("results")));
        assertThrows(BadRequestException.class,
            () -> consumer.completeDeferredTaskHandler("{\"token\":\"t1\",\"results\":\"x\"}", null));
        assertThrows(BadRequestException.class, () -> consumer.completeDeferredTaskHandler("[1]", null));

        // An update needs no message, and it is then null in the map.
        Map<String,String> updated = consumer.updateDeferredTaskHandler("{\"token\":\"t2\"}", null);
        assertEquals("t2", updated.get("token"));
        assertNull(updated.get("message"));
    }
}
