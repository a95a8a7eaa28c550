package com.norlelio.task;

import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.consumers.AdhocConsumer;
import com.norlelio.task.consumers.KineticTaskConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * A SourceConsumer turns the requests of a source (the system that starts runs of its trees and
 * completes or updates their deferred tasks) into what the engine stores: the source data and source
 * id of a new run, and the token, message and results XML of a deferred task.
 *
 * Consumers are registered by source type name (the SourceRoot type): getTypeNames lists them and
 * create(typeName) returns a new consumer of that type. Consumers hold no state.
 */
public abstract class SourceConsumer {

    // The registered consumer types, by source type name.
    private static final Map<String,Supplier<SourceConsumer>> CONSUMERS = new LinkedHashMap<>();
    static {
        // The map keeps registration order, so getTypeNames lists the adhoc type first.
        // Registering a name twice would replace the earlier supplier in its original position.
        CONSUMERS.put(AdhocConsumer.TYPE, AdhocConsumer::new);
        CONSUMERS.put(KineticTaskConsumer.TYPE, KineticTaskConsumer::new);
    }

    /**
     * The names of the registered source types, in registration order.
     */
    public static List<String> getTypeNames() {
        // A copy, so a caller that changes the list does not change the registry.
        return new ArrayList<>(CONSUMERS.keySet());
    }

    /**
     * A new consumer of the given source type, or null when no consumer is registered for it.
     */
    public static SourceConsumer create(String typeName) {
        Supplier<SourceConsumer> supplier = CONSUMERS.get(typeName);
        // An unknown type name gives null, so callers must check the result. A known one gives a
        // new instance on every call.
        return supplier == null ? null : supplier.get();
    }

    /**
     * Reads the request that starts a run.
     *
     * @param body the request body
     * @return the keys "source_data" (stored as the run's source data) and "source_id"
     * @throws BadRequestException when the request is not acceptable for this source
     */
    public abstract Map<String,String> runTreeHandler(String body, HttpServletRequest request)
        throws BadRequestException;

    /**
     * Reads the request that completes a deferred task.
     *
     * @param jsonBody the JSON request body; its "token" is the deferral token of the task
     * @return the keys "token", "message" and "results" (results XML)
     * @throws BadRequestException when the body is not acceptable
     */
    public abstract Map<String,String> completeDeferredTaskHandler(String jsonBody, HttpServletRequest request)
        throws BadRequestException;

    /**
     * Reads the request that updates a deferred task.
     *
     * @param jsonBody the JSON request body; its "token" is the deferral token of the task
     * @return the keys "token" and "message"
     * @throws BadRequestException when the body is not acceptable
     */
    public abstract Map<String,String> updateDeferredTaskHandler(String jsonBody, HttpServletRequest request)
        throws BadRequestException;

    /**
     * The definitions of the properties a source of this type is configured with (none by default).
     * A new list on every call.
     */
    public List<ConfigurableProperty> getConfigurableProperties() {
        // Subclasses override this to declare their properties. Returning a new list lets callers
        // change it without affecting later calls.
        return new ArrayList<>();
    }

    /**
     * Checks the property values of a source of this type: every required configurable property must
     * have a value that is not blank.
     *
     * @param properties the plaintext values by property name (null is taken as no values)
     * @throws ConfigurationValidationException naming each missing property
     */
    public void validate(Map<String,String> properties) throws ConfigurationValidationException {
        List<String> violations = new ArrayList<>();
        for (ConfigurableProperty property : getConfigurableProperties()) {
            // A null map counts as having no values, so every required property is reported as
            // missing.
            String value = properties == null ? null : properties.get(property.getName());
            // Null, empty and whitespace-only values all count as missing. Optional properties are
            // never checked.
            if (property.isRequired() && StringUtils.isBlank(value)) {
                violations.add(property.getName() + " is required.");
            }
        }
        // All missing properties are collected before throwing. For example, missing "url" and
        // "key" give the message "url is required., key is required.".
        if (!violations.isEmpty()) {
            throw new ConfigurationValidationException(String.join(", ", violations));
        }
    }

    /**
     * The properties of a source are not valid for its consumer.
     */
    public static class ConfigurationValidationException extends Exception {
        public ConfigurationValidationException(String message) {
            super(message);
        }
    }
}
