/*
 * Checks that a results map written by toResultsString reads back equal through the static
 * getResultsMap and, after setResults, the instance one, even with markup characters, quotes and
 * an empty value; a null map and a blank string both read as empty.
 */
package com.norlelio.task.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class TaskTest {

    @Test
    public void resultsXmlRoundTripsEscapedValues() {
        Task task = new Task();
        Map<String,String> results = new LinkedHashMap<>();
        results.put("Status", "<ok> & \"done\"");
        results.put("Empty", "");
        results.put("Ruby", "@results['A']['B'] > 1 && x < 2");

        String xml = task.toResultsString(results);
        assertEquals(results, Task.getResultsMap(xml));

        task.setResults(xml);
        assertEquals(results, task.getResultsMap());
        assertTrue(Task.getResultsMap(task.toResultsString(null)).isEmpty());
        assertTrue(Task.getResultsMap(" ").isEmpty());
    }
}
