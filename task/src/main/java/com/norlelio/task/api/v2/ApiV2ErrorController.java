/*
 * Shared base for task error endpoints, with no process or routing of its own; it offers delete
 * and resolve to subclasses. Both look errors up by id through findTaskException, which turns a
 * bad id into a bad request and an unknown one into not found. resolve runs resolveTaskException
 * on each listed id in turn. That method checks the resolution, triggers the chosen action, marks
 * the error Handled, saves it and attaches the resolution as a message. taskExceptionService is
 * not assigned here, so it has to be set before these methods run.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.services.TaskExceptionService;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public abstract class ApiV2ErrorController extends TaskBaseServlet {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2ErrorController.class);

    protected TaskExceptionService taskExceptionService;
    
    /**
     * Filled by delete or resolve and rendered as the JSON reply.
     */
    protected final Map<String,Object> response = new LinkedHashMap<>();

    protected void delete(TaskActionRequest request) throws AdapterException, AuthenticatorException, 
            BadRequestException, ResourceNotFoundException {
        // Find the task error from the route id
        TaskException taskException = findTaskException(request);

        // Delete the task error
        taskExceptionService.delete(taskException);
        // The id comes from the object fetched before deletion, so the log line and message can
        // still name it.
        LOGGER.info("{API v2} The task error id \"" + taskException.getId() + "\" was deleted" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Deleted " + taskException.getId() + ".");
        request.renderJson(200, response);
    }

    protected void resolve(TaskActionRequest request) throws AdapterException, 
            AuthenticatorException, BadRequestException, ResourceNotFoundException {
        // Extract and validate parameters
        Map<String,Object> content;
        try {
            content = request.getBodyJsonContent();
        } catch (ParseException e) {
            throw new BadRequestException("Could not parse the request body as JSON", e);
        }
        // ids must be a JSON array whose elements may be numbers or strings, since each is turned
        // into text: [12, "13"] looks up 12 and 13.
        List<Object> ids = (List<Object>)content.get("ids");
        String action = (String)content.get("action");
        String resolution = (String)content.get("resolution");

        // At least one error needs to be updated.
        if (ids != null && !ids.isEmpty()) {
            
            // Update the status of all ids specified
            for (Object id : ids) {
                // Ids are handled one at a time, so if the third id is not found, the first two
                // stay resolved and the request ends with that error.
                resolveTaskException(findTaskException(id.toString()), action, resolution);
            }

            // Output some information for the admin logs
            LOGGER.info("{API v2} Resolved task errors " + ArrayUtils.toString(ids) + getOriginatorInfo(request));
            response.put("messageType", "success");
            response.put("message", "Resolved task errors " + ArrayUtils.toString(ids));
            request.renderJson(200, response);
        } else {
            // No Ids were supplied so no updates were made
            throw new BadRequestException("An array of Ids must be provided");
        }
    }

    protected TaskException findTaskException(TaskActionRequest request) 
            throws AdapterException, BadRequestException, ResourceNotFoundException {
        return findTaskException(request.getRouteParameter("ID"));
    }

    protected TaskException findTaskException(String taskExceptionId) 
            throws AdapterException, BadRequestException, ResourceNotFoundException {
        Long id;
        // A null or non-numeric id such as "abc" makes parseLong throw, and that is reported as a
        // bad request.
        try {
            id = Long.parseLong(taskExceptionId);
        } catch (NumberFormatException e) {
            throw new BadRequestException("The id must be a positive whole number", e);
        }

        // Retrieve the task error
        TaskException taskException = taskExceptionService.retrieve(id);
        if (taskException == null) {
            throw new ResourceNotFoundException("Unable to retrieve the error with id \"" + id + "\"");
        } else {
            return taskException;
        }
    }

    protected void resolveTaskException(TaskException taskException, String action, String resolution) 
            throws AdapterException, BadRequestException {
        // Ensure the user provided a resolution
        if (StringUtils.isBlank(resolution)) {
            throw new BadRequestException("A resolution must be provided when resolving an error.");
        }

        // "Trigger" the requested action
        try {
            // An IllegalArgumentException from the trigger becomes a bad request carrying the same
            // message.
            taskExceptionService.manageTrigger(taskException, action);
        } catch (IllegalArgumentException iae) {
            throw new BadRequestException(iae.getMessage(), iae);
        }

        // Transition the error's status
        taskException.setStatus("Handled");
        taskExceptionService.update(taskException);

        // Add a message 
        TaskExceptionMessage message = new TaskExceptionMessage();
        message.setTaskException(taskException);
        message.setText(resolution);
        taskExceptionService.createTaskExceptionMessage(message);
    }
}
