/*
 * Serves the setup console's configuration API. process takes the config, policy rule and
 * serialization services off the request and checks the caller against the setup console's access
 * rules. It then dispatches on method and path to one handler. Each handler reads or writes one
 * group of settings through the config service (or, for the system policy rule, the task adapter),
 * logs the action with the originator, fills the response map and renders it as JSON with status
 * 200. Read handlers copy the service's values into the response, while write handlers parse the
 * JSON body, pass it on and reply with a success message.
 */
package com.norlelio.task.api.v2;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.services.ConfigService;
import com.norlelio.task.services.EncryptionKeyRotationService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2ConfigController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2ConfigController.class);
    public static final String RESOURCE_ROUTE = "/config";

    private ConfigService configService;
    private PolicyRuleService policyRuleService;
    private ApiV2SerializationService serializationService;
    
    /**
     * Filled by whichever handler runs and then rendered as the reply; a LinkedHashMap keeps keys
     * in the order the handler put them.
     */
    private final Map<String,Object> response = new LinkedHashMap<>();    

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // The handlers read the services from these fields, not from the request, so they are
        // assigned before any route runs.
        serializationService = request.getApiV2SerializationService();
        configService = request.getConfigService();
        policyRuleService = request.getPolicyRuleService();
        
        // Determine if the user has access to the setup console
        List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
        // An empty list means access is granted; otherwise every reason is joined with newlines
        // into the forbidden error, so two reasons give a two-line message. Access is checked
        // before routing, so a denied caller gets this error even on an unknown path.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Routes are tested top to bottom and the first match wins; each string pairs an HTTP
        // method with a path, so GET and PUT on the same path reach different handlers.
        if (request.routeMatches("GET /config/auth")) {
            getAuthProperties(request);
        } else if (request.routeMatches("PUT /config/auth")) {
            updateAuthProperties(request);
        } else if (request.routeMatches("GET /config/db")) {
            getDbProperties(request);
        } else if (request.routeMatches("PUT /config/db")) {
            updateDbProperties(request);
        } else if (request.routeMatches("GET /config/engine")) {
            getEngineProperties(request);
        } else if (request.routeMatches("PUT /config/engine")) {
            updateEngineProperties(request);
        } else if (request.routeMatches("GET /config/identityStore")) {
            getIdStoreProperties(request);
        } else if (request.routeMatches("PUT /config/identityStore")) {
            updateIdStoreProperties(request);
        } else if (request.routeMatches("GET /config/license")) {
            getLicense(request);
        } else if (request.routeMatches("DELETE /config/license")) {
            removeLicense(request);
        } else if (request.routeMatches("POST /config/license")) {
            updateLicense(request);
        } else if (request.routeMatches("GET /config/server")) {
            getServerProperties(request);
        } else if (request.routeMatches("PUT /config/server")) {
            updateServerProperties(request);
        } else if (request.routeMatches("GET /config/session")) {
            getSessionProperties(request);
        } else if (request.routeMatches("PUT /config/session")) {
            updateSessionProperties(request);
        } else if (request.routeMatches("GET /config/systemPolicyRule")) {
            getSystemPolicyRule(request);
        } else if (request.routeMatches("PUT /config/systemPolicyRule")) {
            updateSystemPolicyRule(request);
        } else if (request.routeMatches("POST /config/rotateEncryptionKeys")) {
            rotateEncryptionKeys(request);
        } else {
            
            // Reached for any method and path pair not listed above, such as PATCH /config/db; the
            // message repeats the raw method and request URI.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }
    
    private void getAuthProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // The settings are copied wholesale into the response, so the JSON keys are whatever the
        // config service returns.
        Map<String, Object> properties = configService.getAuthentication();
        LOGGER.info("{API v2} Retrieved authentication properties" + getOriginatorInfo(request));
        response.putAll(properties);
        request.renderJson(200, response);
    }

    private void updateAuthProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, 
            ParseException, BadRequestException {
        
        // The body should hold an "authenticator" string and a "properties" object; other JSON
        // types make these casts throw ClassCastException, and a missing key gives null, which is
        // passed on as is.
        Map<String,Object> content = request.getBodyJsonContent();
        String authenticatorClass = (String)content.get("authenticator");
        Map<String,String> properties = (Map<String,String>)content.get("properties");
        
        configService.updateAuthentication(request.getIdentity(), authenticatorClass, properties);
        LOGGER.info("{API v2} Updated authentication properties" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated authentication properties.");
        request.renderJson(200, response);
    }

    private void getDbProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        Map<String, Object> properties = configService.getDatabase();
        LOGGER.info("{API v2} Retrieved database properties" + getOriginatorInfo(request));
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateDbProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, 
            ParseException, BadRequestException {
        
        Map<String,Object> content = request.getBodyJsonContent();
        
        // Unlike the other writes, the whole body is handed over unchanged and no identity is
        // passed.
        configService.updateDatabase(content);
        LOGGER.info("{API v2} Updated database properties" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated database properties and reloaded the application.");
        request.renderJson(200, response);
    }

    private void getEngineProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        Map<String, Object> properties = configService.getEngine();
        LOGGER.info("{API v2} Retrieved task engine properties" + getOriginatorInfo(request));
        response.putAll(properties);
        request.renderJson(200, response);
    }

    private void updateEngineProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, 
            BadRequestException, ParseException {
        
        // Each JSON value is turned into its toString text before the update, so {"a": 5, "b":
        // true} becomes "5" and "true"; the mapping gives null for a null value rather than the
        // text "null".
        Map<String,String> content = (Map) request.getBodyJsonContent().entrySet().stream()
            .collect(CollectionUtils.toLinkedHashMap(Map.Entry::getKey, v->v.getValue()==null ? null : v.getValue().toString()));
            
        configService.updateEngine(request.getIdentity(), content);
        LOGGER.info("{API v2} Updated task engine properties" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated engine properties and reloaded the application.");
        request.renderJson(200, response);
    }

    private void getIdStoreProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        Map<String, Object> properties = configService.getIdentityStore();
        LOGGER.info("{API v2} Retrieved identity store properties" + getOriginatorInfo(request));
        response.putAll(properties);
        request.renderJson(200, response);
    }

    private void updateIdStoreProperties(TaskActionRequest request) throws AdapterException, 
            AuthenticatorException, BadRequestException, ParseException {

        Map<String,Object> content = request.getBodyJsonContent();
        // The store name is read from the key "Identity Store", with a space and capitals, unlike
        // the other keys read in this API.
        String identityStore = (String)content.get("Identity Store");
        Map<String,String> properties = (Map<String,String>)content.get("properties");
        
        configService.updateIdentityStore(request.getIdentity(), identityStore, properties);
        LOGGER.info("{API v2} Updated identity store properties" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated identity store properties.");
        request.renderJson(200, response);
    }
    
    private void getLicense(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Fixed reply: nothing is read, and the response always carries a null text, an empty
        // attribute list and null content.
        LOGGER.info("{API v2} DEPRECATED - Retrieved application license" + getOriginatorInfo(request));
        LinkedHashMap<String,Object> results = new LinkedHashMap<>();
        results.put("text", null);
        results.put("attributes", new ArrayList<>());
        results.put("licenseContent", null);
        response.putAll(results);
        request.renderJson(200, response);
    }

    private void removeLicense(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        // Logs and reports success without changing any state.
        LOGGER.info("{API v2} DEPRECATED - Removed application license" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Removed the application license.");
        request.renderJson(200, response);
    }
    
    private void updateLicense(TaskActionRequest request) throws AdapterException, AuthenticatorException, 
            BadRequestException, ParseException {
        // Logs and reports success without reading the body or changing any state.
        LOGGER.info("{API v2} DEPRECATED - Updated application license" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Updated application license.");
        request.renderJson(200, response);
    }

    private void getServerProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // The server settings come back as a map of strings, so each value in this response is a
        // string or null.
        Map<String, String> properties = configService.getServer();
        LOGGER.info("{API v2} Retrieved server properties" + getOriginatorInfo(request));
        response.putAll(properties);
        request.renderJson(200, response);
    }
    
    private void updateServerProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException, 
            BadRequestException, ParseException {

        // Same conversion as the engine update, written as a loop: non-null values become their
        // toString text, so a JSON number 8080 is sent as "8080", and null stays null.
        Map<String, Object> content = request.getBodyJsonContent();
        Map<String, String> serverPropertyValues = new LinkedHashMap<>();
        for (Map.Entry<String, Object> property : content.entrySet()) {
            serverPropertyValues.put(property.getKey(), property.getValue()==null ? null : property.getValue().toString());
        }
        
        configService.updateServer(request.getIdentity(), serverPropertyValues);
        LOGGER.info("{API v2} Updated server properties" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated server properties.");
        request.renderJson(200, response);
    }

    private void getSystemPolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // The system default rule is found by its type, not by name or id; the include query
        // parameter tells the serializer which extra parts to add.
        PolicyRule systemDefaultPolicyRule = request.getTaskAdapter().retrievePolicyRule(PolicyRule.TYPE.equalTo("System Default"));
        
        response.putAll(serializationService.toJsonObject(systemDefaultPolicyRule, request.getParameter("include")));
        LOGGER.info("{API v2} Retrieved system policy rule" + getOriginatorInfo(request));
        request.renderJson(200, response);
    }
    
    private void updateSystemPolicyRule(TaskActionRequest request) throws AdapterException, AuthenticatorException,
            BadRequestException, ParseException {
        
        Map<String,Object> content = request.getBodyJsonContent();
        String name = (String)content.get("name");
        // The name is checked against the allowed system default names before anything is read or
        // saved. An unknown name leaves the stored rule untouched and gives a 400 quoting it,
        // where a missing name shows as "null".
        if (!PolicyRule.SystemDefault.getValues().contains(name)) {
            throw new BadRequestException("Invalid value selected for system default policy rule \"" + name + "\".");
        }
        // The stored rule record is updated in place. Its rule text and message are both looked up
        // by the chosen name, so name, rule and message change together before the record is saved
        // through the adapter.
        PolicyRule policyRule = request.getTaskAdapter().retrievePolicyRule(PolicyRule.TYPE.equalTo("System Default"));
        policyRule.setName(name);
        policyRule.setRule(PolicyRule.SystemDefault.RULES.get(name));
        policyRule.setMessage(PolicyRule.SystemDefault.MESSAGES.get(name));
        request.getTaskAdapter().savePolicyRule(policyRule);
        
        LOGGER.info("{API v2} Updated system policy rule" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated the system policy rule.");
        request.renderJson(200, response);
    }
    
    private void getSessionProperties(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Only one key, "timeout", is returned, holding the value the config service reports.
        response.put("timeout", configService.getSessionTimeout());
        LOGGER.info("{API v2} Retrieved session properties" + getOriginatorInfo(request));
        request.renderJson(200, response);
    }

    private void updateSessionProperties(TaskActionRequest request) throws Exception {
        
        Map<String, Object> content = request.getBodyJsonContent();
        
        // The timeout is passed as text whatever its JSON type, so 30 and "30" both arrive as
        // "30"; a missing or null timeout is passed as null.
        configService.updateSessionTimeout(request.getIdentity(), content.get("timeout")==null ? null : content.get("timeout").toString());
        LOGGER.info("{API v2} Updated session properties" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Updated the session timeout.");
        request.renderJson(200, response);
    }
    
    private void rotateEncryptionKeys(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} Encryption key rotation received");
        // Simulation turns on whenever the parameter is present, whatever its value, so
        // ?simulate=false still passes true.
        boolean simulate = request.getParameters().containsKey("simulate");
        EncryptionKeyRotationService service = request.getEncryptionKeyRotationService();
        Map<String, Object> results = service.rotateEncryptionKeys(request.getEncrypter(), simulate);
        response.putAll(results);
        // The completion line is logged only after the response is rendered; neither log line in
        // this handler adds originator info.
        request.renderJson(200, response);
        LOGGER.info("{API v2} Encryption key rotation complete");
    }
}
