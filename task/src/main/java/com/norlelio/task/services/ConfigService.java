package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyManager;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.ConfigurationValidationException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.config.ServerProperties;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskApplicationListener;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and updates the configuration of the data directory.
 *
 * The values are plain maps of property name to value, the same shape as the
 * request bodies that update them.  Sensitive values (passwords) are never
 * returned; an update leaves the properties it does not name unchanged.
 */
public class ConfigService {
    /**
     * Kept so every call reads the request's current configuration.
     */
    private final TaskActionRequest request;
    
    public ConfigService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        // Only an authenticated identity may use the service
        request.getTaskAdapter();
    }
    
    /**
     * @return "authenticator" (the class name) and "properties" (its
     *     non-sensitive property values by name).
     */
    public Map<String,Object> getAuthentication() {
        Configuration configuration = request.getConfiguration();
        Map<String,Object> result = new LinkedHashMap<>();
        // The stored class name, as held in the server properties.
        result.put("authenticator", configuration.getServerProperty(ServerProperties.AUTHENTICATOR));
        result.put("properties", nonSensitiveValues(configuration.getAuthenticatorConfigurableProperties()));
        return result;
    }
    
    /**
     * Sets the authenticator class (when given) and the values of its properties.
     * @throws BadRequestException if the class or the values are not valid.
     */
    public void updateAuthentication(Identity identity, String authenticatorClass, Map<String,String> properties)
            throws BadRequestException {
        Map<String,String> server = new LinkedHashMap<>();
        // With no class given, the current class is kept and only its property values are sent.
        if (authenticatorClass != null) {
            server.put(ServerProperties.AUTHENTICATOR, authenticatorClass);
        }
        try {
            // updateIdentityStore uses the same call, passing its properties in the last argument
            // instead of this one.
            ConfigurationManager.updateAuthenticationProperties(identity, server, stringValues(properties), null);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
    
    /**
     * @return the database connection properties, without the password.
     */
    public Map<String,Object> getDatabase() {
        // A new map, so changes to the result do not reach the configuration's own map.
        return new LinkedHashMap<>(request.getConfiguration().getAdapterInfo());
    }
    
    /**
     * Saves the database properties named in the body ("Url", "Driver",
     * "Username", "Password"), reopens the database with them, creates the required rows in it and restarts
     * the engine on it.
     * @throws BadRequestException if the values are not valid.
     */
    public void updateDatabase(Map<String,Object> properties) throws BadRequestException {
        // Order matters: the properties are saved first. Rows are created and the engine restarted
        // only after the save succeeds, and the rows exist before the engine starts.
        try {
            ConfigurationManager.updateDatabaseProperties(request.getIdentity(), stringValues(properties));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        TaskApplicationListener.createRequiredRows();
        TaskApplicationListener.startEngine(request.getServletRequest().getServletContext());
    }
    
    /**
     * @return the engine property values by name ("Sleep Delay", "Max Threads").
     */
    public Map<String,Object> getEngine() {
        return new LinkedHashMap<>(request.getConfiguration().getEngineProperties());
    }
    
    /**
     * Saves the engine property values named in the map and restarts the engine with them.
     * @throws BadRequestException if the values are not valid.
     */
    public void updateEngine(Identity identity, Map<String,String> properties) throws BadRequestException {
        try {
            ConfigurationManager.updateEngineProperties(identity, stringValues(properties));
        } catch (ConfigurationValidationException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        // Reached only when the save succeeded, so invalid values never restart the engine.
        TaskApplicationListener.startEngine(request.getServletRequest().getServletContext());
    }
    
    /**
     * @return "Identity Store" (the class name, or "None") and "properties"
     *     (its non-sensitive property values by name).
     */
    public Map<String,Object> getIdentityStore() {
        Configuration configuration = request.getConfiguration();
        Map<String,Object> result = new LinkedHashMap<>();
        result.put(ServerProperties.IDENTITY_STORE, configuration.getServerProperty(ServerProperties.IDENTITY_STORE));
        result.put("properties", nonSensitiveValues(configuration.getIdentityStoreConfigurableProperties()));
        return result;
    }
    
    /**
     * Sets the identity store class (when given) and the values of its properties.
     * @throws BadRequestException if the class or the values are not valid.
     */
    public void updateIdentityStore(Identity identity, String identityStoreClass, Map<String,String> properties)
            throws BadRequestException {
        Map<String,String> server = new LinkedHashMap<>();
        if (identityStoreClass != null) {
            server.put(ServerProperties.IDENTITY_STORE, identityStoreClass);
        }
        try {
            ConfigurationManager.updateAuthenticationProperties(identity, server, null, stringValues(properties));
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
    
    /**
     * @return the non-sensitive server property values by name.
     */
    public Map<String,String> getServer() {
        Configuration configuration = request.getConfiguration();
        return nonSensitiveValues(ConfigurablePropertyManager
            .buildConfigurablePropertyMap(ServerProperties.class, configuration.getEncrypter())
            .setValues(configuration.getServerProperties()));
    }
    
    /**
     * Saves the server property values named in the map.
     * @throws BadRequestException if the values are not valid.
     */
    public void updateServer(Identity identity, Map<String,String> properties) throws BadRequestException {
        try {
            ConfigurationManager.updateServerProperties(identity, stringValues(properties));
        } catch (ConfigurationValidationException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
    
    /**
     * @return the session timeout in minutes (default "30").
     */
    public String getSessionTimeout() {
        // Null or "" gives "30". A whitespace-only value is returned as stored.
        return StringUtils.defaultIfEmpty(
            request.getConfiguration().getApplicationProperties().get(ConfigurationManager.SESSION_TIMEOUT), "30");
    }
    
    /**
     * Saves the session timeout (minutes; 0 never expires).
     * @throws BadRequestException if the value is not a non-negative integer.
     */
    public void updateSessionTimeout(Identity identity, String timeout) throws BadRequestException {
        Map<String,String> values = new LinkedHashMap<>();
        values.put(ConfigurationManager.SESSION_TIMEOUT, timeout);
        try {
            ConfigurationManager.updateApplicationProperties(identity, values);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }
    
    // The values of the properties that are not sensitive, by name.
    private static Map<String,String> nonSensitiveValues(ConfigurablePropertyMap properties) {
        Map<String,String> values = new LinkedHashMap<>();
        properties.getValues().forEach((name, value) -> {
            ConfigurableProperty property = properties.get(name);
            // A value with no property definition is returned as well, because it cannot be marked
            // sensitive.
            if (property == null || !property.isSensitive()) {
                values.put(name, value);
            }
        });
        return values;
    }
    
    // The JSON body values as strings (numbers and booleans arrive as such); null stays null.
    private static Map<String,String> stringValues(Map<String,?> properties) {
        // A null map stays null, which is distinct from an empty map.
        if (properties == null) {
            return null;
        }
        Map<String,String> values = new LinkedHashMap<>();
        // Key order is kept. A JSON number 30 becomes "30" and true becomes "true"; a null value
        // stays null.
        properties.forEach((name, value) -> values.put(name, value == null ? null : String.valueOf(value)));
        return values;
    }
}
