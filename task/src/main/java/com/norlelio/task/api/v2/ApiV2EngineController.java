/*
 * Exposes the task engine to callers allowed into the engine console. GET returns the engine's
 * details through the serialization service, and POST sends a start or stop command. process
 * stores the engine and serialization services in fields, rejects callers who fail the console's
 * access rules with the reasons joined into a forbidden error, and then routes on the method
 * against the /engine path.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.services.EngineService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2EngineController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2EngineController.class);
    public static final String RESOURCE_ROUTE = "/engine";

    private EngineService engineService;
    private ApiV2SerializationService serializationService;
    
    private final Map<String,Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        serializationService = request.getApiV2SerializationService();
        engineService = request.getEngineService();
        
        // Determine if the user has access to the engine console
        List<String> reasonsForDenial = evaluateKsl(Consoles.ENGINE, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Both routes are built from RESOURCE_ROUTE, so only GET and POST on /engine are handled;
        // any other pair ends in a not-found error.
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            getEngine(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            controlEngine(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }
    
    private void getEngine(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        Engine engine = engineService.getEngine();
        LOGGER.info("{API v2} Retrieved the task engine details" + getOriginatorInfo(request));
        
        // The include query parameter selects which extra parts the serializer adds.
        response.putAll(serializationService.toJsonObject(engine, request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void controlEngine(TaskActionRequest request) throws 
            AdapterException, AuthenticatorException, BadRequestException, ParseException {

        Map<String,Object> bodyContent = request.getBodyJsonContent();
        // A non-string action makes this cast throw; a missing one is null and falls through to
        // the bad request below.
        String action = (String)bodyContent.get("action");
   
        if ("start".equalsIgnoreCase(action)) {
            // Attempt to start the engine
            engineService.start();
        } else if ("stop".equalsIgnoreCase(action)) {
            // Attempt to stop the engine
            Boolean asynchronous = Boolean.valueOf(String.valueOf(bodyContent.get("asynchronous")));
            engineService.stop(asynchronous);
        } else {
            throw new BadRequestException("The \"action\" parameter must be either \"start\" or \"stop\"");
        }
        
        // Output some information for the admin logs
        LOGGER.info("{API v2} Request to \"" + action + "\" the task engine" + getOriginatorInfo(request));
        
        // Return the success response
        response.put("messageType", "success");
        // action cannot be null here, because only start or stop in some letter case gets past the
        // check above; "STOP" is reported as "stop".
        response.put("message", "The task engine was sent a command to " + action.toLowerCase());
        request.renderJson(200, response);
    }
}
