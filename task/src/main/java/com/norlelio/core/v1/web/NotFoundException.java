package com.norlelio.core.v1.web;

/**
 * Thrown when a request names something that does not exist, such as an
 * unknown API route. The API answers it with a 404.
 */
public class NotFoundException extends Exception {

    /**
     * Also the base of ResourceNotFoundException, so both are answered the same.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
