/*
 * Builds the list of status notices shown for the task system by running five checks in a fixed
 * order: trial database, engine poller, missing tree references, unacknowledged system errors, and
 * handlers waiting for an engine restart. Each check returns zero or more Notice objects, each
 * with a key, a message and a data map. When simulated is true, every check emits all of its
 * notices whatever the real state, giving seven in total. The data values in simulated notices
 * still come from live engine and adapter queries. The adapter and engine are taken from the
 * request once and shared by all checks.
 */
package com.norlelio.task.services;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Notice;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoticeService {
    private static final Logger LOGGER = LogManager.getLogger(NoticeService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    private final Engine engine;
    
    /**
     * The adapter and engine are fetched from the request once here, so every check in one service
     * instance reads the same engine and data source; any failure to obtain them surfaces at
     * construction.
     */
    public NoticeService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
        this.engine = request.getEngine();
    }
    
    // Get notices
    
    public List<Notice> getNotices() {
        // Live mode: each check adds a notice only when its condition actually holds, so a healthy
        // system returns an empty list.
        return getNotices(false);
    }
    
    /**
     * Simulated mode returns every notice type once, which is useful for previewing them, but it
     * still runs every real query, so those queries must succeed.
     */
    public List<Notice> getSimulatedNotices() {
        return getNotices(true);
    }
    
    protected List<Notice> getNotices(boolean simulated) {
        List<Notice> results = CollectionUtils.listOf();
        try {
            // Query for each notice
            results.addAll(getDatabaseNotices(simulated));
            // The order of these calls fixes the order of notices in the result, from the database
            // notice first to the pending-restart notice last.
            results.addAll(getEngineNotices(simulated));
            results.addAll(getMissingItemNotices(simulated));
            results.addAll(getSystemErrorNotices(simulated));
            results.addAll(getUpdatedHandlerNotices(simulated));
            return results;
        } catch (AdapterException | AuthenticatorException e) {
            // Checked adapter and authentication failures are rethrown unchecked, so the public
            // getters declare no exceptions and any single failing check aborts the whole list.
            throw new RuntimeException(e);
        }
    }
    
    protected List<Notice> getDatabaseNotices(boolean simulated) throws AdapterException, AuthenticatorException {
        List<Notice> notices = CollectionUtils.listOf();
        
        // A trial database produces one notice whose data map is empty.
        if (simulated || request.isTrialDb()) {
            Notice notice = new Notice();
            notice.setKey("DatabaseNonProduction");
            notice.setMessage("Task is using an embedded database that is intended for demo use only.");
            notice.setData(CollectionUtils.mapOf());
            notices.add(notice);
        }
        
        return notices;
    }
    
    protected List<Notice> getEngineNotices(boolean simulated) throws AdapterException, AuthenticatorException {
        List<Notice> notices = CollectionUtils.listOf();
        
        // Check the engine status and sleep delay
        String engineStatus = engine.getStatus();
        // The "Sleep Delay" engine property is parsed on every call; a value of 0 marks the poller
        // as disabled.
        Integer sleepDelay = Integer.parseInt(request.getConfiguration().getEngineProperties().get("Sleep Delay"));
        
        // Check to see if the poller is disabled
        if (simulated || sleepDelay == 0) {
            Notice notice = new Notice();
            notice.setKey("PollerDisabled");
            notice.setMessage("The task engine poller is disabled.");
            notice.setData(CollectionUtils.mapOf());
            notices.add(notice);
        }
        
        // Check to see if the poller is not running
        if (simulated || sleepDelay > 0 && !"Running".equals(engineStatus)) {
            Notice notice = new Notice();
            notice.setKey("PollerNotRunning");
            notice.setMessage("The task engine poller is not running.");
            
            // The engine's own status message, when present, is appended after a space to give the
            // reason the poller is not running.
            if (engine.getStatusMessage() != null) {
                notice.setMessage(notice.getMessage() + " " + engine.getStatusMessage());
            }
            
            // The raw status string is passed through in the data, even when it is null.
            notice.setData(CollectionUtils.mapOf("status", engineStatus));
            notices.add(notice);
        }
        
        return notices;
    }
    
    protected List<Notice> getMissingItemNotices(boolean simulated) throws AdapterException, AuthenticatorException {
        // Gather missing counts
        List<Notice> notices = CollectionUtils.listOf();
        
        // The adapter returns missing-reference counts keyed by type; this method reads only the
        // "Handler" and "Routine" entries.
        Map<String, Integer> missingItems = adapter.countMissingTreeXmlReferencesByType();
        Integer handlerCount = missingItems.get("Handler");
        
        // Check for missing handlers
        if (simulated || handlerCount > 0) {
            Notice notice = new Notice();
            notice.setKey("HandlerMissing");
            notice.setMessage("There are handlers used in trees and/or routines that are missing from the application.");
            // The data carries only the count of missing handlers, not their names.
            notice.setData(CollectionUtils.mapOf("handlers", handlerCount));
            notices.add(notice);
        }
        
        Integer routineCount = missingItems.get("Routine");
        
        // Check for missing routines
        if (simulated || routineCount > 0) {
            Notice notice = new Notice();
            notice.setKey("RoutineMissing");
            notice.setMessage("There are routines used in trees and/or routines that are missing from the application.");
            notice.setData(CollectionUtils.mapOf("routines", routineCount));
            notices.add(notice);
        }
        
        return notices;
    }
    
    protected List<Notice> getSystemErrorNotices(boolean simulated) throws AdapterException, AuthenticatorException {
        List<Notice> notices = CollectionUtils.listOf();
        
        // Check for unacknowledged, system exceptions
        RecordList<TaskException> systemErrors = request.getTaskExceptionService().search(
            Clause.and(
                TaskException.STATUS.equalTo("Active"),
                TaskException.TREE_ID.equalTo(null)
            )
        );
        
        // Check for unacknowledged, system exceptions
        if (simulated || systemErrors.count() > 0) {
            // The errors counted are records with status "Active" and a null tree id, meaning they
            // are not tied to any tree; their count() is reported in the data.
            Notice notice = new Notice();
            notice.setKey("SystemError");
            notice.setMessage("There are system errors that have not been acknowledged.");
            notice.setData(CollectionUtils.mapOf("systemErrors", systemErrors.count()));
            notices.add(notice);
        }
        
        return notices;
    }
    
    protected List<Notice> getUpdatedHandlerNotices(boolean simulated) throws AdapterException, AuthenticatorException {
        // Return notices for handlers pending an engine restart
        List<Notice> notices = CollectionUtils.listOf();
        
        // Check for updated handlers
        List<Map<String, String>> updatedHandlerNames = engine
            .getUpdatedTasks(adapter)
            .stream()
            .sorted(new TaskHandlerComparator())
            .map((handler) -> new LinkedHashMap<String, String>() {{
                // A LinkedHashMap keeps definitionId before name in each entry, so the serialized
                // data has a stable key order.
                put("definitionId", handler.getDefinitionId());
                put("name", handler.getName());
            }})
            .collect(Collectors.toList());
        
        // An empty list produces no notice in live mode; in simulated mode the notice is added
        // with an empty handlers list.
        if (simulated || !updatedHandlerNames.isEmpty()) {
            Notice notice = new Notice();
            notice.setKey("HandlerPendingEngineRestart");
            notice.setMessage("There are updated handlers that cannot be applied until the engine is restarted.");
            notice.setData(CollectionUtils.mapOf("handlers", updatedHandlerNames));
            notices.add(notice);
        }
        
        return notices;
    }
    
    
    // Comparator Class
    
    private static class TaskHandlerComparator implements Comparator<TaskHandler> {
        
        @Override
        public int compare(TaskHandler obj1, TaskHandler obj2) {
            // Handlers sort by name and then by definitionId, so entries with the same name still
            // come out in a fixed order. For example, two handlers named "Email" with ids "b" and
            // "a" sort as "a" then "b".
            int result = obj1.getName().compareTo(obj2.getName());
            if (result == 0) {
                result = obj1.getDefinitionId().compareTo(obj2.getDefinitionId());
            }
            return result;
        }
    }
}
