package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerAudit;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.TaskActionRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service for the task handlers of the current request. The upload variants read handler packages
 * from multipart form files through the parent class.
 */
public class TaskHandlerService extends AbstractMultipartFormService {
    private static final Logger LOGGER = LogManager.getLogger(TaskHandlerService.class);
    private final TaskActionRequest request;
    private final TaskAdapter adapter;

    // Constructors

    public TaskHandlerService(TaskActionRequest request) throws
            AdapterException, AuthenticatorException {
        super(request);
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }

    // Basic CRUD methods

    /**
     * Hydrates a TaskHandler model with properties from a Map.
     *
     * @param taskHandler
     * @param properties
     * @throws AdapterException
     */
    public void jsonHydrate(TaskHandler taskHandler, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(taskHandler, properties);
    }

    /**
     * Creates a new task handler.
     *
     * @param taskHandler
     * @throws AdapterException
     */
    public void create(TaskHandler taskHandler) throws AdapterException {
        adapter.saveTaskHandler(taskHandler);
        LOGGER.info("Task Handler \"" + taskHandler.getDefinitionId() + "\" was created by " + adapter.getIdentityId() + ".");
    }

    /**
     * Deletes an existing task handler.
     *
     * @param taskHandler
     * @throws AdapterException
     */
    public void delete(TaskHandler taskHandler) throws AdapterException {
        adapter.deleteTaskHandler(taskHandler.getId());
        LOGGER.info("Task Handler \"" + taskHandler.getDefinitionId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }

    /**
     * Returns an existing task handler for the specified definition id.
     *
     * @param definitionId
     * @return
     * @throws AdapterException
     */
    public TaskHandler retrieve(String definitionId) throws AdapterException {
        return adapter.retrieveTaskHandler(TaskHandler.DEFINITION_ID.equalTo(definitionId));
    }

    /**
     * Returns a RecordList of TaskHandlers for the passed in clauses.
     *
     * @param clauses
     * @return
     * @throws AdapterException
     */
    public RecordList<TaskHandler> search(Clause ... clauses) throws AdapterException {
        return adapter.retrieveTaskHandlers(clauses);
    }

    /**
     * Updates the specified task handler, logs the added and removed
     * categories and the changed properties, and logs the overall fact that
     * the handler was updated by the user.
     *
     * The values of encrypted properties are not logged.
     *
     * @param taskHandler
     * @param updatedProperties
     * @param addedCategories
     * @param removedCategories
     * @throws AdapterException
     */
    public void update(TaskHandler taskHandler, Map<TaskHandlerProperty,String> updatedProperties,
                                                List<Category> addedCategories,
                                                List<Category> removedCategories) throws AdapterException {
        adapter.saveTaskHandler(taskHandler);
        LOGGER.info("Task Handler \"" + taskHandler.getDefinitionId() + "\" was updated by " + adapter.getIdentityId() + ".");
        for (Category category : addedCategories) {
            LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler was added to the \"" + category.getName() + "\" category by " + adapter.getIdentityId());
        }
        for (Category category : removedCategories) {
            LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler was removed from the \"" + category.getName() + "\" category by " + adapter.getIdentityId());
        }
        for (Map.Entry<TaskHandlerProperty, String> updatedProperty : updatedProperties.entrySet()) {
            TaskHandlerProperty property = updatedProperty.getKey();
            String originalValue = updatedProperty.getValue();
            if (property.isEncrypted()) {
                LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler \"" + property.getName() + "\" property was changed by " + adapter.getIdentityId() + ".  Value not displayed because it is a sensitive property.");
            } else {
                LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler \"" + property.getName() + "\" property was changed from \"" + originalValue + "\" to \"" + property.getValue() + "\" by " + adapter.getIdentityId() + ".");
            }
        }
    }

    /**
     * Imports a handler package file. If no handler has the package's definition id, a new handler
     * is created as Active and Stored. If one exists and overwrite is true, the package is merged
     * into it. Properties new in the package are added. Existing properties keep their values but
     * take the package's encryption type and required flag. Properties missing from the package
     * are dropped. Each change is recorded as an audit. The file is deleted afterwards, whether or
     * not the import succeeds.
     */
    public TaskHandler upload(File file, boolean overwrite) throws
            AdapterException, BadRequestException, IOException, TaskHandlerPackage.TaskHandlerValidationException,
            TaskHandlerPackage.DuplicateTaskHandlerException {
        TaskHandler taskHandler = null;
        boolean update = false;

        // This check sits outside the try, so a null file never reaches the delete in the finally
        // block.
        if (file == null) {
            throw new BadRequestException("The handler file must not be null.");
        }

        StringEncrypter encrypter = request.getEncrypter();

        try {
            // Built inside the try so the file is still deleted when the package cannot be read or
            // fails validation.
            TaskHandlerPackage handlerPackage = new TaskHandlerPackage(file, encrypter);

            // Search for an existing task handler with the same definition id.
            taskHandler = adapter.retrieveTaskHandler(
                    TaskHandler.DEFINITION_ID.equalTo(handlerPackage.getDefinitionId()));

            // With overwrite false, an existing handler stops the import before anything is
            // changed or saved.
            if (taskHandler != null && !overwrite) {
                throw new TaskHandlerPackage.DuplicateTaskHandlerException(
                    "The \"" + handlerPackage.getDefinitionId() + "\" handler already exists.");
            } else if (taskHandler != null) {
                LOGGER.info("Overwriting the \"" + handlerPackage.getDefinitionId() + "\" task handler by " + adapter.getIdentityId() + ".");
                update = true;
            }

            // Initialize lists to keep track of updated properties for logging
            List<TaskHandlerProperty> removedProperties = new ArrayList<>();
            List<TaskHandlerProperty> addedProperties = new ArrayList<>();
            Map<TaskHandlerProperty, String[]> updatedProperties = new LinkedHashMap<>();

            // Properties defined by the uploaded package, keyed by name.
            Map<String,TaskHandlerProperty> packagePropertiesMap = handlerPackage.getPropertiesMap();
            // Becomes the handler's complete property list. Any existing property not added here
            // is gone once setProperties runs.
            List<TaskHandlerProperty> taskHandlerProperties = new ArrayList<TaskHandlerProperty>();

            // If the handler already exists, merge the package into it.
            if (taskHandler != null) {
                // Set the updatedAt time to the current date/time.
                taskHandler.setUpdatedAt(new Date());

                // Instantiate a new audit
                TaskHandlerAudit audit = new TaskHandlerAudit();

                // The package is replaced as a whole, so this audit carries empty previous and
                // current values.
                audit.setField("Task Handler Package");
                audit.setPreviousValue("");
                audit.setCurrentValue("");

                // Write related messages explaining where this package came from
                audit.setDisplayMessage("Task handler package was overwritten on handler import");
                audit.setInternalMessage("Task handler package was overwritten on handler import");

                // Track the package overwrite
                taskHandler.addAudit(audit);

                // Check the existing handler file for differences than the added handler file
                Map<String,TaskHandlerProperty> existingPropertiesMap = taskHandler.getPropertiesMap();
                // Properties are matched by name, the key of both maps.
                for (Map.Entry<String, TaskHandlerProperty> entry : packagePropertiesMap.entrySet()) {
                    TaskHandlerProperty existingProperty = existingPropertiesMap.get(entry.getKey());
                    TaskHandlerProperty packageProperty = entry.getValue();

                    // If the property only exists in the new package
                    if (existingProperty == null) {
                        // Track this model to the added properties list
                        addedProperties.add(packageProperty);

                        // Add the new property to the properties list
                        taskHandlerProperties.add(packageProperty);

                        // Instantiate a new audit
                        audit = new TaskHandlerAudit();

                        // Track the name of the property
                        audit.setField("Task property: " + packageProperty.getName());
                        audit.setDisplayMessage("Task property was added on handler import overwrite");
                        audit.setInternalMessage("Task property was added on handler import overwrite");

                        // Track the creation of the new property
                        taskHandler.addAudit(audit);
                    } else {
                        // Check if the new property types are different
                        if (packageProperty.isEncrypted() && !existingProperty.isEncrypted()) {
                            // Update the type on the existing property and store the value again
                            existingProperty.setType("Encrypted");
                            // The existing value is set again through the encrypter after the type
                            // change, so it is stored under the new type. The value is never taken
                            // from the package.
                            existingProperty.setValue(existingProperty.getValue(), encrypter);

                            // Track the property as updated
                            updatedProperties.put(existingProperty, new String[] {"Plaintext", "Encrypted"});

                            // Instantiate a new audit
                            audit = new TaskHandlerAudit();

                            // Track the property type field and message
                            audit.setField("Task property: " + existingProperty.getName());
                            audit.setPreviousValue("The property type was Plaintext");
                            audit.setCurrentValue("The property type is now Encrypted");
                            audit.setDisplayMessage("Task property type was changed to Encrypted on handler import overwrite");
                            audit.setInternalMessage("Task property type was changed to Encrypted on handler import overwrite");

                            // Track the property type change
                            taskHandler.addAudit(audit);
                        } else if (!packageProperty.isEncrypted() && existingProperty.isEncrypted()) {
                            // Update the type on the existing property and store the value again
                            existingProperty.setType("Plaintext");
                            // The reverse of the change above. Again the existing value is kept
                            // and only its stored form changes.
                            existingProperty.setValue(existingProperty.getValue(), encrypter, true);

                            // Track the property as updated
                            updatedProperties.put(existingProperty, new String[] {"Encrypted", "Plaintext"});

                            // Instantiate a new audit
                            audit = new TaskHandlerAudit();

                            // Track the property type field and message
                            audit.setField("Task property: " + existingProperty.getName());
                            audit.setPreviousValue("The property type was Encrypted");
                            audit.setCurrentValue("The property type is now Plaintext");
                            audit.setDisplayMessage("Task property type was changed to Plaintext on handler import overwrite");
                            audit.setInternalMessage("Task property type was changed to Plaintext on handler import overwrite");

                            // Track the property type change
                            taskHandler.addAudit(audit);
                        }

                        // Check if the new property required attribute is different
                        if (!packageProperty.getIsRequired().equals(existingProperty.getIsRequired())) {
                            // Save back the values of the required field
                            String previousValue = existingProperty.getIsRequired() ? "required" : "not required";
                            // When the type also changed, merge joins both pairs. For example,
                            // {"Plaintext", "Encrypted"} and {"not required", "required"} become
                            // {"Plaintext, not required", "Encrypted, required"}.
                            String newValue = packageProperty.getIsRequired() ? "required" : "not required";

                            // Keep a type change of the same property in the entry
                            updatedProperties.merge(existingProperty, new String[] {previousValue, newValue}, (type, required) ->
                                new String[] {type[0] + ", " + required[0], type[1] + ", " + required[1]});

                            // Instantiate a new audit
                            audit = new TaskHandlerAudit();

                            // Track the property isRequired field and message
                            audit.setField("Task property: " + existingProperty.getName());
                            audit.setPreviousValue("The property was " + previousValue);
                            audit.setCurrentValue("The property is now " + newValue);
                            audit.setDisplayMessage("Task property required attribute was changed to " + newValue + " on handler import overwrite");
                            audit.setInternalMessage("Task property required attribute was changed to " + newValue + " on handler import overwrite");

                            // Track the property required change
                            taskHandler.addAudit(audit);

                            // Set the required value to the new value
                            existingProperty.setIsRequired(packageProperty.getIsRequired());
                        }

                        // Keep the existing property in the properties list
                        taskHandlerProperties.add(existingProperty);
                    }
                }

                // Check for deletions: properties of the old handler that do NOT exist
                // in the new handler are left out of the properties list
                for (Map.Entry<String, TaskHandlerProperty> existingPropertyEntry : existingPropertiesMap.entrySet()) {
                    // Removal only adds an audit and a log line. The property is dropped because
                    // it was never put into taskHandlerProperties.
                    TaskHandlerProperty existingProperty = existingPropertyEntry.getValue();

                    // If there is a property in the old handler that does not exist in the new one, remove the property
                    if (!packagePropertiesMap.containsKey(existingProperty.getName())) {
                        // Track this model to the removed property list
                        removedProperties.add(existingProperty);

                        // Instantiate a new audit
                        audit = new TaskHandlerAudit();

                        // Track the name of the property
                        audit.setField("Task property: " + existingProperty.getName());
                        audit.setPreviousValue("");
                        audit.setCurrentValue("");
                        audit.setDisplayMessage("Task property was deleted on handler import overwrite");
                        audit.setInternalMessage("Task property was deleted on handler import overwrite");

                        // Track the deletion of the property
                        taskHandler.addAudit(audit);
                    }
                }
            }
            // Otherwise, we are creating a new task handler.
            else {
                // Create a new task handler.
                taskHandler = new TaskHandler(
                    handlerPackage.getName(),
                    handlerPackage.getDefinitionId(),
                    new Date());
                // Only new handlers get a status and type. An overwritten handler keeps its own.
                taskHandler.setStatus("Active");
                taskHandler.setType("Stored");
                taskHandlerProperties.addAll(handlerPackage.getProperties());
            }

            // Update the existing task handler with any data provided in the zip file.
            taskHandler.setDescription(handlerPackage.getDescription());
            taskHandler.setProperties(taskHandlerProperties);
            taskHandler.setXml(handlerPackage.getXml());
            taskHandler.setZip(handlerPackage.getZip());
            taskHandler.setZipChangedAt(new Date());
            taskHandler.setIsImport(true);

            // Save the task handler and log the appropriate messages.
            adapter.saveTaskHandler(taskHandler);
            // Logging follows the save, so a failed save leaves no change lines. Updated
            // properties log their type and required changes, never their values.
            LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler was " + (update ? "updated" : "created") + " by " + adapter.getIdentityId() + ".");

            for (TaskHandlerProperty property : addedProperties) {
                LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler \"" + property.getName() + "\" property was added by " + adapter.getIdentityId() + ".");
            }

            for (TaskHandlerProperty property : removedProperties) {
                LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler \"" + property.getName() + "\" property was removed by " + adapter.getIdentityId() + ".");
            }

            for (Map.Entry<TaskHandlerProperty, String[]> updatedPropertyEntry : updatedProperties.entrySet()) {
                TaskHandlerProperty property = updatedPropertyEntry.getKey();
                String originalValue = updatedPropertyEntry.getValue()[0];
                String updatedValue = updatedPropertyEntry.getValue()[1];
                LOGGER.info("The \"" + taskHandler.getDefinitionId() + "\" handler \"" + property.getName() + "\" property was updated from " + originalValue + " to " + updatedValue + " by " + adapter.getIdentityId() + ".");
            }
        } finally {
            // In all cases delete the file.
            try
            {
                // Runs on success and after any exception from the import, including the duplicate
                // check.
                file.delete();
            }
            catch (Exception e)
            {
                LOGGER.error("Fatal exception trying to delete a handler package file.", e);
            }
        }

        // Reached only when no exception was thrown. Returns the saved handler.
        return taskHandler;
    }

    public TaskHandler upload(String fileInputName, boolean overwrite) throws
            AdapterException, BadRequestException, IOException, TaskHandlerPackage.TaskHandlerValidationException,
            TaskHandlerPackage.DuplicateTaskHandlerException {
        // The file comes from the named multipart form input.
        return upload(getFile(fileInputName), overwrite);
    }

    /**
     * Writes the handler's stored zip as the response body, named after the definition id, with
     * caching disabled. An IOException while writing is rethrown as a RuntimeException, and
     * failures while closing are ignored.
     */
    public void streamHandlerPackage(TaskHandler taskHandler) {
        Long start = System.currentTimeMillis();

        // Create a task handler package from the task handler.
        TaskHandlerPackage handlerPackage = new TaskHandlerPackage();
        handlerPackage.setPackageContent(taskHandler.getZip());
        handlerPackage.setPackageName(taskHandler.getDefinitionId() + ".zip");
        // The content length is the zip's byte count, and it is set before any of the body is
        // written.
        handlerPackage.setPackageSize(handlerPackage.getPackageContent().length);

        int readBytes;

        ByteArrayInputStream buffer = null;
        ServletOutputStream outputStream = null;
        HttpServletResponse httpResponse = request.getServletResponse();

        try {
            // Set the response parameters.
            httpResponse.setStatus(HttpServletResponse.SC_OK);
            httpResponse.setCharacterEncoding("UTF-8");
            httpResponse.setContentType("application/zip");
            httpResponse.setCharacterEncoding("UTF-8");
            httpResponse.setContentLength(handlerPackage.getPackageSize());
            // Together with the no-cache headers below, this stops browsers and proxies from
            // reusing an earlier download.
            httpResponse.setDateHeader("Expires", 0L);

            // Set caching to none.
            httpResponse.setHeader("Cache-Control","no-store, no-cache, must-revalidate");
            httpResponse.setHeader("Pragma", "no-cache");

            // Set the name of the file.
            httpResponse.setHeader("Content-Disposition", "inline; filename=\"" + handlerPackage.getPackageName() + "\"");

            // Prime the data for transmission.
            buffer = new ByteArrayInputStream(handlerPackage.getPackageContent());
            outputStream = request.getServletResponse().getOutputStream();

            // Read the stream and send the data.
            while ((readBytes = buffer.read()) != -1) {
                outputStream.write(readBytes);
            }

            LOGGER.trace("Streamed handler package (" + (System.currentTimeMillis() - start) + "ms).");
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to stream the handler package response.", ioe);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    // Do nothing
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ioe) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Uses the adapter passed in, not the service's own.
     */
    public List<Map<String,Object>> listMissing(TaskAdapter adapter)
            throws AdapterException {
        return adapter.retrieveMissingTreeXmlReferencesByType("Handler");
    }

    /**
     * Sums the node counts over every tree and routine that uses the handler. Any usage type other
     * than "Tree" counts as a routine. Each usage row must carry an Integer nodeCount.
     */
    public Map<String,Object> showUsage(TaskAdapter adapter, String handlerDefinitionId)
            throws AdapterException, BadRequestException {
        if (handlerDefinitionId == null) {
            throw new BadRequestException("The handler definition Id cannot be null");
        }

        Map<String,Object> results = new LinkedHashMap<>();

        List<Map<String,Object>>  handlerUsage = adapter.retrieveTreeXmlReferenceUsage(handlerDefinitionId);

        int totalTrees = 0;
        int totalRoutines = 0;
        int totalNodes = 0;
        for (Map<String,Object> usage : handlerUsage) {
            totalNodes += (Integer)usage.get("nodeCount");
            if ("Tree".equals((String)usage.get("type"))) {
                totalTrees++;
            } else {
                totalRoutines++;
            }
        }

        // Counts triggers paused with the PausedHandler flag whose node id starts with the
        // handler's definition id.
        Integer pausedTriggersCount = adapter.countTriggers(
            Clause.and(
                Trigger.NODE_ID.startsWith(handlerDefinitionId),
                Trigger.STATUS.equalTo("Paused"),
                Trigger.FLAGS.like("PausedHandler")));

        results.put("handlerUsage", handlerUsage);
        results.put("totalTrees", totalTrees);
        results.put("totalRoutines", totalRoutines);
        results.put("totalNodes", totalNodes);
        results.put("pausedTriggersCount", pausedTriggersCount);

        return results;
    }

    public Map<String,Object> generateDurations(TaskAdapter adapter, String handlerDefinitionId)
        throws AdapterException, BadRequestException {

        if (handlerDefinitionId == null) {
            throw new BadRequestException("The handler definition Id cannot be null");
        }

        Map<String,Object> results = new LinkedHashMap<>();

        // When no stored handler has this definition id, falls back to the engine's integrated
        // tasks. If neither has it, the result's handler carries only the definitionId.
        TaskHandler handler = retrieve(handlerDefinitionId);
        // If the task handler doesn't exist, check the engine's integrated task handlers
        if (handler == null) {
            handler = request.getEngine().getIntegratedTask(handlerDefinitionId);
        }

        // Only the 100 most recently updated closed tasks that have a duration are measured.
        List<Task> tasks = adapter.retrieveTasks(
            Clause.and(
                Task.DEFINITION_ID.equalTo(handlerDefinitionId),
                Task.STATUS.equalTo("Closed"),
                Task.DURATION.notEqualTo(null)),
            Clause.orderBy(Task.UPDATED_AT.descending),
            Clause.limit(100));

        List<Integer> taskDurations = new ArrayList<Integer>();
        // Min starts at MAX_VALUE so the first duration replaces it. It starts at 0 when there are
        // no tasks, so an empty list reports 0 for min, max and average.
        Integer taskMinDuration = tasks.isEmpty() ? 0 : Integer.MAX_VALUE;
        Integer taskMaxDuration = 0;
        Integer taskAverageDuration = 0;
        // Summed as a float and rounded once. For example, durations 3, 4 and 4 give 11/3 ≈ 3.67,
        // which rounds to 4.
        Float totalDuration = new Float(0);

        for (Task task : tasks) {
            // Inserting at index 0 reverses the newest-first query order, so the list runs from
            // oldest to newest.
            taskDurations.add(0,task.getDuration());
            taskMinDuration = Math.min(taskMinDuration,task.getDuration());
            taskMaxDuration = Math.max(taskMaxDuration,task.getDuration());
            totalDuration = totalDuration + task.getDuration();
        }

        if (taskDurations.size() > 0) {
            taskAverageDuration = Math.round(totalDuration/taskDurations.size());
        }

        Integer pausedTriggersCount = adapter.countTriggers(
            Clause.and(
                Trigger.NODE_ID.startsWith(handlerDefinitionId),
                Trigger.STATUS.equalTo("Paused"),
                Trigger.FLAGS.like("PausedHandler")));

        Map<String,Object> handlerResults = new LinkedHashMap<>();
        if (handler == null) {
            handlerResults.put("definitionId",handlerDefinitionId);
        } else {
            handlerResults.putAll(request.getApiV2SerializationService().toJsonObject(handler));
        }

        results.put("handler", handlerResults);
        results.put("taskDurations", taskDurations);
        results.put("taskMinDuration", taskMinDuration);
        results.put("taskMaxDuration", taskMaxDuration);
        results.put("taskAverageDuration", taskAverageDuration);
        results.put("pausedTriggersCount", pausedTriggersCount);

        return results;
    }
}
