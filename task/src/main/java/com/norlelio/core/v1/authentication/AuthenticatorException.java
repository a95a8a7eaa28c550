package com.norlelio.core.v1.authentication;

/**
 * Thrown when an authenticator cannot be set up or cannot decide about an
 * identity (for example when its back end is unreachable).
 */
public class AuthenticatorException extends Exception {

    public AuthenticatorException(String message) {
        super(message);
    }

    public AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
