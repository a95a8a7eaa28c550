package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;
import com.norlelio.task.web.servlets.SetupServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for the API calls of the setup console that are not configuration
 * changes (those are handled by the ApiV2ConfigController): the installer
 * (database adapter) information and the configurable properties of an
 * authenticator or identity store class.
 */
public class ApiV2SetupController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2SetupController.class);
    public static final String RESOURCE_ROUTE = "/setup";

    /**
     * The servlet creates a new controller for each request, so this map is never shared between
     * requests.
     */
    private final Map<String,Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Determine if the user has access to the setup console
        List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // The match covers both the HTTP method and the path, so a POST to these paths ends in the
        // 404 below.
        if (request.routeMatches("GET " + RESOURCE_ROUTE + "/installer")) {
            getInstaller(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/authentication")) {
            getAuthenticationProperties(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Retrieves the information about the database adapter (its url, driver and
     * username; never the password).
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    private void getInstaller(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} Retrieved the installer information" + getOriginatorInfo(request));
        response.put("Adapter Information", request.getConfiguration().getAdapterInfo());
        request.renderJson(200, response);
    }

    /**
     * Retrieves the configurable properties of the authenticator or identity store
     * class given by the "class" parameter, for the server property given by the
     * "name" parameter ("Authenticator" or "Identity Store"). When the class is the
     * one currently configured, the properties carry their current values (except
     * the sensitive ones, whose value is null).
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException if the module name or the class is unknown
     */
    private void getAuthenticationProperties(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException
    {
        String name = request.getParameter("name");
        // The comparison is exact and case-sensitive, so "authenticator" is rejected.
        if (!"Authenticator".equals(name) && !"Identity Store".equals(name)) {
            throw new BadRequestException("The \"name\" parameter must be either \"Authenticator\" or \"Identity Store\"");
        }
        // A blank class name is rejected before any attempt to load it.
        if (StringUtils.isBlank(request.getParameter("class"))) {
            throw new BadRequestException("The \"class\" parameter must name the " + name.toLowerCase() + " class");
        }

        // The class is loaded by name; an unknown class is reported as a bad request
        List<Map<String,Object>> properties;
        try {
            // All request parameters are passed on, including "name" and "class". Failures to load
            // or inspect the class surface as runtime exceptions and become a 400 that keeps the
            // cause.
            properties = new SetupServlet().retrieveProperties(request.getParameters());
        } catch (RuntimeException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        // Sensitive values (passwords) are never returned
        for (Map<String,Object> property : properties) {
            // A missing or non-Boolean flag counts as not sensitive. Masked entries stay in the
            // list so the client still sees the property with a null value.
            if (Boolean.TRUE.equals(property.get("sensitive"))) {
                property.put("value", null);
            }
        }
        LOGGER.info("{API v2} Retrieved the configurable properties of \"" + request.getParameter("class")
            + "\" for \"" + name + "\"" + getOriginatorInfo(request));
        response.put("properties", properties);
        request.renderJson(200, response);
    }
}
