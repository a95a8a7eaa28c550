/*
 * Returns a JSON description of the incoming request: its method, a filtered set of headers, the
 * servlet path joined with the route, the query parameters and the raw body text. No access check
 * is made, and process reads the body once as a string and hands it to echo.
 */
package com.norlelio.task.api.v2;

import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiV2EchoController extends TaskBaseServlet {
    public final static Logger LOGGER = LogManager.getLogger(ApiV2EchoController.class);
    public final static String RESOURCE_ROUTE = "/echo";

    private Map<String,Object> echo(TaskActionRequest request, String body) {
        Map<String,List<String>> parameters = request.getParameters().entrySet().stream()
            .collect(Collectors.toMap(
                (entry) -> entry.getKey(), 
                (entry) -> Arrays.asList(entry.getValue())));

        // Header names are lowercased and deduplicated so that Host and host count once, then only
        // host, origin and names starting with x-forwarded or x-kinetic are kept: X-Forwarded-For
        // stays, Accept is dropped. Values are fetched by the lowercased name, which works because
        // servlet header lookup ignores case.
        Map<String,List<String>> headers = Collections.list(request.getServletRequest().getHeaderNames()).stream()
            .map(String::toLowerCase).distinct()
            .sorted()
            .filter((h) -> "host".equals(h) || "origin".equals(h) || h.startsWith("x-forwarded") || h.startsWith("x-kinetic"))
            .collect(Collectors.toMap(
                Function.identity(),
                (h) -> Collections.list(request.getServletRequest().getHeaders(h))));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("method", request.getMethod());
        result.put("headers", headers);
        result.put("path", request.getServletPath() + request.getRoute());
        result.put("parameters", parameters);
        result.put("body", body);
        return result;
    }

    @Override
    public void process(TaskActionRequest request) throws Exception {
        request.renderJson(200, this.echo(request, request.getBodyStringContent()));    
    }
}
