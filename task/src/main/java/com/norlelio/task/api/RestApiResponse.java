package com.norlelio.task.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RestApiResponse is the HTTP response a run builds for a synchronous API
 * call: body, content type, headers and status code. Its headers are a copy
 * of the given ones and may be added to.
 */
public class RestApiResponse {
    private final String body;
    private final String contentType;
    private final Map<String,String> headers;
    private final int responseCode;

    public RestApiResponse(String content, String contentType, Map<String,String> headers, int responseCode) {
        this.body = content;
        this.contentType = contentType;
        // A null map becomes an empty one. The copy keeps headers added through getHeaders() out
        // of the caller's map, and keeps the caller's later changes out of this response.
        this.headers = (headers == null) ? new LinkedHashMap<>() : new LinkedHashMap<>(headers);
        this.responseCode = responseCode;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String,String> getHeaders() {
        return headers;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
