package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.web.TaskActionRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts and stops the task engine of the request, logging the identity that did so.
 */
public class EngineService {
    private static final Logger LOGGER = LogManager.getLogger(EngineService.class);
    
    private final TaskAdapter adapter;
    private final Engine engine;
    
    public EngineService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
        this.engine = request.getEngine();
    }
    
    /**
     * @return the task engine of the application (null if there is none).
     */
    public Engine getEngine() {
        return engine;
    }
    
    /**
     * Starts the task engine (nothing happens if it is started already).
     * @throws BadRequestException if there is no engine.
     */
    public void start() throws BadRequestException {
        requireEngine().start();
        // Logged only after start returns; an exception from start skips the log line.
        LOGGER.info("The task engine was started by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Stops the task engine.
     * @param asynchronous true to return at once, false to wait for the
     *     running jobs to end.
     * @throws BadRequestException if there is no engine.
     */
    public void stop(Boolean asynchronous) throws BadRequestException {
        // Boolean.TRUE.equals treats null as false, so an omitted parameter waits for the running
        // jobs to end.
        requireEngine().stop(Boolean.TRUE.equals(asynchronous));
        LOGGER.info("The task engine was stopped by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Turns a missing engine into a BadRequestException for the caller instead of a
     * NullPointerException.
     */
    private Engine requireEngine() throws BadRequestException {
        if (engine == null) {
            throw new BadRequestException("The task engine is not available.");
        }
        return engine;
    }
}
