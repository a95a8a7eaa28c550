package com.norlelio.core.v1.authentication;

import java.util.Map;

/**
 * Authenticator is the base of the configurable classes that check a login
 * and password. The class to use is named by the "Authenticator" server
 * property; its own properties are given to initialize() once.
 */
public abstract class Authenticator {

    /**
     * The kinds of authentication: Basic checks a login and password,
     * Signature trusts signed requests (run routes skip the policy rules).
     */
    public enum Type { Basic, Signature }

    protected Map<String,String> properties;

    public abstract Type getType();

    /**
     * Checks the credentials.
     * @param login the login.
     * @param password the password.
     * @return the identity of the login, or null when the credentials are refused.
     * @throws AuthenticatorException when the check itself fails.
     */
    public abstract Identity authenticate(String login, String password) throws AuthenticatorException;

    /**
     * Configures the authenticator. By default the properties are only kept.
     * @param properties the authenticator properties (name to value).
     * @throws AuthenticatorException when the properties are not usable.
     */
    public void initialize(Map<String,String> properties) throws AuthenticatorException {
        this.properties = properties;
    }
}
