/*
 * Handles runs (executions) and their tasks, triggers and audits through the task adapter, logging
 * each write with the acting identity. Its main job is waiting for a synchronous run. The caller's
 * deadline is checked against a 30-second cap, and then an AwaitedRunCallback is polled in 500 ms
 * slices. Whenever no workers are active, the database is checked for a closed return task, which
 * becomes a RestApiResponse, or for active exceptions on the run, which fail the wait.
 * createTrigger stores a trigger and then hands it to the engine queue when an engine exists.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Query;
import com.norlelio.task.AwaitedRunCallback;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class RunService {
    /**
     * The longest wait, in seconds, that a synchronous response may request; it is compared
     * against the time remaining when the call starts.
     */
    public static final long MAX_TIMEOUT_IN_SECONDS = 30l;
    private static final Logger LOGGER = LogManager.getLogger(RunService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    public RunService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }
    
    public void jsonHydrate(Execution execution, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(execution, properties);
    }
    
    public void jsonHydrateTrigger(Trigger trigger, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(trigger, properties);
    }
    
    public void create(Execution execution) throws AdapterException {
        adapter.saveExecution(execution);
        LOGGER.info("Run \"" + execution.getId() + "\" was created by " + adapter.getIdentityId() + ".");
    }
    
    public void delete(Execution execution) throws AdapterException {
        adapter.deleteExecution(execution.getId());
        LOGGER.info("Run \"" + execution.getId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    public Execution retrieve(long executionId) throws AdapterException {
        return adapter.retrieveExecution(Execution.ID.equalTo(executionId));
    }
    
    public RecordList<Execution> search(Clause... clauses) throws AdapterException {
        // Plain searches never ask the adapter for a fuzzy count.
        return search(false, clauses);
    }
    
    public RecordList<Execution> search(boolean withFuzzyCount, Clause... clauses) throws AdapterException {
        return adapter.retrieveExecutions(withFuzzyCount, clauses);
    }
    
    public Integer count(Clause... clauses) throws AdapterException {
        // The clauses are combined into one Query, and only its expression is sent to the count.
        Query query = new Query(clauses);
        return adapter.countExecutions(query.getExpression());
    }
    
    public void update(Execution execution) throws AdapterException {
        adapter.saveExecution(execution);
        LOGGER.info("Run \"" + execution.getId() + "\" was updated by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * A deferred task is found by its token.
     */
    public Task retrieveDeferredTask(String token) throws AdapterException {
        return adapter.retrieveTask(Task.TOKEN.equalTo(token));
    }
    
    public Task retrieveReturnTask(Long runId) throws AdapterException {
        // A return task is a task of this run whose definition id starts with
        // "system_tree_return_" and whose status is "Closed"; a task still open does not count.
        return adapter.retrieveTask(
            Clause.and(
                Task.EXECUTION_ID.equalTo(runId),
                Task.DEFINITION_ID.startsWith("system_tree_return_"),
                Task.STATUS.equalTo("Closed")
            )
        );
    }
    
    public RestApiResponse retrieveReturnResponse(Long runId)
        throws AdapterException, BadRequestException, ParseException {
        
        // A null result means no closed return task exists yet, and the polling loop uses that to
        // keep waiting.
        RestApiResponse result = null;
        Task returnTask = retrieveReturnTask(runId);
        if (returnTask != null) {
            // Extract data from the task
            Map<String,String> results = returnTask.getResultsMap();
            String content = results.get("content");
            String contentType = results.get("content_type");
            
            Map<String,String> headers;
            // Missing or empty headers_json gives an empty header map; otherwise it is parsed as
            // JSON, and a ParseException propagates to the caller.
            if (results.get("headers_json") == null || "".equals(results.get("headers_json"))) {
                headers = Collections.EMPTY_MAP;
            } else {
                headers = JsonUtils.parse(results.get("headers_json"));
            }
            
            int responseCode;
            try {
                // response_code must parse as an int. For example, "201" gives 201, while null or
                // "abc" raises a RuntimeException carrying the raw value.
                responseCode = Integer.parseInt(results.get("response_code"));
            } catch (Exception e) {
                throw new RuntimeException("Unable to parse the generated response code: " +
                    results.get("response_code"));
            }
            
            // Construct a Rest Api Response
            result = new RestApiResponse(content, contentType, headers, responseCode);
        }
        return result;
    }

    public RestApiResponse retrieveReturnResponse(Trigger trigger, Long timeoutTimestamp, AwaitedRunCallback awaitedRunCallback)
        throws AdapterException, BadRequestException, ParseException {
        RestApiResponse result = null;

        // Remaining wait time in milliseconds. For example, a deadline 45000 ms away exceeds 30000
        // and is rejected. A deadline already past gives a negative value, passes this check,
        // skips the loop and returns null.
        long timeoutInMilliseconds = timeoutTimestamp - System.currentTimeMillis();
        if (timeoutInMilliseconds > TimeUnit.SECONDS.toMillis(MAX_TIMEOUT_IN_SECONDS)) {
            throw new BadRequestException("The specified timeout value must be less than or equal to 30s.");
        }

        // The trigger must already have an execution, since its id identifies the run to wait on.
        Long runId = trigger.getExecution().getId();

        // checkCount counts database checks and checkTime adds up their milliseconds; both are
        // reported in logs and response headers.
        int checkCount = 0;
        int checkTime = 0;
        long start = System.currentTimeMillis();
        RuntimeException error = null;

        // Check callback for worker count of 0 and the db for a return handler result
        while (result == null && error == null && System.currentTimeMillis() < timeoutTimestamp) {
            try {
                LOGGER.trace("Awaiting results for synchronous run #" + runId + ".");

                // Wait for the future to return, but only for 500ms
                result = awaitedRunCallback.get(500l, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                // A failure inside the awaited run is recorded rather than thrown at once, so the
                // poll statistics are logged before it is rethrown.
                error = new RuntimeException("There was a problem awaiting synchronous run #" + runId + " results.", e.getCause());
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait aborts immediately, skipping the
                // summary logging.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Synchronous run #" + runId + " was interrupted.", e);
            } catch (TimeoutException e) {
                // If no active workers, then check for results or errors related to the run
                if (awaitedRunCallback.getActiveWorkersCount() == 0) {
                    LOGGER.trace("Checking for synchronous run #" + runId + " results.");
                    long checkStart = System.currentTimeMillis();

                    // Check for a result
                    result = retrieveReturnResponse(runId);

                    // If there was no result, check for an error
                    if (result == null) {
                        // Check for any unacknowledged exceptions on this run
                        LOGGER.trace("Checking for synchronous run #" + runId + " errors.");

                        // Any active exception recorded against this run ends the wait with an
                        // error, since no return response is coming.
                        int exceptionCount = adapter.countTaskExceptions(
                            Clause.and(
                                TaskException.EXECUTION_ID.equalTo(runId),
                                TaskException.STATUS.equalTo("Active")
                            )
                        );

                        if (exceptionCount > 0) {
                            // Throw an exception if errors were detected
                            error = new RuntimeException("There was a problem awaiting synchronous run #" + runId + " results.");
                        }
                    }
                    // Each database check is counted whether or not it found anything.
                    checkCount++;
                    checkTime += System.currentTimeMillis() - checkStart;
                }
            }
        }

        // Total elapsed time, including the callback waits, is used only in the log lines.
        long duration = System.currentTimeMillis() - start;

        // Log the number of polls if at least one poll occurred
        if (checkCount > 0) {
            LOGGER.debug("Queried for results of run #{} {} {} ({}ms).",
                runId, checkCount, checkCount == 1 ? "time" : "times", checkTime);
        }

        // If an error occurred, log and throw
        if (error != null) {
            LOGGER.debug("Error obtaining results for synchronous run #{} ({}ms).", runId, duration);
            throw error;
        }

        // If the request timed out, log timeout
        if (result == null) {
            // A timeout is logged but not thrown; the caller receives null.
            LOGGER.debug("Timeout obtaining results for synchronous run #{} ({}ms).", runId, duration);
        }
        // Otherwise, log the response
        else {
            LOGGER.debug("Obtained results for synchronous run #{} ({}ms).", runId, duration);
            // Add polling headers
            result.getHeaders().put("X-Kinetic-PollCount", String.valueOf(checkCount));
            result.getHeaders().put("X-Kinetic-PollDuration", String.valueOf(checkTime));
        }

        return result;
    }
    
    public void updateTask(Task task) throws AdapterException {
        // The log line reads the task's execution id, so the task must be linked to a run.
        adapter.saveTask(task);
        LOGGER.info("Task \"" + task.getId() + "\" for run \"" +
            task.getExecution().getId() + "\" was updated by " +
            adapter.getIdentityId() + ".");
    }
    
    public void createTrigger(Trigger trigger) throws AdapterException {
        // The trigger is saved first, so it is stored even when no engine is present to receive
        // it.
        adapter.saveTrigger(trigger);
        
        // Offer the trigger to the engine queue, if there is an engine.
        Engine engine = request.getEngine();
        // With no engine on the request, the trigger is only stored and nothing is queued.
        if (engine != null) {
            engine.offer(trigger);
        }
        
        LOGGER.info("Trigger \"" + trigger.getId() + "\" for run \"" +
            trigger.getExecution().getId() + "\" was updated by " +
            adapter.getIdentityId() + ".");
    }
    
    public void createAudit(ExecutionAudit audit) throws AdapterException {
        // The audit is saved before logging, and its execution is read for the run id in the log
        // message.
        adapter.saveExecutionAudit(audit);
        
        LOGGER.info("Created audit \"" + audit.getId() + "\" for run \"" +
            audit.getExecution().getId() + "\" by " + adapter.getIdentityId() + ".");
    }
}
