package com.norlelio.task.adapters;

/**
 * StaleRecordException is raised when a record was changed by someone else since it was read.
 */
public class StaleRecordException extends AdapterException {

    private static final long serialVersionUID = 1L;

    public StaleRecordException(String message) {
        super(message);
    }

    /**
     * Keeps the Hibernate or JPA exception that revealed the conflict.
     */
    public StaleRecordException(String message, Throwable cause) {
        super(message, cause);
    }
}
