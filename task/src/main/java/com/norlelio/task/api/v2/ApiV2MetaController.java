/*
 * Answers two read-only metadata lookups: the error-type-to-actions mapping held by Trigger, and
 * the configurable source adapters reported by the engine. process dispatches by method and path
 * and turns anything else into NotFoundException; no access check runs before routing. Each
 * handler logs the caller, fills the response map and renders it as JSON with status 200.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for API calls dealing with Task Meta information and configuration.
 */
public class ApiV2MetaController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2MetaController.class);
    public static final String RESOURCE_ROUTE = "/meta";

    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Route the request
        if (request.routeMatches("GET /meta/availableErrorActions")) {
            availableErrorActions(request);
        } else if (request.routeMatches("GET /meta/sourceAdapters")) {
            listSourceAdapters(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    private void availableErrorActions(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} Meta Controller listing available error actions" + getOriginatorInfo(request));
        // The Trigger constant is placed in the reply as is, leaving its conversion to renderJson.
        response.put("availableErrorActions", Trigger.ERROR_TYPE_TO_ACTIONS);
        request.renderJson(200, response);
    }

    private void listSourceAdapters(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} Meta Controller listing source adapters" + getOriginatorInfo(request));        
        List<Object> sourceAdapters = new ArrayList<>();
        // Iterate the adapters configurable properties, and put them in a SourceAdapter object,
        // which will then get serialized into a json structure.
        request.getEngine().getConfigurableSourceRootNames().forEach((adapterName) -> {
            sourceAdapters.add(new SourceAdapter(adapterName, request.getEngine().getSourceConsumerConfigurableProperties(adapterName)).toJsonObject());
        });
        response.put("sourceAdapters", sourceAdapters);
        request.renderJson(200, response);
    }

    // This class implements a json subtree
    protected class SourceAdapter {
        private final String name;
        private final List<ConfigurableProperty> properties;

        public SourceAdapter(String name, List<ConfigurableProperty> properties) {
            this.name = name;
            if (properties == null)
                this.properties = Collections.EMPTY_LIST;
            else
                this.properties = properties;
        }
        
        public String getName() {
            return name;
        }
        
        public List<ConfigurableProperty> getProperties() {
            return properties;
        }
        
        public Map<String,Object> toJsonObject() {
            // Yields {"name": ..., "properties": [...]} with each property converted by its own
            // toJsonObject; with no properties the list is empty rather than absent.
            List<Map<String,Object>> propertiesList = properties.stream().map(property -> property.toJsonObject())
                .collect(Collectors.toCollection(ArrayList::new));
            Map<String,Object> jsonObject = new LinkedHashMap<>();
            // add name property
            jsonObject.put("name", this.name);
            jsonObject.put("properties", propertiesList);
            return jsonObject;
        }
        
        public String toJson() {
            // String form of the same structure, built from toJsonObject.
            return JsonUtils.toJsonString(toJsonObject());
        }
    }
}
