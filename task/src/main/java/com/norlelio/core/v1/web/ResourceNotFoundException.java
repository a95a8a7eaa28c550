package com.norlelio.core.v1.web;

/**
 * Thrown when a record named by a request (a tree, a run, a user...) does not
 * exist. Being a NotFoundException, it is answered with a 404.
 */
public class ResourceNotFoundException extends NotFoundException {

    /**
     * Catching NotFoundException covers both unknown routes and unknown records.
     */
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
