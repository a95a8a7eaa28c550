/*
 * Checks that TreeXml counts the task nodes per definition id, links each reference back to its
 * owner, keeps its reference list for the same XML and rebuilds it for different XML.
 */
package com.norlelio.task.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class TreeXmlTest {

    /**
     * Task elements mix attribute order and single- or double-quoted attributes, and all are
     * self-closing.
     */
    private static final String XML =
        "<taskTree><request>"
        + "<task definition_id=\"system_start_v1\" id=\"start\" name=\"Start\"/>"
        + "<task id=\"utilities_echo_v1_1\" definition_id=\"utilities_echo_v1\" name=\"Echo 1\"/>"
        + "<task definition_id='routine_lookup' id='routine_lookup_2' name='Lookup'/>"
        + "<task definition_id=\"utilities_echo_v1\" id=\"utilities_echo_v1_3\" name=\"Echo 2\"/>"
        + "</request></taskTree>";

    @Test
    public void setXmlCountsTheNodesOfEachDefinitionId() {
        TreeXml treeXml = new TreeXml(XML);
        Map<String,Integer> expected = new LinkedHashMap<>();
        expected.put("routine_lookup", 1);
        expected.put("system_start_v1", 1);
        expected.put("utilities_echo_v1", 2);
        assertEquals(expected, counts(treeXml.getReferences()));
        treeXml.getReferences().forEach(reference -> assertSame(treeXml, reference.getTreeXml()));

        // The same XML keeps the references; another XML replaces them
        List<TreeXmlReference> references = treeXml.getReferences();
        treeXml.setXml(XML);
        assertSame(references, treeXml.getReferences());
        // Replacing routine_lookup also renames that node's id, leaving three echo nodes and no
        // routine reference.
        treeXml.setXml(XML.replace("routine_lookup", "utilities_echo_v1"));
        assertEquals(Map.of("system_start_v1", 1, "utilities_echo_v1", 3), counts(treeXml.getReferences()));
    }

    /**
     * Maps each reference's definition id to its node count; the map equality checks ignore entry
     * order.
     */
    private static Map<String,Integer> counts(List<TreeXmlReference> references) {
        Map<String,Integer> result = new LinkedHashMap<>();
        references.forEach(reference -> result.put(reference.getDefinitionId(), reference.getNodeCount()));
        return result;
    }
}
