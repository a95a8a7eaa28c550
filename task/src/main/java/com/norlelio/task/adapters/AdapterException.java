package com.norlelio.task.adapters;

/**
 * AdapterException is raised when a TaskAdapter cannot complete a data store operation.
 */
public class AdapterException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdapterException(String message) {
        super(message);
    }

    public AdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A key identifying the kind of error for API clients, or null.
     */
    public String getErrorKey() {
        // Null unless a subclass overrides it. Subclasses that carry a client-facing error kind
        // override this and getErrorData.
        return null;
    }

    /**
     * JSON-serializable data describing the error for API clients, or null.
     */
    public Object getErrorData() {
        return null;
    }
}
