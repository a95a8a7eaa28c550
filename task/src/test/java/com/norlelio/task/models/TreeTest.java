/*
 * Tests Tree against small hand-built task trees: the parsed node map and its navigation helpers
 * (join barriers, innermost loop head, the deferred node behind an Update branch), escaping of raw
 * connector expressions so setXml can parse them, and routine definition writes that bump the
 * commit index only on real change, with clones keeping their own copy.
 */
package com.norlelio.task.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class TreeTest {

    // start -> a (deferrable; Update -> u1 -> u2) and b; a, b -> join -> loop head -> l1 ->
    // inner loop head -> l2 -> inner loop tail -> loop tail -> end
    private static final String XML = "<taskTree><name>T</name><request>"
        + node("system_start_v1", "start", "Start", connector("Complete", "", "a"), connector("Complete", "", "b"))
        + node("utilities_defer_v1", "a", "A", connector("Update", "", "u1"), connector("Complete", "@results['A']['x'] == 'y'", "join"))
        + node("utilities_echo_v1", "u1", "U1", connector("Complete", "", "u2"))
        + node("utilities_echo_v1", "u2", "U2")
        + node("utilities_echo_v1", "b", "B", connector("Complete", "", "join"))
        + node("system_join_v1", "join", "Join", connector("Complete", "", "head"))
        + node("system_loop_head_v1", "head", "Head", connector("Complete", "", "l1"))
        + node("utilities_echo_v1", "l1", "L1", connector("Complete", "", "head2"))
        + node("system_loop_head_v1", "head2", "Head 2", connector("Complete", "", "l2"))
        + node("utilities_echo_v1", "l2", "L2", connector("Complete", "", "tail2"))
        + node("system_loop_tail_v1", "tail2", "Tail 2", connector("Complete", "", "tail"))
        + node("system_loop_tail_v1", "tail", "Tail", connector("Complete", "", "end"))
        + node("system_noop_v1", "end", "End")
        + "</request></taskTree>";

    @Test
    public void nodeHelpersFollowTheConnectors() {
        Tree tree = new Tree();
        tree.setXml(XML);

        // Keys come back in document order, the order the task elements appear in.
        assertEquals(List.of("start", "a", "u1", "u2", "b", "join", "head", "l1", "head2", "l2", "tail2", "tail", "end"),
            List.copyOf(tree.getNodeMap().keySet()));
        Tree.Node a = tree.getNodeMap().get("a");
        assertEquals("A", a.getName());
        assertEquals("utilities_defer_v1", a.getDefinitionId());
        assertEquals("v", a.getParameters().get("p"));
        // Index 1 is a's second dependent, the conditional Complete connector to join.
        assertEquals("@results['A']['x'] == 'y'", a.getConnectors().get(1).getValue());
        assertEquals("join", a.getConnectors().get(1).getTarget());

        // Both a and b have connectors into join, listed in document order; b, an echo node
        // reached only from start, has none.
        assertEquals(List.of("a", "b"), ids(tree.getBarrierNodes("join")));
        assertTrue(tree.getBarrierNodes("b").isEmpty());

        // Loop heads nest: l1 and head2 sit in the outer loop, l2 in the inner one, and tail2,
        // which closes the inner loop, belongs to the outer head.
        assertEquals("head", tree.getLoopHeadNode("l1").getId());
        assertEquals("head", tree.getLoopHeadNode("head2").getId());
        assertEquals("head2", tree.getLoopHeadNode("l2").getId());
        assertEquals("head", tree.getLoopHeadNode("tail2").getId());
        // A loop head is not inside itself, and the outer tail and the node after it lie outside
        // both loops.
        assertNull(tree.getLoopHeadNode("head"));
        assertNull(tree.getLoopHeadNode("tail"));
        assertNull(tree.getLoopHeadNode("end"));

        // Both u1 and u2 lie on the Update branch of deferrable a, u2 through u1; join, reached by
        // a Complete connector, is on none.
        assertEquals("a", tree.getUpdateBranchNode("u1").getId());
        assertEquals("a", tree.getUpdateBranchNode("u2").getId());
        assertNull(tree.getUpdateBranchNode("join"));
    }

    @Test
    public void escapeConnectorExpressionsMakesConnectorValuesWellFormed() {
        // The first connector holds bare <, && and inner double quotes, which break the XML; the
        // second is already escaped with entities.
        String raw = "<taskTree><request>"
            + "<task definition_id=\"system_start_v1\" id=\"start\" name=\"Start\"><dependents>"
            + "<task label=\"a < b\" type=\"Complete\" value=\"@results['A']['n'] < 5 && @results['A']['s'] == \"x\"\">end</task>"
            + "<task label=\"\" type=\"Complete\" value=\"1 &gt; 0 &amp;&amp; true\">end</task>"
            + "</dependents></task>"
            + node("system_noop_v1", "end", "End") + "</request></taskTree>";

        String escaped = Tree.escapeConnectorExpressions(raw);
        Tree tree = new Tree();
        tree.setXml(escaped);
        List<Tree.Connector> connectors = tree.getNodeMap().get("start").getConnectors();
        assertEquals("@results['A']['n'] < 5 && @results['A']['s'] == \"x\"", connectors.get(0).getValue());
        assertEquals("1 > 0 && true", connectors.get(1).getValue());
        // Escaping its own output changes nothing, so existing entities are not escaped twice.
        assertEquals(escaped, Tree.escapeConnectorExpressions(escaped));
    }

    @Test
    public void routineDefinitionRoundTripsAndCountsOnlyRealChanges() {
        SourceRoot source = new SourceRoot();
        source.setName("-");
        // The title joins the source name, the second argument and the tree name with " :: ", and
        // a new tree holds only a start node.
        Tree tree = new Tree(source, "-", "Lookup");
        assertEquals("- :: - :: Lookup", tree.getTitle());
        assertEquals(List.of("start"), List.copyOf(tree.getNodeMap().keySet()));
        // Baseline: the one routine write below must raise the commit index by exactly one.
        long commitIndex = tree.getCommitIndex();

        // The <id> description checks that markup survives; a null description and a null default
        // are accepted.
        String[] inputs = {tree.buildRoutineParameter("Id", "The <id>", true, null),
                           tree.buildRoutineParameter("Mode", null, false, "fast")};
        tree.setRoutineTaskInDefinition("routine_lookup", inputs, new String[] {tree.buildRoutineResult("Name", "The name")});
        assertEquals(commitIndex + 1, tree.getCommitIndex());
        Tree.SubtreeParameter id = tree.getSubtreeParameters().get(0);
        assertEquals("The <id>", id.getDescription());
        assertTrue(id.isRequired());
        assertEquals("fast", tree.getSubtreeParameters().get(1).getDefaultValue());
        assertEquals("Name", tree.getSubtreeResults().get(0).getName());

        // Writing the same definition again, name or owner is not a change
        tree.setRoutineTaskInDefinition("routine_lookup", tree.getRoutineInputs(), tree.getRoutineOutputs());
        // Same name as the constructor's and a null owner email, so neither counts as a change.
        tree.updateNameInDefinition("Lookup");
        tree.updateProcessOwnerEmailInDefinition(null);
        assertEquals(commitIndex + 1, tree.getCommitIndex());

        Tree clone = tree.clone();
        assertArrayEquals(tree.getRoutineInputs(), clone.getRoutineInputs());
        // Removing the routine from the original leaves the clone's two parameters, so the clone
        // does not share the definition.
        tree.removeRoutineTaskFromDefinition();
        assertTrue(tree.getSubtreeParameters().isEmpty());
        assertEquals(2, clone.getSubtreeParameters().size());
    }

    private static List<String> ids(List<Tree.Node> nodes) {
        return nodes.stream().map(Tree.Node::getId).collect(Collectors.toList());
    }

    /**
     * Builds one task element at 0,0, deferrable only when the definition id contains "defer",
     * with a fixed parameter p and the given connectors as dependents.
     */
    private static String node(String definitionId, String id, String name, String... connectors) {
        return "<task definition_id=\"" + definitionId + "\" id=\"" + id + "\" name=\"" + name + "\" x=\"0\" y=\"0\">"
            + "<deferrable>" + definitionId.contains("defer") + "</deferrable>"
            + "<parameters><parameter id=\"p\" label=\"P\" required=\"false\" tooltip=\"\">v</parameter></parameters>"
            + "<dependents>" + String.join("", connectors) + "</dependents></task>";
    }

    /**
     * A dependent connector: empty label, the given type and value inserted as-is, and the target
     * node id as its text.
     */
    private static String connector(String type, String value, String target) {
        return "<task label=\"\" type=\"" + type + "\" value=\"" + value + "\">" + target + "</task>";
    }
}
