package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskExceptionService {
    private static final Logger LOGGER = LogManager.getLogger(TaskExceptionService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    public TaskExceptionService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Returns the number of task exceptions matching the given clauses (limit,
     * offset and order clauses are ignored).
     * @param clauses the search criteria.
     * @return the number of matching task exceptions.
     * @throws AdapterException
     */
    public Integer count(Clause... clauses) throws AdapterException {
        // Wrapping the clauses in a Query and passing only its expression drops the limit, offset
        // and order clauses, so the count covers every match.
        Query query = new Query(clauses);
        return adapter.count(TaskException.class, query.getExpression());
    }
    
    /**
     * Deletes the task exception from the data store.
     * @param taskException the task exception to delete.
     * @throws AdapterException
     */
    public void delete(TaskException taskException) throws AdapterException {
        adapter.delete(TaskException.class, taskException.getId());
        LOGGER.info("Task Error \"" + taskException.getId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Returns the task exception with the given id, or null if there is none.
     * @param taskExceptionId the task exception id.
     * @return a TaskException model or null.
     * @throws AdapterException
     */
    public TaskException retrieve(Long taskExceptionId) throws AdapterException {
        return adapter.retrieve(TaskException.class, TaskException.ID.equalTo(taskExceptionId));
    }
    
    /**
     * Searches for the task exceptions matching the given clauses.
     * @param clauses the search criteria.
     * @return a list of task exceptions.
     * @throws AdapterException
     */
    public RecordList<TaskException> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveList(TaskException.class, clauses);
    }
    
    /**
     * Saves the changes made to the task exception.
     * @param taskException the updated task exception.
     * @throws AdapterException
     */
    public void update(TaskException taskException) throws AdapterException {
        adapter.save(taskException);
        LOGGER.info("Task Error \"" + taskException.getId() + "\" was updated by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Saves a new message (for example the resolution text) of a task exception.
     * @param message the message to create.
     * @throws AdapterException
     */
    public void createTaskExceptionMessage(TaskExceptionMessage message) throws AdapterException {
        adapter.save(message);
        LOGGER.info("A message was added to task error \"" + message.getTaskException().getId() +
            "\" by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Hands the resolution action for the task exception to the engine, which
     * applies it to the trigger that failed.  A blank action does nothing.
     * @param taskException the task exception being resolved.
     * @param action one of the actions allowed for the task exception's type
     *     (Trigger.ERROR_TYPE_TO_ACTIONS), or null.
     * @throws AdapterException
     * @throws IllegalArgumentException if the action is not allowed for the
     *     task exception's type, or there is no engine to hand it to.
     */
    public void manageTrigger(TaskException taskException, String action) throws AdapterException {
        // A null, empty or whitespace-only action returns before any check, so a task exception
        // can be resolved without touching its trigger.
        if (StringUtils.isBlank(action)) {
            return;
        }
        
        // Ensure the action is allowed for this type of error.
        List<String> allowedActions = Trigger.ERROR_TYPE_TO_ACTIONS.get(taskException.getType());
        // A type with no entry in the map allows no action at all. The message lists the allowed
        // actions only when the type has an entry.
        if (allowedActions == null || !allowedActions.contains(action)) {
            throw new IllegalArgumentException("The \"" + action + "\" action is not allowed for" +
                " errors of type \"" + taskException.getType() + "\"" +
                (allowedActions == null ? "." : " (allowed: " + StringUtils.join(allowedActions, ", ") + ")."));
        }
        
        // This runs after the action check, so an action that is not allowed is reported even when
        // no engine is available.
        Engine engine = request.getEngine();
        if (engine == null) {
            throw new IllegalArgumentException("The \"" + action + "\" action cannot be applied because" +
                " the task engine is not available.");
        }
        engine.manageTrigger(adapter, taskException, action);
        
        // Logged only after the engine returns. If the engine throws, nothing is logged.
        LOGGER.info("The \"" + action + "\" action was applied to task error \"" + taskException.getId() +
            "\" by " + adapter.getIdentityId() + ".");
    }
}
