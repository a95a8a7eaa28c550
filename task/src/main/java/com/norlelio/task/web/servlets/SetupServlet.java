/*
 * Serves the setup console: process first requires a signed-in caller who passes the setup console
 * authorization check, then dispatches on method-and-path routes to render JSP views or apply
 * changes. GET routes read the current Configuration from ConfigurationManager and expose property
 * maps as request attributes or JSON. POST routes pass the form parameters to the save helpers,
 * which call ConfigurationManager's update methods. After a POST, outcome messages go into the
 * session and the browser is redirected to the same URI, so the messages outlive the redirect.
 * retrieveProperties answers the authentication page's JSON requests for an authenticator or
 * identity store class.
 */
package com.norlelio.task.web.servlets;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.task.ConfigurationValidationException;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.config.EngineProperties;
import com.norlelio.task.config.ServerProperties;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetupServlet extends TaskBaseServlet {
    private static final Logger logger = LogManager.getLogger(SetupServlet.class);
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Captured before any route runs, so POST /system can compare the caller against the
        // configurator as it was before the update.
        Identity currentConfiguratorIdentity = ConfigurationManager.getConfiguration().getConfiguratorIdentity();
        Identity identity = request.getIdentity();
        
        // Check for authentication although this might be a little sketchy
        // since we don't know exactly how the configurator identity
        // authenticates.
        if (identity == null) {
            // An unauthenticated caller gets only the authentication step; no route below is
            // evaluated.
            request.authenticate();
        } else {
            //Check for authorization
            List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
            // Any single reason denies access, and all reasons are joined with newlines into the
            // 403 body, e.g. ["a", "b"] becomes "a\nb".
            if (reasonsForDenial.size() > 0) {
                request.renderError(403,
                    StringUtils.join(reasonsForDenial, "\n"));
            } else {
                // Redirect from root
                if (request.routeMatches("GET /")) {
                    // Appends with or without a slash so exactly one separates the segments, e.g.
                    // "/setup/" and "/setup" both become "/setup/system".
                    if (request.getContextRelativeUri().endsWith("/")) {
                        request.redirectTo(request.getContextRelativeUri() + "system");
                    } else {
                        request.redirectTo(request.getContextRelativeUri() + "/system");
                        
                    }
                }

                // Render the session view where properties about the task servers
                // http or https session can be set.
                else if (request.routeMatches("GET /session")) {
                    // Access the application properties for the task engine configuration.
                    Configuration configuration = ConfigurationManager.getConfiguration();
                    // The same "Session Timeout" key is written by the POST /session branch.
                    String sessionTimeout = configuration.getApplicationProperties().get("Session Timeout");
                    if (sessionTimeout == null) {
                        // This default only fills the view when the property is absent; nothing is
                        // saved here.
                        sessionTimeout = "30";
                    }
                    // Provide the session properties to the view.
                    request.setAttribute("sessionTimeout", sessionTimeout);
                    request.renderJsp("/WEB-INF/app/consoles/setup/session.jsp");
                }
                // Change the session settings based on the POST information
                // provided to the servlet.
                else if (request.routeMatches("POST /session")) {
                    String sessionTimeout = request.getParameter("sessionTimeout");
                    String name = "Session Timeout";
                    // Only a missing (null) value is rejected here; an empty or non-numeric string
                    // goes to updateApplicationProperties, and any failure there surfaces through
                    // the catch below.
                    if (sessionTimeout == null) {
                        request.setSessionAttribute("messageType", "error");
                        request.setSessionAttribute("message", name + " cannot be null.");
                    } else {
                        try {
                            // The update call takes a map of name to value, so the single property
                            // is wrapped in a one-entry map.
                            LinkedHashMap<String,String> propertyValues = new LinkedHashMap<String,String>();
                            propertyValues.put(name, sessionTimeout);
                            ConfigurationManager.updateApplicationProperties(identity, propertyValues);
                            request.setSessionAttribute("messageType", "success");
                            request.setSessionAttribute("message", "Updated session timeout.");
                        } catch (Exception e) {
                            // Any exception from the update becomes the error message shown after
                            // the redirect instead of failing the request.
                            request.setSessionAttribute("messageType", "error");
                            request.setSessionAttribute("message", e.getMessage());
                        }
                    }
                    // Redirect back to the GET route
                    request.redirectTo(request.getContextRelativeUri());
                }

                // Render the system properties page
                else if (request.routeMatches("GET /system")) {
                    Configuration configuration = ConfigurationManager.getConfiguration();
                    // Engine properties are copied into a new LinkedHashMap, so whatever
                    // loadProperties does to its map acts on the copy, not on the map held by the
                    // configuration.
                    ConfigurablePropertyMap engineProperties = ConfigurablePropertyManager.loadProperties(
                        EngineProperties.CONFIGURABLE_PROPERTIES, new LinkedHashMap<String,String>(configuration.getEngineProperties()),
                        configuration.getEncrypter());
                        
                    request.setAttribute("engineProperties", engineProperties.toJsonObject());
                    request.setAttribute("serverProperties", Collections.EMPTY_MAP);
                    request.renderJsp("/WEB-INF/app/consoles/setup/system.jsp");
                }
                // Update the system properties page.
                else if (request.routeMatches("POST /system")) {
                    // A ConfigurationValidationException from the save escapes process, so the
                    // session attributes and redirect below are then skipped.
                    Map<String,Object> variables = saveSystemProperties(identity, request.getParameters());
                    // If the current user is the configurator then give the
                    // (possibly changed) configurator identity to the session.
                    if (currentConfiguratorIdentity.equals(identity)) {
                        request.setSessionAttribute("Identity", ConfigurationManager.getConfiguration().getConfiguratorIdentity());
                    }
                    // The success message and type from saveSystemProperties are placed in the
                    // session so they survive the redirect.
                    request.setSessionAttributes(variables);
                    request.redirectTo(request.getContextRelativeUri());
                }

                // Render the Authentication Properties
                else if (request.routeMatches("GET /authentication")) {
                    // A blank or missing action renders the full page; any non-blank action
                    // instead returns the JSON produced by retrieveProperties.
                    if (StringUtils.isBlank(request.getParameter("action"))) {
                        Configuration configuration = ConfigurationManager.getConfiguration();
                        // Builds the full server property map from the ServerProperties class and
                        // fills it with the configured server values.
                        ConfigurablePropertyMap serverPropertyMap = ConfigurablePropertyManager
                                .buildConfigurablePropertyMap(ServerProperties.class, configuration.getEncrypter())
                                .setValues(configuration.getServerProperties());
                        ConfigurablePropertyMap serverAuthenticatorProperties =
                            new ConfigurablePropertyMap(configuration.getEncrypter());
                        // Only the "Authenticator" entry is copied into its own map, so the view
                        // gets that one property apart from the other server properties.
                        serverAuthenticatorProperties.add(serverPropertyMap.get("Authenticator"));
                        ConfigurablePropertyMap serverIdentityStoreProperties =
                            new ConfigurablePropertyMap(configuration.getEncrypter());
                        serverIdentityStoreProperties.add(serverPropertyMap.get("Identity Store"));
                        
                        request.setAttribute("serverAuthenticatorProperties",
                            serverAuthenticatorProperties.toJsonObject());
                        request.setAttribute("serverIdentityStoreProperties",
                            serverIdentityStoreProperties.toJsonObject());
                        // These are the property maps of the currently configured authenticator
                        // and identity store, as held by the configuration.
                        request.setAttribute("authenticatorProperties",
                            configuration.getAuthenticatorConfigurableProperties().toJsonObject());
                        request.setAttribute("identityStoreProperties",
                            configuration.getIdentityStoreConfigurableProperties().toJsonObject());
                        request.renderJsp("/WEB-INF/app/consoles/setup/authentication.jsp");
                    } else {
                        request.renderJson(retrieveProperties(request.getParameters()));
                    }
                }
                // Update the authentication properties
                else if (request.routeMatches("POST /authentication")) {
                    // Unlike POST /system, there is no configurator identity refresh here, and any
                    // exception from the save escapes before the redirect.
                    Map<String,Object> variables = saveAuthenticationProperties(identity, request.getParameters());
                    request.setSessionAttributes(variables);
                    request.redirectTo(request.getContextRelativeUri());
                }
                else if (request.routeMatches("GET /installer")) {
                    // The adapter details are nested under a single "Adapter Information" heading
                    // for the view; the configuration comes from the request rather than
                    // ConfigurationManager.
                    Map<String,Map> adapterInfo = new LinkedHashMap<String,Map>();
                    Configuration configuration = request.getConfiguration();
                    adapterInfo.put("Adapter Information", configuration.getAdapterInfo());
                    
                    request.setAttribute("adapterInfo", adapterInfo);
                    request.renderJsp("/WEB-INF/app/consoles/setup/installer.jsp");
                }
                
            }
        }
    }
    
    // Method used to fetch properties which can be called dynamically by the
    // authentication configuration page.
    public List<Map<String,Object>> retrieveProperties(Map<String,String[]> requestParameters) {
        // Expects a "name" parameter naming the server property (such as "Authenticator") and a
        // "class" parameter naming the class being chosen for it.
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        Configuration configuration = ConfigurationManager.getConfiguration();
        
        String name = parameters.getString("name");
        String configurableClassName = parameters.getString("class");
        
        // The server property under that name holds the class currently configured for the module.
        String currentClassName = configuration.getServerProperty(name);
        
        ConfigurablePropertyMap configurableProperties;
        
        // When the requested class is the one already configured, the live property map from the
        // configuration is returned; e.g. name "Authenticator" with the configured class yields
        // getAuthenticatorConfigurableProperties. StringUtils.equals treats two nulls as equal.
        if (StringUtils.equals(currentClassName, configurableClassName)) {
            if ("Authenticator".equals(name)) {
                configurableProperties = configuration.getAuthenticatorConfigurableProperties();
            } else if ("Identity Store".equals(name)) {
                configurableProperties = configuration.getIdentityStoreConfigurableProperties();
            } else {
                // Reached only when the class matches the configured one but the name is neither
                // module; an unknown name with a different class never hits this check.
                throw new RuntimeException("Unknown configurable module: "+name);
            }
        } else {
            if ("None".equals(configurableClassName)) {
                // Choosing "None" yields an empty property map, so the page shows no module
                // properties.
                configurableProperties = new ConfigurablePropertyMap(configuration.getEncrypter());
            } else {
                // First access the class through the configurable class name that
                // is provided.  if not possible, then throw an error..
                Class configurableClass;
                try {
                    configurableClass = Class.forName(configurableClassName);
                } catch (Exception e) {
                    // The lookup failure is wrapped with the class name and kept as the cause.
                    throw new RuntimeException("The specified class does not exist: "+configurableClassName,e);
                }

                // Now build the configurable parameters based on the configurable
                // class provided.
                configurableProperties = ConfigurablePropertyManager
                    .buildConfigurablePropertyMap(configurableClass, configuration.getEncrypter());
            }
        }
        return configurableProperties.toJsonObject();
    }
    
    // Method used to save the authentication properties of the task engine
    // instance.
    public Map<String,Object> saveAuthenticationProperties(Identity identity, Map<String,String[]> requestParameters) throws Exception {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        // Form fields are grouped by the "Server", "Authenticator" and "Identity Store" keys into
        // three separate maps for the update call.
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        Map<String,String> serverProperties = parameters.getMap("Server");
        Map<String,String> authenticatorProperties = parameters.getMap("Authenticator");
        Map<String,String> identityStoreProperties = parameters.getMap("Identity Store");
        
        // Any exception from the update propagates, so the success message below is returned only
        // when the update completes.
        ConfigurationManager.updateAuthenticationProperties(identity, serverProperties, authenticatorProperties, identityStoreProperties);
        
        results.put("message", "Authentication properties saved.");
        results.put("messageType", "success");
        return results;
    }
    
    // Method used to save the system properties of the task engine instance.
    public Map<String,Object> saveSystemProperties(Identity identity, Map<String,String[]> requestParameters) throws Exception {
        Map<String,Object> results = new LinkedHashMap<String,Object>();
        ParameterMap parameters = ParameterObjectBuilder.build(requestParameters);
        // "Server" fields feed updateServerProperties and "Engine" fields feed
        // updateEngineProperties.
        Map<String,String> engineProperties = parameters.getMap("Engine");
        Map<String,String> systemProperties = parameters.getMap("Server");
        
        List<String> constraintViolations = new ArrayList<String>();
        
        // Each update is tried on its own so validation failures from both groups are collected
        // and reported together rather than stopping at the first.
        try {
            // Only validation exceptions are caught; any other exception stops here and the engine
            // update never runs.
            ConfigurationManager.updateServerProperties(identity, systemProperties);
        } catch (ConfigurationValidationException e) {
            constraintViolations.addAll(e.getViolations());
        }
        
        try {
            ConfigurationManager.updateEngineProperties(identity, engineProperties);
        } catch (ConfigurationValidationException e) {
            constraintViolations.addAll(e.getViolations());
        }
        
        if (constraintViolations.size() > 0) {
            // All collected violations from both updates are rethrown as one exception, e.g. one
            // server violation and two engine violations give a list of three.
            throw new ConfigurationValidationException(constraintViolations);
        } else {
            results.put("message", "System properties saved.");
            results.put("messageType", "success");
        }
        return results;
    }
}
