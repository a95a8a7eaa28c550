package com.norlelio.task.config;

import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.task.adapters.TaskAdapter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The in-memory view of the configuration files of the data directory, with every value in plaintext.
 * ConfigurationManager builds a new one whenever a file changes; an instance never changes.
 */
public class Configuration {
    /** The adapters of the current thread: the system one and the one of the request's identity. */
    private static final ThreadLocal<TaskAdapter> SYSTEM_ADAPTER = new ThreadLocal<>();
    /**
     * Both are static, so a thread's adapters outlive a reload of the configuration; the getters
     * below replace them when the session factory has changed.
     */
    private static final ThreadLocal<TaskAdapter> IDENTITY_ADAPTER = new ThreadLocal<>();

    private final StringEncrypter encrypter;
    private final String dataDirectory;
    private final Map<String,String> applicationProperties;
    private final Map<String,String> engineProperties;
    private final Map<String,String> serverProperties;
    private final Map<String,String> databaseProperties;
    private final Map<String,String> authenticatorProperties;
    private final Map<String,String> identityStoreProperties;
    /**
     * Each is created on first use and kept for the life of this instance. A reload builds a new
     * Configuration, and so a new authenticator and identity store.
     */
    private Authenticator authenticator;
    private IdentityStore identityStore;

    Configuration(StringEncrypter encrypter, String dataDirectory, Map<String,String> applicationProperties,
            Map<String,String> engineProperties, Map<String,String> serverProperties,
            Map<String,String> databaseProperties, Map<String,String> authenticatorProperties,
            Map<String,String> identityStoreProperties) {
        this.encrypter = encrypter;
        this.dataDirectory = dataDirectory;
        // Copies are taken here, so later changes to the caller's maps never reach this instance;
        // the getters hand out unmodifiable views.
        this.applicationProperties = readOnly(applicationProperties);
        this.engineProperties = readOnly(engineProperties);
        this.serverProperties = readOnly(serverProperties);
        this.databaseProperties = readOnly(databaseProperties);
        this.authenticatorProperties = readOnly(authenticatorProperties);
        this.identityStoreProperties = readOnly(identityStoreProperties);
    }

    public StringEncrypter getEncrypter() {
        return encrypter;
    }

    /** Absolute path of the data directory. */
    public String getDataDirectory() {
        return dataDirectory;
    }

    public Map<String,String> getApplicationProperties() {
        return applicationProperties;
    }

    public Map<String,String> getEngineProperties() {
        return engineProperties;
    }

    public Map<String,String> getServerProperties() {
        return serverProperties;
    }

    public String getServerProperty(String name) {
        return serverProperties.get(name);
    }

    public Map<String,String> getDatabaseProperties() {
        return databaseProperties;
    }

    public Map<String,String> getAuthenticatorProperties() {
        return authenticatorProperties;
    }

    public Map<String,String> getIdentityStoreProperties() {
        return identityStoreProperties;
    }

    /** Definitions and current values of the configured authenticator class's properties (a new map each call). */
    public ConfigurablePropertyMap getAuthenticatorConfigurableProperties() {
        return ConfigurationManager.buildModuleProperties(getServerProperty(ServerProperties.AUTHENTICATOR), encrypter)
            .setValues(authenticatorProperties);
    }

    /** Definitions and current values of the configured identity store class's properties (empty for None). */
    public ConfigurablePropertyMap getIdentityStoreConfigurableProperties() {
        return ConfigurationManager.buildModuleProperties(getServerProperty(ServerProperties.IDENTITY_STORE), encrypter)
            .setValues(identityStoreProperties);
    }

    /** The built-in configurator account, named by the "Configurator Login" server property. */
    public Identity getConfiguratorIdentity() {
        return new Identity(getServerProperty(ServerProperties.CONFIGURATOR_LOGIN));
    }

    /** Description of the database connection, without the password. */
    public Map<String,String> getAdapterInfo() {
        Map<String,String> info = new LinkedHashMap<>();
        // Fixed keys in a fixed order; a missing key gives a null value, and Password is never
        // included.
        for (String name : new String[] {"Url", "Driver", "Username"}) {
            info.put(name, databaseProperties.get(name));
        }
        return info;
    }

    /** The system adapter of the current thread (its session opens on first use). */
    public TaskAdapter getSystemTaskAdapter() {
        TaskAdapter adapter = SYSTEM_ADAPTER.get();
        // Compared by reference: reopening the database makes a new factory, so the thread's old
        // adapter is replaced. Throws IllegalStateException while no database is open.
        if (adapter == null || adapter.getSessionFactory() != ConfigurationManager.getSessionFactory()) {
            adapter = new TaskAdapter(ConfigurationManager.getSessionFactory(), "System");
            SYSTEM_ADAPTER.set(adapter);
        }
        return adapter;
    }

    /** The adapter of the identity for the current thread; the same instance until another identity asks. */
    public TaskAdapter getTaskAdapter(Identity identity) {
        TaskAdapter adapter = IDENTITY_ADAPTER.get();
        if (adapter == null || !StringUtils.equals(adapter.getIdentityId(), identity.getId())
                || adapter.getSessionFactory() != ConfigurationManager.getSessionFactory()) {
            // A thread holds one identity adapter at a time; the previous one's session is cleared
            // before it is dropped.
            if (adapter != null) adapter.clearSession();
            adapter = new TaskAdapter(ConfigurationManager.getSessionFactory(), identity.getId());
            IDENTITY_ADAPTER.set(adapter);
        }
        return adapter;
    }

    /** The authenticator named by the "Authenticator" server property, initialized with its properties. */
    public synchronized Authenticator getAuthenticator() {
        if (authenticator == null) {
            // On failure the field goes back to null, so the next call tries again instead of
            // returning a module that failed to initialize.
            authenticator = (Authenticator) newModule(ServerProperties.AUTHENTICATOR);
            try {
                authenticator.initialize(authenticatorProperties);
            } catch (Exception e) {
                authenticator = null;
                throw new IllegalStateException("Unable to initialize the authenticator.", e);
            }
        }
        return authenticator;
    }

    /** The identity store named by the "Identity Store" server property, or null for None. */
    public synchronized IdentityStore getIdentityStore() {
        // For "None" the field stays null and every call returns null without loading a class.
        if (identityStore == null && !"None".equals(getServerProperty(ServerProperties.IDENTITY_STORE))) {
            identityStore = (IdentityStore) newModule(ServerProperties.IDENTITY_STORE);
            try {
                identityStore.initialize(identityStoreProperties);
            } catch (Exception e) {
                identityStore = null;
                throw new IllegalStateException("Unable to initialize the identity store.", e);
            }
        }
        return identityStore;
    }

    /** True when the embedded H2 trial database is in use. */
    public boolean isTrialDb() {
        // A missing Url gives false.
        return StringUtils.startsWith(databaseProperties.get("Url"), "jdbc:h2:");
    }

    private Object newModule(String serverProperty) {
        try {
            // The class needs a no-argument constructor; a missing class or constructor becomes an
            // IllegalStateException naming the property and the class.
            return Class.forName(getServerProperty(serverProperty)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create the " + serverProperty + " " + getServerProperty(serverProperty), e);
        }
    }

    private static Map<String,String> readOnly(Map<String,String> values) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
