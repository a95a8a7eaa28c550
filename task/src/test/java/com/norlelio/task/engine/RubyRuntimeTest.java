/*
 * Checks the embedded Ruby runtime that evaluates ERB templates, condition expressions and handler
 * code. One RubyRuntime and one ordered binding map are made before the tests and shared by them.
 * Each binding is read as a Ruby instance variable, so source_data is @source_data, and Java maps
 * and lists behave as Hash and Array. Errors raised in Ruby, syntax errors and an undefined
 * handler class all surface as RubyRuntime.RubyException with Ruby's message.
 */
package com.norlelio.task.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class RubyRuntimeTest {
    /**
     * No test changes the runtime or the bindings, so sharing them across tests is harmless.
     */
    private static RubyRuntime ruby;
    private static Map<String,Object> bindings;

    @BeforeAll
    public static void startRuntime() {
        ruby = new RubyRuntime();
        bindings = new LinkedHashMap<>();
        bindings.put("source_data", "<data/>");
        // results is nested as node name, then result name, then value, which is how the templates
        // index it.
        bindings.put("results", Map.of("Fetch", Map.of("Status", "200", "Name", "Ann")));
        bindings.put("inputs", List.of("a", "b"));
    }

    @Test
    public void templatesSeeTheBindingsAsRubyValues() throws Exception {
        String template = "<%= @source_data %> <%= @results['Fetch']['Name'].upcase %> "
            + "<%= @inputs.join('+') %> <%= @results.is_a?(Hash) %><% if @missing.nil? %> none<% end %>";
        // The undefined @missing is nil, so the conditional part adds none instead of failing.
        assertEquals("<data/> ANN a+b true none", ruby.evaluateTemplate(template, bindings));
        // Ruby's own message, not the object a NameError keeps it in
        assertTrue(assertThrows(RubyRuntime.RubyException.class, () -> ruby.evaluateTemplate("<%= no_such_method %>", bindings))
            .getMessage().startsWith("undefined local variable or method `no_such_method'"));
    }

    @Test
    public void expressionsFollowRubyTruthiness() throws Exception {
        // Only nil and false are falsy. 0 and the empty string count as true, and a missing
        // results key gives nil.
        assertTrue(RubyRuntime.isTruthy(ruby.evaluateExpression("@results['Fetch']['Status'] == '200'", bindings)));
        assertTrue(RubyRuntime.isTruthy(ruby.evaluateExpression("0", bindings)));
        assertTrue(RubyRuntime.isTruthy(ruby.evaluateExpression("''", bindings)));
        assertFalse(RubyRuntime.isTruthy(ruby.evaluateExpression("@results['Other']", bindings)));
        assertFalse(RubyRuntime.isTruthy(ruby.evaluateExpression("false", bindings)));
        // A blank expression is nil: callers decide what a blank condition means.
        assertFalse(RubyRuntime.isTruthy(ruby.evaluateExpression("  ", bindings)));
        // A Ruby integer comes back as a Java Long.
        assertEquals(3L, ruby.evaluateExpression("1 + 2", bindings));
        RubyRuntime.RubyException error = assertThrows(RubyRuntime.RubyException.class,
            () -> ruby.evaluateExpression("raise 'Denied here'", bindings));
        assertEquals("Denied here", error.getMessage());
        // An unclosed parenthesis is a syntax error, and it raises RubyException instead of
        // answering a value.
        assertThrows(RubyRuntime.RubyException.class, () -> ruby.evaluateExpression("(1", bindings));
    }

    @Test
    public void handlersRunFromTheirInitRb() throws Exception {
        // The handler class is built from the input XML, and its execute answers results XML, or
        // raises when the text is fail.
        String initRb = String.join("\n",
            "require 'rexml/document'",
            "class UtilitiesEchoV1",
            "  def initialize(input)",
            "    @text = REXML::XPath.first(REXML::Document.new(input), '/handler/parameters/parameter[@name=\"text\"]').text",
            "  end",
            "  def execute",
            "    raise \"Nothing to echo\" if @text == 'fail'",
            "    \"<results><result name=\\\"Output\\\">#{@text.reverse}</result><result name=\\\"Size\\\">#{@text.size}</result></results>\"",
            "  end",
            "end");
        // executeHandler loads the init.rb, creates the named class with the input and calls
        // execute. The results XML becomes a map in document order, Output before Size, with every
        // value as a string.
        Map<String,String> results = ruby.executeHandler(initRb, "UtilitiesEchoV1",
            "<handler><parameters><parameter name=\"text\">abc</parameter></parameters></handler>");
        assertEquals(List.of("Output", "Size"), List.copyOf(results.keySet()));
        assertEquals("cba", results.get("Output"));
        assertEquals("3", results.get("Size"));

        // A raise inside execute surfaces with its message alone.
        RubyRuntime.RubyException error = assertThrows(RubyRuntime.RubyException.class, () -> ruby.executeHandler(
            initRb, "UtilitiesEchoV1", "<handler><parameters><parameter name=\"text\">fail</parameter></parameters></handler>"));
        assertEquals("Nothing to echo", error.getMessage());
        // A class that the init.rb does not define is an error too.
        assertThrows(RubyRuntime.RubyException.class, () -> ruby.executeHandler(initRb, "MissingV1", "<handler/>"));
    }
}
