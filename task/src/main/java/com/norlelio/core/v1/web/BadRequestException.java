package com.norlelio.core.v1.web;

/**
 * Thrown when a request cannot be served as sent (invalid parameters, body or
 * state). The API answers it with a 400 and, when present, the error key.
 */
public class BadRequestException extends Exception {
    /**
     * Null unless given to the three-argument constructor; the two shorter constructors always
     * leave it null.
     */
    private final String errorKey;

    public BadRequestException(String message) {
        // No cause and no error key.
        this(message, null, null);
    }

    public BadRequestException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public BadRequestException(String message, Throwable cause, String errorKey) {
        super(message, cause);
        this.errorKey = errorKey;
    }

    /**
     * Returns the machine readable key of the error (for example
     * "uniqueness_violation"), or null when none was given.
     * @return the error key, or null.
     */
    public String getErrorKey() {
        return errorKey;
    }
}
