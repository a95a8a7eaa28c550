package com.norlelio.core.v1.web;

/**
 * Thrown when the identity of a request is denied access by the policy rules.
 * The API answers it with a 403.
 */
public class ForbiddenException extends Exception {

    /**
     * The message describes the denied access; no cause is kept.
     */
    public ForbiddenException(String message) {
        super(message);
    }
}
