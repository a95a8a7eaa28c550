package com.norlelio.core.v1.web;

/**
 * Thrown when a request carries credentials that do not identify anyone.
 * The API answers it with a 401.
 */
public class AuthenticationException extends Exception {

    /**
     * The message says why the credentials identify no one; no cause is kept.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
