package com.norlelio.task.consumers;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.models.Task;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;

/**
 * The consumer of "Adhoc" sources: any client of the API.
 *
 * - Starting a run: the request body is the run's source data, as is; the source id is the
 *   "sourceId" query parameter (null when absent or blank).
 * - Completing a deferred task: the JSON body {"token": "...", "message": "...", "results": {"Name": "value"}}
 *   gives the token, the message and the results XML
 *   &lt;results&gt;&lt;result name="Name"&gt;value&lt;/result&gt;&lt;/results&gt; (no "results": no result elements).
 *   Result values that are not strings are written as JSON text (numbers, booleans, objects, arrays),
 *   null as an empty value.
 * - Updating a deferred task: the JSON body {"token": "...", "message": "..."}.
 */
public class AdhocConsumer extends SourceConsumer {
    /**
     * KineticTaskConsumer declares its own TYPE, which hides this one, so read TYPE through the
     * concrete class.
     */
    public static final String TYPE = "Adhoc";

    @Override
    public Map<String,String> runTreeHandler(String body, HttpServletRequest request) {
        Map<String,String> result = new LinkedHashMap<>();
        result.put("source_data", body);
        // A missing or whitespace-only sourceId is stored as null, never as an empty string. The
        // body is kept verbatim.
        result.put("source_id", StringUtils.trimToNull(request.getParameter("sourceId")));
        return result;
    }

    @Override
    public Map<String,String> completeDeferredTaskHandler(String jsonBody, HttpServletRequest request)
            throws BadRequestException {
        Map<String,Object> content = parseObject(jsonBody);
        Object results = content.get("results");
        // A results value that is an array, string or number is rejected. A missing or JSON-null
        // results gives results XML with no result elements.
        if (results != null && !(results instanceof Map)) {
            throw new BadRequestException("The \"results\" of a deferred task completion must be a JSON object.");
        }
        Map<String,String> result = new LinkedHashMap<>();
        // Token and message are not checked here and may be null when absent.
        result.put("token", toText(content.get("token")));
        result.put("message", toText(content.get("message")));
        Map<String,String> resultValues = new LinkedHashMap<>();
        // Keys go through String.valueOf and null values become empty strings, so {"A": null, "B":
        // 3} gives A = "" and B = "3".
        if (results != null) {
            ((Map<?,?>) results).forEach((name, value) -> resultValues.put(String.valueOf(name),
                StringUtils.defaultString(toText(value))));
        }
        // A new Task is built only to format the collected values with toResultsString.
        result.put("results", new Task().toResultsString(resultValues));
        return result;
    }

    @Override
    public Map<String,String> updateDeferredTaskHandler(String jsonBody, HttpServletRequest request)
            throws BadRequestException {
        Map<String,Object> content = parseObject(jsonBody);
        Map<String,String> result = new LinkedHashMap<>();
        result.put("token", toText(content.get("token")));
        result.put("message", toText(content.get("message")));
        return result;
    }

    /*---------------------------------------------------------------------------------------------
     * HELPERS
     *-------------------------------------------------------------------------------------------*/

    private static Map<String,Object> parseObject(String jsonBody) throws BadRequestException {
        Object content;
        try {
            content = JsonUtils.parse(jsonBody);
        } catch (ParseException e) {
            // Invalid JSON becomes a bad request that carries the parser's message.
            throw new BadRequestException("The request body is not valid JSON: " + e, e);
        }
        // A top-level array, string, number or null is rejected, so callers can always read fields
        // by name.
        if (!(content instanceof Map)) {
            throw new BadRequestException("The request body must be a JSON object.");
        }
        @SuppressWarnings("unchecked")
        Map<String,Object> map = (Map<String,Object>) content;
        return map;
    }

    // Strings as is, other values as JSON text, null stays null.
    private static String toText(Object value) {
        // The cast also covers null, since casting null to String is legal.
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JsonUtils.toJsonString(value);
    }
}
