/*
 * Tests TaskActionRequest over a fake servlet request: route matching against "METHOD
 * /path/{PARAM}" patterns with captured, percent-decoded parameters, and reading the body once as
 * a string or a JSON object.
 */
package com.norlelio.task.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.parser.ParseException;
import org.junit.jupiter.api.Test;

class TaskActionRequestTest {

    /** A request to the API servlet (context /ctx, servlet path /app/api/v2). */
    private static TaskActionRequest request(String method, String route, String body) {
        // Serves the body bytes; isFinished turns true once none are left.
        ByteArrayInputStream input = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return input.read(); }
            public boolean isFinished() { return input.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) {}
        };
        Map<String,Object> answers = Map.of("getMethod", method, "getContextPath", "/ctx",
            "getServletPath", "/app/api/v2", "getRequestURI", "/ctx/app/api/v2" + route, "getInputStream", stream);
        // A dynamic proxy answers each servlet call by method name from the map, returning null
        // for any method not listed.
        HttpServletRequest servletRequest = (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, m, args) -> answers.get(m.getName()));
        return new TaskActionRequest(servletRequest, null, null);
    }

    @Test
    void routesMatchWholeSegmentsAndCaptureDecodedParameters() {
        TaskActionRequest runTasks = request("GET", "/runs/12/tasks", "");
        assertEquals("/runs/12/tasks", runTasks.getRoute());
        // Patterns match whole paths segment by segment: a shorter pattern or another method
        // fails, while the method name matches in any case.
        assertFalse(runTasks.routeMatches("GET /runs/{ID}"));
        assertFalse(runTasks.routeMatches("GET /runs"));
        assertFalse(runTasks.routeMatches("POST /runs/{ID}/tasks"));
        assertTrue(runTasks.routeMatches("get /runs/{ID}/tasks"));
        assertEquals("12", runTasks.getRouteParameter("ID"));
        assertTrue(runTasks.routeMatches("GET /runs/{ID}/tasks/"), "repeatable, trailing slash ignored");

        TaskActionRequest tree = request("PUT", "/trees/Kinetic%20Task%20::%20Grp%20::%20A+B", "");
        assertTrue(tree.routeMatches("PUT /trees/{TITLE}"));
        // %20 decodes to a space but + stays a plus.
        assertEquals("Kinetic Task :: Grp :: A+B", tree.getRouteParameter("TITLE"));
        assertFalse(request("GET", "/trees//x", "").routeMatches("GET /trees/{TITLE}/x"), "empty segment");
        // A segment must equal the pattern's literal, not just share a prefix with it.
        assertFalse(request("GET", "/triggers/backlog", "").routeMatches("GET /triggers/backlogs"));

        // An empty route and "/" both count as the root; any further segment does not.
        assertTrue(request("GET", "", "").routeMatches("GET /"));
        assertTrue(request("GET", "/", "").routeMatches("GET /"));
        assertFalse(request("GET", "/session", "").routeMatches("GET /"));
        // The context-relative URI drops the context path /ctx but keeps the servlet path.
        assertEquals("/app/api/v2/session", request("GET", "/session", "").getContextRelativeUri());
    }

    @Test
    void bodyIsReadOnceAndParsedAsJsonObject() throws Exception {
        TaskActionRequest json = request("POST", "/runs", "{\"b\":1,\"a\":[true]}");
        assertEquals("{\"b\":1,\"a\":[true]}", json.getBodyStringContent());
        Map<String,Object> content = json.getBodyJsonContent();
        // Keys keep the body's order and numbers parse as Long.
        assertEquals("[b, a]", content.keySet().toString());
        assertEquals(1L, content.get("b"));
        content.remove("b");
        // The stream is spent after the first read, so size 2 shows the body was cached, and the
        // earlier remove shows each call builds a new map.
        assertEquals(2, json.getBodyJsonContent().size(), "cached body, fresh map");
        // An empty body gives an empty map, but a top-level array or malformed text throws
        // ParseException.
        assertTrue(request("POST", "/runs", "").getBodyJsonContent().isEmpty());
        assertThrows(ParseException.class, () -> request("POST", "/runs", "[1]").getBodyJsonContent());
        assertThrows(ParseException.class, () -> request("POST", "/runs", "{oops").getBodyJsonContent());
    }
}
