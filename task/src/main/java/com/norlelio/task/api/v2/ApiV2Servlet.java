package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.web.AuthenticationException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.Version;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Single entry point for API v2. It routes by path prefix to a new controller per request and
 * turns every exception into a JSON body with a matching HTTP status.
 */
public class ApiV2Servlet extends TaskBaseServlet {
    private static final Logger LOGGER = LogManager.getLogger(ApiV2Servlet.class);
    
    public static final String API_ROUTE = "/app/api/v2";
    public static final int MAX_PAGE_SIZE = 1000;
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        Configuration configuration = request.getConfiguration();
        /* Obtain the system task adapter */
        TaskAdapter systemAdapter = configuration.getSystemTaskAdapter();
        // The system adapter session is opened for every request, including version and echo. It
        // is cleared in the finally block together with the per-user adapter.
        systemAdapter.openSession();
        /* Track the starting time so that the end time can be determined later */
        Long start = System.currentTimeMillis();
        // This stays null for version and echo calls and for failed sign-ins, so the finally block
        // clears it only when it was actually opened.
        TaskAdapter adapter = null;
        try {
            /* Attempt to get the session if it already exists; create it if necessary */
            HttpSession session = request.getServletRequest().getSession(true);
            Identity identity = null;
            
            /* Handle the "API Version" request */
            if (isVersionRoute(request)) {
                version(request);
            }
            /* Handle the "Echo" request */
            else if (request.getRoute().startsWith("/echo")) {
                new ApiV2EchoController().process(request);
            } else {
                /* ---------------------------------------------------------------------------------------
                 * Check for the existence of a Basic header in the request.
                 * If a Basic header exists, log in using the username and password specified in the header 
                 * and set/change the user's identity in the session. Otherwise if a basic header doesn't 
                 * exist, check to see if an identity has already been setup in the session and use that  
                 * (basically sets the identity to the identity that was cached from a previous request 
                 * if the user doesn't explicitly log in in each request) 
                 * --------------------------------------------------------------------------------------- */
                if (StringUtils.startsWith(request.getHeader("Authorization"), "Basic ")) {
                    // This drops the "Basic" scheme and the separating whitespace, e.g. "Basic
                    // dTpw" leaves "dTpw".
                    String base64Credentials = request.getHeader("Authorization").substring("Basic".length()).trim();
                    // The limit of 2 keeps a password that contains ':' intact, e.g. "ann:a:b"
                    // gives login "ann" and password "a:b". Input with no ':' gives one element
                    // and leaves identity null.
                    String[] credentials = new String(Base64.decodeBase64(base64Credentials)).split(":", 2);
                    if (credentials!=null && credentials.length==2) {
                        String login = credentials[0];
                        String password = credentials[1];
                        identity = request.getIdentity(login, password);
                    }
                    // Wrong credentials or a header without a colon end here with a 401. The
                    // session identity is not changed.
                    if (identity == null) throw new AuthenticationException("Authentication credentials were missing or incorrect.");
                    /* A session that existed before the sign-in gets a new id, so an id known to others is not signed in */
                    if (!session.isNew()) request.getServletRequest().changeSessionId();
                    // Stored under "Identity" so a later request without the header can reuse this
                    // sign-in through request.getIdentity().
                    session.setAttribute("Identity", identity);
                } else {
                    identity = request.getIdentity();
                }

                /* ---------------------------------------------------------------------------------------
                 * If the identity set above still doesn't exists, then throw an authentication exception.
                 * Note: this most likely occurs if a basic header is missing and there hasn't been a  
                 * previous identity that has been cached, i.e. a user hasn't attempted to log in using 
                 * another method (such as an access token or an http anonymous user).
                 * --------------------------------------------------------------------------------------- */
                if (identity == null) throw new AuthenticatorException("Authentication required.");
                
                /* Setup a non-system task adapter to be used in the individual controllers */
                adapter = configuration.getTaskAdapter(identity);
                adapter.openSession();
                // Only authenticated calls reach this log line; version calls log themselves in
                // version().
                LOGGER.info("{API v2} " + request.getMethod().toUpperCase() + " " + request.getRoute() + getOriginatorInfo(request));
                
                /* ---------------------------------------------------------------------------------------
                 * Handle the different routes of the API. If the route doesn't match any of them,
                 * a NotFoundException is thrown back to the user.
                 * --------------------------------------------------------------------------------------- */
                if (request.getRoute().startsWith("/meta")) {
                    new ApiV2MetaController().process(request);
                } else if (request.getRoute().startsWith("/access-keys")) {
                    new ApiV2AccessKeyController().process(request);
                } else if (request.getRoute().startsWith("/categories")) {
                    new ApiV2CategoryController().process(request);
                } else if (request.getRoute().startsWith("/config")) {
                    new ApiV2ConfigController().process(request);
                } else if (request.getRoute().startsWith("/engine")) {
                    new ApiV2EngineController().process(request);
                } else if (request.getRoute().startsWith("/environment")) {
                    new ApiV2EnvironmentController().process(request);
                } else if (request.getRoute().startsWith("/errors")) {
                    new ApiV2RunErrorController().process(request);
                } else if (request.getRoute().startsWith("/groups")) {
                    new ApiV2GroupController().process(request);
                } else if (request.getRoute().startsWith("/handlers")) {
                    new ApiV2TaskHandlerController().process(request);
                } else if (request.getRoute().startsWith("/notices")) {
                    new ApiV2NoticeController().process(request);
                } else if (request.getRoute().startsWith("/policyRules")) {
                    new ApiV2PolicyRuleController().process(request);
                } else if (request.getRoute().startsWith("/runs")) {
                    new ApiV2RunsController().process(request);
                } else if (request.getRoute().startsWith("/setup")) {
                    new ApiV2SetupController().process(request);
                } else if (request.getRoute().startsWith("/sources")) {
                    new ApiV2SourceRootController().process(request);
                } else if (request.getRoute().startsWith("/systemErrors")) {
                    new ApiV2SystemErrorController().process(request);
                } else if (request.getRoute().startsWith("/trees")) {
                    new ApiV2TreeController().process(request);
                } else if (request.getRoute().startsWith("/triggers")) {
                    new ApiV2TriggerController().process(request);
                } else if (request.getRoute().startsWith("/users")) {
                    new ApiV2UserController().process(request);
                } else {
                    // Authenticated callers get a 404 for unknown routes. Unauthenticated callers
                    // never get here and receive a 401 instead.
                    throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
                }
            }
        } catch (AdapterException e) {
            // RecordValidationException is a subtype of AdapterException and must be handled first
            // so its list of violations reaches the client. Both cases answer with a 400.
            if (e instanceof RecordValidationException) {
                LOGGER.error("{API v2} Record Validation Exception: ",e);
                RecordValidationException exception = (RecordValidationException) e;
                Map<String,Object> responseData = new LinkedHashMap<String,Object>();
                responseData.put("message", exception.getSimpleMessage());
                responseData.put("errors", exception.getViolations());
                if (e.getErrorKey() != null) responseData.put("errorKey", e.getErrorKey());
                if (e.getErrorData() != null) responseData.put("errorData", e.getErrorData());
                request.renderJson(HttpServletResponse.SC_BAD_REQUEST,responseData);
            } else {
                LOGGER.error("{API v2} Adapter Exception: ",e);
                Map<String,Object> responseData = new LinkedHashMap<String,Object>();
                responseData.put("message",e.getMessage());
                if (e.getErrorKey() != null) responseData.put("errorKey", e.getErrorKey());
                if (e.getErrorData() != null) responseData.put("errorData", e.getErrorData());
                /* Render the error because an error occurred while working with the adapter. */
                request.renderJson(HttpServletResponse.SC_BAD_REQUEST, responseData);
            }
        } catch (AuthenticationException e) {
            LOGGER.error("{API v2} Authentication Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_UNAUTHORIZED, response);
        } catch (AuthenticatorException e) {
            LOGGER.error("{API v2} Authenticator Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_UNAUTHORIZED, response);
        } catch (BadRequestException e) {
            LOGGER.error("{API v2} Bad Request Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            if (e.getErrorKey() != null) response.put("errorKey", e.getErrorKey());
            request.renderJson(HttpServletResponse.SC_BAD_REQUEST, response);
        } catch (ForbiddenException e) {
            LOGGER.error("{API v2} Forbidden Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_FORBIDDEN, response);
        } catch (NotFoundException e) {
            LOGGER.error("{API v2} Not Found Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_NOT_FOUND, response);
        } catch (ParseException e) {
            LOGGER.error("{API v2} Parse Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_BAD_REQUEST, response);
        } catch (NumberFormatException e) {
            /* A route or query parameter that should be a number is not one */
            LOGGER.error("{API v2} Number Format Exception: ",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_BAD_REQUEST, response);
        } catch (Exception e) {
            /* Log the standard message in all situations not covered above. */
            LOGGER.warn("{API v2} Unexpected API Error",e);
            Map<String,Object> response = new LinkedHashMap<>();
            response.put("message", e.getMessage());
            request.renderJson(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
        } finally {
            /* Clear the sessions for each adapter used in this request. */
            if (adapter != null) adapter.clearSession();
            systemAdapter.clearSession();
            /* Log the completion of the API request and the time it took to complete thte request. */    
            LOGGER.trace("{API v2} Completed request from " + 
                request.getRemoteAddress() + " (" +
                (System.currentTimeMillis()-start) + "ms).");
        }
    }
    
    /*---------------------------------------------------------------------------------------------
     * Private Helper Methods
     *-------------------------------------------------------------------------------------------*/
    private boolean isVersionRoute(TaskActionRequest request) {
        /* A GET on the API root, as well as on /version, is treated as a version request. */
        return (request.getMethod().equalsIgnoreCase("GET") && 
                (request.getRoute() == null || 
                "".equals(request.getRoute()) || 
                "/".equals(request.getRoute()) || 
                "/version".equals(request.getRoute())));
    }
    
    /**
     * Needs no identity and answers with a 200 holding the API name and the full version string.
     */
    private void version(TaskActionRequest request) {
        LOGGER.info("{API v2} " + request.getMethod().toUpperCase() + " " + request.getRoute());
        Map<String,Object> responseData = new LinkedHashMap<>();
        responseData.put("api", "v2");
        responseData.put("version", Version.getFullVersionString());
        request.renderJson(HttpServletResponse.SC_OK, responseData);
    }
}
