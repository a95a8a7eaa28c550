package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TriggerService {
    private static final Logger LOGGER = LogManager.getLogger(TriggerService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    // Class Constructor
    public TriggerService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        // The adapter is fetched once here, so every method of this service, and the identity
        // named in its log lines, uses this same adapter instance.
        this.adapter = request.getTaskAdapter();
    }

    /**
     * Hydrates the specified Trigger with the values of the given map of key
     * value pairs.
     * @param trigger the Trigger model to hydrate.
     * @param properties a map of key value pairs.
     * @throws AdapterException
     */
    public void jsonHydrate(Trigger trigger, Map<String, Object> properties) throws AdapterException {
        // This delegates straight to the adapter; no checks on the trigger or the map are made
        // here.
        adapter.jsonHydrate(trigger, properties);
    }
    
    /**
     * Deletes the Trigger from the data store. This method in the service allows 
     * extension of the logic for validation and after delete logic.
     * @param trigger The Trigger model to delete.
     * @throws AdapterException
     */
    public void delete(Trigger trigger) throws AdapterException {
        // Delete the trigger from the data store.
        adapter.deleteTrigger(trigger.getId());     
        // Log the successful deletion of the trigger. 
        LOGGER.info("Trigger \"" + trigger.getId() + "\" was deleted by " 
            + adapter.getIdentityId() + ".");
    }
    
    /**
     * Returns the specified Trigger model.
     * @param triggerId The trigger id.
     * @return A Trigger model.
     * @throws AdapterException
     */
    public Trigger retrieve(long triggerId) throws AdapterException {
        // The primitive id is boxed to a Long so it can be passed to the equalTo clause on
        // Trigger.ID.
        return adapter.retrieveTrigger(Trigger.ID.equalTo(Long.valueOf(triggerId)));
    }
    
    /**
     * Searches for matching triggers to the provided search criteria.
     * @param clauses the search criteria.
     * @return a list of Triggers.
     * @throws AdapterException
     */
    public RecordList<Trigger> search(Clause... clauses) 
        throws AdapterException 
    {
        // The clauses go to the adapter unchanged; a call with no arguments passes an empty array,
        // not null.
        return adapter.retrieveTriggers(clauses);
    }

    /**
     * Saves updates to the Trigger provided and includes related logic.
     * @param trigger the updated Trigger.
     * @throws AdapterException
     */
    public void update(Trigger trigger) throws AdapterException {
        // Save the trigger to the data store.
        adapter.saveTrigger(trigger);
        // Log the successful update of the trigger.
        LOGGER.info("Trigger \"" + trigger.getId() + "\" was updated by " 
            + adapter.getIdentityId() + ".");
    }
}
