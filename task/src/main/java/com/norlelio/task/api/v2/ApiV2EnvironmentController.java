/*
 * Read-only endpoint for the environment console. Once the caller passes the console's access
 * rules, GET /environment asks the environment service for its current state, logs the request
 * with the originator and renders the serialized result. Every other method or path ends in a
 * not-found error naming the method and URI.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.config.Environment;
import com.norlelio.task.services.EnvironmentService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApiV2EnvironmentController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2EnvironmentController.class);
    public static final String RESOURCE_ROUTE = "/environment";

    private EnvironmentService environmentService;
    private ApiV2SerializationService serializationService;
    
    private final Map<String,Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        serializationService = request.getApiV2SerializationService();
        environmentService = request.getEnvironmentService();
        
        // Determine if the user has access to the environment console
        List<String> reasonsForDenial = evaluateKsl(Consoles.ENVIRONMENT, request);
        // Any denial reason blocks the request, and all reasons are joined with newlines into the
        // forbidden message.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            getEnvironment(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }
    
    private void getEnvironment(TaskActionRequest request) throws AdapterException, AuthenticatorException, Exception {
        Environment environment = environmentService.show();
        LOGGER.info("{API v2} Retrieved the environment information" + getOriginatorInfo(request));
        
        // The include query parameter is passed to the serializer to choose which extra parts of
        // the environment appear, and the result is merged into the response map before rendering.
        response.putAll(serializationService.toJsonObject(environment, request.getParameter("include")));
        request.renderJson(200, response);
    }
}
