package com.norlelio.task.config;

import com.norlelio.core.v1.config.ConfigurableProperty;

import java.util.List;

/**
 * Definitions of the server properties (server.properties in the data directory's config folder): the
 * configurator account and the classes of the authenticator and of the identity store.
 */
public final class ServerProperties {
    /**
     * These names are what the entries below are declared under. Of the four, only the password
     * passes true as the fourth argument.
     */
    public static final String CONFIGURATOR_LOGIN = "Configurator Login";
    public static final String CONFIGURATOR_PASSWORD = "Configurator Password";
    public static final String AUTHENTICATOR = "Authenticator";
    public static final String IDENTITY_STORE = "Identity Store";

    /**
     * The Authenticator and Identity Store defaults are fully qualified class names. The identity
     * store's description also allows None instead of a class.
     */
    public static final List<ConfigurableProperty> CONFIGURABLE_PROPERTIES = List.of(
        new ConfigurableProperty(CONFIGURATOR_LOGIN,
            "Login of the configurator account, which may always use the setup console.", true, false, "configurator"),
        new ConfigurableProperty(CONFIGURATOR_PASSWORD,
            "Password of the configurator account.", true, true, "configurator"),
        new ConfigurableProperty(AUTHENTICATOR,
            "Class that authenticates logins.", true, false, "com.norlelio.task.authentication.DefaultAuthenticator"),
        new ConfigurableProperty(IDENTITY_STORE,
            "Class that gives an identity its groups, or None.", true, false, "com.norlelio.task.authentication.DefaultIdentityStore"));

    private ServerProperties() {}
}
