package com.norlelio.task.api.v2;

import com.norlelio.commons.util.InstantUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.config.Environment;
import com.norlelio.task.engine.TriggerProcessor;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerAudit;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.TreeJsonFormat;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.models.User;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Builds the JSON objects (LinkedHashMaps and Lists, rendered by the controllers) of
 * the models, the engine and the environment.
 *
 * The keys are the property names of the models in camel case (values of an
 * associated record carry the camel case label of the model's Field constant, e.g.
 * "treeName" for Trigger.TREE_NAME), so that what a GET returns can be sent back
 * as the body of a POST or PUT. Dates are ISO-8601 UTC strings. The values of
 * encrypted properties are never emitted (a property absent from a PUT body keeps
 * its value).
 *
 * Each object has a few base keys; the comma-separated {@code include} parameter
 * adds the parts it names, each part being named after the key it adds. The
 * "details" part, common to all records, adds the id and the created and updated
 * stamps.
 */
public class ApiV2SerializationService {

    private final TaskActionRequest request;

    public ApiV2SerializationService(TaskActionRequest request) {
        this.request = request;
    }

    /*---------------------------------------------------------------------------------------------
     * Lists
     *-------------------------------------------------------------------------------------------*/

    /**
     * Serializes each record of a list (the element type is resolved at run time).
     */
    public List<Map<String,Object>> toJsonObject(List<? extends BaseModel> records, String include) throws AdapterException {
        // The request's engine is used, so callers without an engine of their own still get trees
        // and sources serialized.
        return toJsonObject(records, request.getEngine(), include);
    }

    /**
     * Serializes each record of a list (the element type is resolved at run time); the
     * engine is given to the serialization of trees and sources.
     */
    public List<Map<String,Object>> toJsonObject(List<? extends BaseModel> records, Engine engine, String include)
            throws AdapterException {
        // An empty list gives an empty list. The output keeps the input order, one object per
        // record.
        List<Map<String,Object>> result = new ArrayList<>();
        for (BaseModel record : records) {
            result.add(toJsonObject(record, engine, include));
        }
        return result;
    }

    private Map<String,Object> toJsonObject(BaseModel record, Engine engine, String include) throws AdapterException {
        // The first matching instanceof wins. If one of these models ever extended another, the
        // subtype's test would have to come before its supertype's.
        if (record instanceof AccessKey) return toJsonObject((AccessKey)record, include);
        if (record instanceof Category) return toJsonObject((Category)record, include);
        if (record instanceof Execution) return toJsonObject((Execution)record, include);
        if (record instanceof Group) return toJsonObject((Group)record, include);
        if (record instanceof PolicyRule) return toJsonObject((PolicyRule)record, include);
        if (record instanceof SourceRoot) return toJsonObject((SourceRoot)record, engine, include);
        if (record instanceof Task) return toJsonObject((Task)record, include);
        if (record instanceof TaskException) return toJsonObject((TaskException)record, include);
        if (record instanceof TaskHandler) return toJsonObject((TaskHandler)record, include);
        // The Tree overload takes varargs, so the single include string is wrapped. Unlike most
        // other models, trees and sources also receive the engine.
        if (record instanceof Tree) return toJsonObject((Tree)record, engine, new String[] { include });
        if (record instanceof Trigger) return toJsonObject((Trigger)record, include);
        if (record instanceof User) return toJsonObject((User)record, include);
        // A record of any other model type fails the whole list, not just itself. A null element
        // matches none of the instanceof tests and fails here with a NullPointerException from
        // getClass().
        throw new IllegalArgumentException("No JSON serialization for " + record.getClass().getName());
    }

    /*---------------------------------------------------------------------------------------------
     * Engine and Environment
     *-------------------------------------------------------------------------------------------*/

    /**
     * Keys: status ("Running" while the engine processes triggers), statusMessage.
     */
    public Map<String,Object> toJsonObject(Engine engine, String include) throws AdapterException {
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("status", engine.getStatus());
        result.put("statusMessage", engine.getStatusMessage());
        return result;
    }

    /**
     * Keys: javaVersion, operatingSystem, serverInfo, dataDirectory, startedAt.
     */
    public Map<String,Object> toJsonObject(Environment environment, String include) throws AdapterException {
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("javaVersion", environment.javaVersion);
        result.put("operatingSystem", environment.operatingSystem);
        result.put("serverInfo", environment.serverInfo);
        result.put("dataDirectory", environment.dataDirectory);
        result.put("startedAt", InstantUtils.format(environment.startedAt));
        return result;
    }

    /*---------------------------------------------------------------------------------------------
     * Models
     *-------------------------------------------------------------------------------------------*/

    /**
     * Keys: identifier, description (never the secret). Includes: details.
     */
    public Map<String,Object> toJsonObject(AccessKey accessKey, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("identifier", accessKey.getIdentifier());
        result.put("description", accessKey.getDescription());
        putDetails(result, accessKey, includes);
        return result;
    }

    /**
     * Keys: name, description. Includes: details, handlers (definition ids), trees
     * (routine definition ids), policyRules (names of "Category Access" rules); the
     * shapes the POST and PUT bodies take.
     */
    public Map<String,Object> toJsonObject(Category category, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("name", category.getName());
        result.put("description", category.getDescription());
        putDetails(result, category, includes);
        if (includes.contains("handlers")) {
            result.put("handlers", values(category.getTaskHandlers(), TaskHandler::getDefinitionId));
        }
        if (includes.contains("trees")) {
            List<String> trees = new ArrayList<>();
            // Only routine trees are listed, so a category's other trees never show up in this
            // part.
            for (Tree tree : category.getTrees()) if (tree.isRoutine()) trees.add(tree.getDefinitionId());
            result.put("trees", trees);
        }
        if (includes.contains("policyRules")) {
            result.put("policyRules", values(category.getPolicyRules(), PolicyRule::getName));
        }
        return result;
    }

    /**
     * Keys of a run: id, status, sourceId, token, originatingExecutionId, parentExecutionId,
     * and of its tree: sourceRootName, treeId, treeName, treeSourceGroup, treeType.
     * Includes: details, inputs (name/value map, the PUT shape), outputs (the results of
     * its return node), sourceData (text, the PUT shape), tree, tasks, triggers,
     * taskExceptions, audits.
     */
    public Map<String,Object> toJsonObject(Execution run, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("id", run.getId());
        result.put("status", run.getStatus());
        result.put("sourceId", run.getSourceId());
        result.put("token", run.getToken());
        result.put("originatingExecutionId", run.getOriginatingExecutionId());
        result.put("parentExecutionId", run.getParentExecutionId());
        putTreeKeys(result, run.getTree());
        putDetails(result, run, includes);
        if (includes.contains("inputs")) {
            result.put("inputs", TriggerProcessor.getInputsMap(run.getInputs()));
        }
        if (includes.contains("outputs")) {
            Map<String,String> outputs = null;
            for (Task task : run.getTasks()) {
                // Only the last task in the order of getTasks() that is both a return node and
                // CLOSED supplies the outputs, so a later closed return replaces an earlier one.
                // When no such task exists, "outputs" is null, not an empty map, so clients must
                // tell "no return yet" apart from "returned nothing".
                if (StringUtils.startsWith(task.getDefinitionId(), "system_tree_return_") && Task.Status.CLOSED.equals(task.getStatus())) {
                    outputs = task.getResultsMap();
                }
            }
            result.put("outputs", outputs);
        }
        if (includes.contains("sourceData")) {
            result.put("sourceData", run.getSourceDataContent());
        }
        if (includes.contains("tree")) {
            // The nested tree gets no include parts (the varargs array is empty), so it carries
            // only its base keys. It uses the request's engine, whatever engine this run was
            // reached through.
            result.put("tree", run.getTree() == null ? null : toJsonObject(run.getTree(), request.getEngine()));
        }
        if (includes.contains("tasks")) {
            // Nested tasks, triggers and errors are serialized with a null include, so they carry
            // only their base keys. The caller's include parts never reach nested records, which
            // means asking for "details" or "messages" here has no effect on the children.
            result.put("tasks", toJsonObject(run.getTasks(), null));
        }
        if (includes.contains("triggers")) {
            result.put("triggers", toJsonObject(run.getTriggers(), null));
        }
        if (includes.contains("taskExceptions")) {
            result.put("taskExceptions", toJsonObject(run.getTaskExceptions(), null));
        }
        if (includes.contains("audits")) {
            // Audits keep the order of getAudits(), and their stamps are formatted like every
            // other date.
            List<Map<String,Object>> audits = new ArrayList<>();
            for (ExecutionAudit audit : run.getAudits()) {
                Map<String,Object> auditObject = new LinkedHashMap<>();
                auditObject.put("type", audit.getType());
                auditObject.put("identifier", audit.getIdentifier());
                auditObject.put("message", audit.getMessage());
                auditObject.put("previousValue", audit.getPreviousValue());
                auditObject.put("previousUpdatedAt", format(audit.getPreviousUpdatedAt()));
                auditObject.put("previousUpdatedBy", audit.getPreviousUpdatedBy());
                auditObject.put("createdAt", format(audit.getCreatedAt()));
                auditObject.put("createdBy", audit.getCreatedBy());
                audits.add(auditObject);
            }
            result.put("audits", audits);
        }
        return result;
    }

    /**
     * Keys: name. Includes: details, users ([{loginId}], the POST and PUT shape).
     */
    public Map<String,Object> toJsonObject(Group group, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("name", group.getName());
        putDetails(result, group, includes);
        if (includes.contains("users")) {
            result.put("users", objects(group.getUsers(), "loginId", User::getLoginId));
        }
        return result;
    }

    /**
     * Keys: type, name, rule, message. Includes: details, consolePolicyRules (the names
     * of the consoles the rule guards, the POST and PUT shape), categories and
     * sourceRoots (the names of the categories and sources the rule is attached to).
     */
    public Map<String,Object> toJsonObject(PolicyRule policyRule, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("type", policyRule.getType());
        result.put("name", policyRule.getName());
        result.put("rule", policyRule.getRule());
        result.put("message", policyRule.getMessage());
        putDetails(result, policyRule, includes);
        if (includes.contains("consolePolicyRules")) {
            result.put("consolePolicyRules", values(policyRule.getConsolePolicyRules(), ConsolePolicyRule::getConsoleName));
        }
        if (includes.contains("categories")) {
            result.put("categories", values(policyRule.getCategories(), Category::getName));
        }
        if (includes.contains("sourceRoots")) {
            result.put("sourceRoots", values(policyRule.getSourceRoots(), SourceRoot::getName));
        }
        return result;
    }

    /**
     * Keys: name, type. Includes: details, policyRules ([{type, name}], the POST and PUT
     * shape), properties (a name/value map, the POST and PUT shape, without the
     * encrypted properties).
     */
    public Map<String,Object> toJsonObject(SourceRoot sourceRoot, Engine engine, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("name", sourceRoot.getName());
        result.put("type", sourceRoot.getType());
        putDetails(result, sourceRoot, includes);
        if (includes.contains("policyRules")) {
            List<Map<String,Object>> policyRules = new ArrayList<>();
            for (PolicyRule policyRule : sourceRoot.getPolicyRules()) {
                // Only type and name are emitted for each rule, which is exactly the POST and PUT
                // shape for a source's rules.
                Map<String,Object> policyRuleObject = new LinkedHashMap<>();
                policyRuleObject.put("type", policyRule.getType());
                policyRuleObject.put("name", policyRule.getName());
                policyRules.add(policyRuleObject);
            }
            result.put("policyRules", policyRules);
        }
        if (includes.contains("properties")) {
            Map<String,Object> properties = new LinkedHashMap<>();
            for (SourceRootProperty property : sourceRoot.getProperties()) {
                // Encrypted properties are left out entirely rather than sent with a blank value.
                // This keeps a GET body that is sent back as a PUT from overwriting them.
                if (!property.isEncrypted()) properties.put(property.getName(), property.getValue());
            }
            result.put("properties", properties);
        }
        return result;
    }

    /**
     * Keys: id, nodeId, nodeName, definitionId, status, loopIndex, branchId, token, visible,
     * duration, results and deferredResults (name/value maps, the PUT shape), executionId.
     * Includes: details, messages ([{type, text, createdAt}]).
     */
    public Map<String,Object> toJsonObject(Task task, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("id", task.getId());
        result.put("nodeId", task.getNodeId());
        result.put("nodeName", task.getNodeName());
        result.put("definitionId", task.getDefinitionId());
        result.put("status", task.getStatus());
        result.put("loopIndex", task.getLoopIndex());
        result.put("branchId", task.getBranchId());
        result.put("token", task.getToken());
        result.put("visible", task.getVisible());
        result.put("duration", task.getDuration());
        result.put("results", task.getResultsMap());
        result.put("deferredResults", task.getDeferredResultsMap());
        // A task detached from a run gives a null executionId instead of failing.
        result.put("executionId", task.getExecution() == null ? null : task.getExecution().getId());
        putDetails(result, task, includes);
        if (includes.contains("messages")) {
            List<Map<String,Object>> messages = new ArrayList<>();
            for (TaskMessage message : task.getMessages()) {
                Map<String,Object> messageObject = new LinkedHashMap<>();
                messageObject.put("type", message.getType());
                messageObject.put("text", message.getText());
                messageObject.put("createdAt", format(message.getCreatedAt()));
                messages.add(messageObject);
            }
            result.put("messages", messages);
        }
        return result;
    }

    /**
     * Keys of an error: id, status, type, relatedItem1Id, relatedItem1Type, relatedItem2Id,
     * relatedItem2Type, and of its run (null for system errors): executionId,
     * executionSourceId, sourceRootName, treeId, treeName, treeSourceGroup. Includes:
     * details, engineIdentification, text, messages ([{text, createdAt, createdBy}]).
     * The map is mutable (the error controllers add the resolution to it).
     */
    public Map<String,Object> toJsonObject(TaskException taskException, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("id", taskException.getId());
        result.put("status", taskException.getStatus());
        result.put("type", taskException.getType());
        result.put("relatedItem1Id", taskException.getRelatedItem1Id());
        result.put("relatedItem1Type", taskException.getRelatedItem1Type());
        result.put("relatedItem2Id", taskException.getRelatedItem2Id());
        result.put("relatedItem2Type", taskException.getRelatedItem2Type());
        Execution run = taskException.getExecution();
        // A system error has no run, so these keys and the tree keys are null but still present.
        result.put("executionId", run == null ? null : run.getId());
        result.put("executionSourceId", run == null ? null : run.getSourceId());
        putTreeKeys(result, run == null ? null : run.getTree());
        // Errors carry no tree type
        result.remove("treeType");
        putDetails(result, taskException, includes);
        if (includes.contains("engineIdentification")) {
            result.put("engineIdentification", taskException.getEngineIdentification());
        }
        if (includes.contains("text")) {
            result.put("text", taskException.getText());
        }
        if (includes.contains("messages")) {
            List<Map<String,Object>> messages = new ArrayList<>();
            for (TaskExceptionMessage message : taskException.getMessages()) {
                Map<String,Object> messageObject = new LinkedHashMap<>();
                messageObject.put("text", message.getText());
                messageObject.put("createdAt", format(message.getCreatedAt()));
                messageObject.put("createdBy", message.getCreatedBy());
                messages.add(messageObject);
            }
            result.put("messages", messages);
        }
        return result;
    }

    /**
     * The base keys of a handler (see {@link #toJsonObject(TaskHandler, String)}).
     */
    public Map<String,Object> toJsonObject(TaskHandler handler) throws AdapterException {
        return toJsonObject(handler, null);
    }

    /**
     * Keys: definitionId, definitionName, definitionVersion, name, description, status
     * (Active or Paused), type (Integrated, Stored or Tree). Includes: details (with
     * zipChangedAt), categories ([{name}], the PUT shape), properties (a name/value map,
     * the PUT shape, without the encrypted properties), parameters and results (read
     * from the definition), deferrable, visible, handlerTemplate, audits.
     */
    public Map<String,Object> toJsonObject(TaskHandler handler, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("definitionId", handler.getDefinitionId());
        // The definition name and version are emitted only when the handler has a definition id;
        // otherwise both are null without calling their getters.
        result.put("definitionName", handler.getDefinitionId() == null ? null : handler.getDefinitionName());
        result.put("definitionVersion", handler.getDefinitionId() == null ? null : handler.getDefinitionVersion());
        result.put("name", handler.getName());
        result.put("description", handler.getDescription());
        result.put("status", handler.getStatus());
        result.put("type", handler.getType());
        // Here putDetails runs inside the "details" check so that zipChangedAt follows the created
        // and updated stamps in key order. It is absent whenever details are not included.
        if (includes.contains("details")) {
            putDetails(result, handler, includes);
            result.put("zipChangedAt", format(handler.getZipChangedAt()));
        }
        if (includes.contains("categories")) {
            result.put("categories", objects(handler.getCategories(), "name", Category::getName));
        }
        if (includes.contains("properties")) {
            Map<String,Object> properties = new LinkedHashMap<>();
            for (TaskHandlerProperty property : handler.getProperties()) {
                // As with sources, encrypted handler properties are dropped from the map, not
                // masked.
                if (!property.isEncrypted()) properties.put(property.getName(), property.getValue());
            }
            result.put("properties", properties);
        }
        // Without a non-blank definition, parameters and results come back as empty lists, while
        // deferrable, visible and handlerTemplate come back as null. The flags are then never
        // parsed.
        boolean hasDefinition = StringUtils.isNotBlank(handler.getXml());
        if (includes.contains("parameters")) {
            result.put("parameters", hasDefinition ? handler.getParametersFromXml() : new ArrayList<>());
        }
        if (includes.contains("results")) {
            result.put("results", hasDefinition ? handler.getResultsFromXml() : new ArrayList<>());
        }
        if (includes.contains("deferrable")) {
            result.put("deferrable", hasDefinition ? definitionFlag(handler.getXml(), "deferrable") : null);
        }
        if (includes.contains("visible")) {
            result.put("visible", hasDefinition ? definitionFlag(handler.getXml(), "visible") : null);
        }
        if (includes.contains("handlerTemplate")) {
            result.put("handlerTemplate", hasDefinition ? handler.getHandlerTemplate() : null);
        }
        if (includes.contains("audits")) {
            List<Map<String,Object>> audits = new ArrayList<>();
            for (TaskHandlerAudit audit : handler.getAudits()) {
                Map<String,Object> auditObject = new LinkedHashMap<>();
                auditObject.put("field", audit.getField());
                auditObject.put("previousValue", audit.getPreviousValue());
                auditObject.put("currentValue", audit.getCurrentValue());
                auditObject.put("displayMessage", audit.getDisplayMessage());
                auditObject.put("createdAt", format(audit.getCreatedAt()));
                auditObject.put("createdBy", audit.getCreatedBy());
                audits.add(auditObject);
            }
            result.put("audits", audits);
        }
        return result;
    }

    /**
     * Keys: title ("source :: group :: name"), sourceName, sourceGroup, name, type, status,
     * definitionId, ownerEmail, notes, versionId (the commit index, as text, that a PUT
     * changing the definition may give back). Includes: details, treeJson, treeXml,
     * inputs ([{name, description, defaultValue, required}]) and outputs
     * ([{name, description}]) of routines, categories (names); the PUT shapes.
     * @param includes values of the include parameter (an element may be null)
     */
    public Map<String,Object> toJsonObject(Tree tree, Engine engine, String... includes) throws AdapterException {
        Set<String> includeSet = new LinkedHashSet<>();
        if (includes != null) {
            // A null array or a null element contributes no parts, because includes(null) returns
            // an empty set. The parts of all elements are merged, so new String[] {"details",
            // "treeXml,inputs"} asks for three parts.
            for (String include : includes) includeSet.addAll(includes(include));
        }
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("title", tree.getTitle());
        result.put("sourceName", tree.getSourceRoot() == null ? null : tree.getSourceRoot().getName());
        result.put("sourceGroup", tree.getSourceGroup());
        result.put("name", tree.getName());
        result.put("type", tree.getType());
        result.put("status", tree.getStatus());
        result.put("definitionId", tree.getDefinitionId());
        result.put("ownerEmail", tree.getOwnerEmail());
        result.put("notes", tree.getNotes());
        // The commit index is sent as text; for example, index 42 gives "42". A tree with no
        // commit index gives null.
        result.put("versionId", tree.getCommitIndex() == null ? null : tree.getCommitIndex().toString());
        putDetails(result, tree, includeSet);
        // Only treeJson, inputs and outputs depend on a non-blank definition. treeXml is emitted
        // as stored, even when it is null or blank.
        boolean hasDefinition = StringUtils.isNotBlank(tree.getXml());
        if (includeSet.contains("treeJson")) {
            // A tree without a definition yields a null treeJson, so no JSON conversion is
            // attempted on blank XML.
            result.put("treeJson", hasDefinition ? new TreeJsonFormat(tree).toJson() : null);
        }
        if (includeSet.contains("treeXml")) {
            result.put("treeXml", tree.getXml());
        }
        if (includeSet.contains("inputs")) {
            List<Map<String,Object>> inputs = new ArrayList<>();
            // Without a definition, inputs stays an empty list rather than null, which keeps the
            // shape a PUT expects.
            if (hasDefinition) {
                for (Tree.SubtreeParameter parameter : tree.getSubtreeParameters()) {
                    Map<String,Object> input = new LinkedHashMap<>();
                    input.put("name", parameter.getName());
                    input.put("description", parameter.getDescription());
                    input.put("defaultValue", parameter.getDefaultValue());
                    input.put("required", parameter.isRequired());
                    inputs.add(input);
                }
            }
            result.put("inputs", inputs);
        }
        if (includeSet.contains("outputs")) {
            List<Map<String,Object>> outputs = new ArrayList<>();
            // As with inputs, a tree without a definition gives an empty list here.
            if (hasDefinition) {
                for (Tree.SubtreeResult subtreeResult : tree.getSubtreeResults()) {
                    Map<String,Object> output = new LinkedHashMap<>();
                    output.put("name", subtreeResult.getName());
                    output.put("description", subtreeResult.getDescription());
                    outputs.add(output);
                }
            }
            result.put("outputs", outputs);
        }
        if (includeSet.contains("categories")) {
            result.put("categories", values(tree.getCategories(), Category::getName));
        }
        return result;
    }

    /**
     * Keys of a trigger: id, action, status, nodeId, nodeName, loopIndex, branchId, token,
     * message, originator, managementAction, selectionCriterion, scheduledAt, flags, and
     * of its run: executionId, executionSourceId, sourceRootName, treeId, treeName,
     * treeSourceGroup, treeType. Includes: details, results (a name/value map).
     */
    public Map<String,Object> toJsonObject(Trigger trigger, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("id", trigger.getId());
        result.put("action", trigger.getAction());
        result.put("status", trigger.getStatus());
        result.put("nodeId", trigger.getNodeId());
        result.put("nodeName", trigger.getNodeName());
        result.put("loopIndex", trigger.getLoopIndex());
        result.put("branchId", trigger.getBranchId());
        result.put("token", trigger.getToken());
        result.put("message", trigger.getMessage());
        result.put("originator", trigger.getOriginator());
        result.put("managementAction", trigger.getManagementAction());
        result.put("selectionCriterion", trigger.getSelectionCriterion());
        result.put("scheduledAt", format(trigger.getScheduledAt()));
        result.put("flags", trigger.getFlags());
        Execution run = trigger.getExecution();
        result.put("executionId", run == null ? null : run.getId());
        result.put("executionSourceId", run == null ? null : run.getSourceId());
        putTreeKeys(result, run == null ? null : run.getTree());
        putDetails(result, trigger, includes);
        if (includes.contains("results")) {
            // The trigger's raw results go through the same conversion as a task's, so both render
            // as the same name/value map.
            result.put("results", Task.getResultsMap(trigger.getResults()));
        }
        return result;
    }

    /**
     * Keys: loginId (never the password). Includes: details, groups ([{name}], the POST
     * and PUT shape).
     */
    public Map<String,Object> toJsonObject(User user, String include) throws AdapterException {
        Set<String> includes = includes(include);
        Map<String,Object> result = new LinkedHashMap<>();
        result.put("loginId", user.getLoginId());
        putDetails(result, user, includes);
        if (includes.contains("groups")) {
            result.put("groups", objects(user.getGroups(), "name", Group::getName));
        }
        return result;
    }

    /*---------------------------------------------------------------------------------------------
     * Private Helper Methods
     *-------------------------------------------------------------------------------------------*/

    /**
     * The parts named by an include parameter: comma-separated, trimmed, blanks dropped.
     */
    private static Set<String> includes(String include) {
        // A LinkedHashSet gives constant-time contains() checks and keeps the order in which parts
        // were named.
        Set<String> result = new LinkedHashSet<>();
        if (include != null) {
            for (String part : include.split(",")) {
                // The blank test comes before the trim, so parts like "" or "  " are dropped and
                // never added as an empty name. For example, "details, tasks,,details" gives
                // {details, tasks}: duplicates collapse and the first-seen order is kept. Part
                // names are matched case-sensitively.
                if (StringUtils.isNotBlank(part)) result.add(part.trim());
            }
        }
        return result;
    }

    /**
     * Adds the id (unless it is already a base key) and the created and updated stamps
     * when "details" is included.
     */
    private static void putDetails(Map<String,Object> result, BaseModel record, Set<String> includes) {
        if (includes.contains("details")) {
            // Runs, tasks, errors and triggers already put "id" first among their base keys.
            // Skipping the put keeps that key and its position, and the other records gain the id
            // only through "details".
            if (!result.containsKey("id")) result.put("id", record.getId());
            result.put("createdAt", format(record.getCreatedAt()));
            result.put("createdBy", record.getCreatedBy());
            result.put("updatedAt", format(record.getUpdatedAt()));
            result.put("updatedBy", record.getUpdatedBy());
        }
    }

    /**
     * Adds the keys of a run's tree: sourceRootName, treeId, treeName, treeSourceGroup, treeType.
     */
    private static void putTreeKeys(Map<String,Object> result, Tree tree) {
        // The tree keys are always present, null when there is no run or tree, so every run,
        // trigger and error object has the same key set. The source name is also null when the
        // tree has no source root.
        result.put("sourceRootName", tree == null || tree.getSourceRoot() == null ? null : tree.getSourceRoot().getName());
        result.put("treeId", tree == null ? null : tree.getId());
        result.put("treeName", tree == null ? null : tree.getName());
        result.put("treeSourceGroup", tree == null ? null : tree.getSourceGroup());
        result.put("treeType", tree == null ? null : tree.getType());
    }

    private static String format(Date date) {
        // A null date stays null, so stamps that were never set come out as JSON null rather than
        // failing.
        return date == null ? null : InstantUtils.format(date.toInstant());
    }

    /**
     * The value of each record (e.g. its name), in order.
     */
    private static <T> List<Object> values(Collection<T> records, Function<T,Object> value) {
        List<Object> result = new ArrayList<>();
        // A record whose value is null adds a null entry, so the output list always has the same
        // length and order as the input.
        for (T record : records) result.add(value.apply(record));
        return result;
    }

    /**
     * An object {key: value} for each record (e.g. [{name}]), in order.
     */
    private static <T> List<Map<String,Object>> objects(Collection<T> records, String key, Function<T,Object> value) {
        List<Map<String,Object>> result = new ArrayList<>();
        // Each record gets its own one-key map, so {key: value} objects are never shared between
        // entries.
        for (T record : records) {
            Map<String,Object> object = new LinkedHashMap<>();
            object.put(key, value.apply(record));
            result.add(object);
        }
        return result;
    }

    /**
     * A true/false element of a handler definition ({@code taskDefinition/<name>}), null
     * when the definition has none.
     */
    private static Boolean definitionFlag(String definitionXml, String name) {
        // The definition is parsed again on every call, so asking for both deferrable and visible
        // parses it twice. The relative path, read from the document node, matches only when the
        // root element is named taskDefinition.
        Node node = (Node) XmlUtils.query(XmlUtils.buildDocument(definitionXml), "taskDefinition/" + name, XPathConstants.NODE);
        // Boolean.valueOf gives true only for "true" in any letter case and false for anything
        // else, including an empty element. The trim lets a value written on its own line, such as
        // "\n  true\n", still read as true. Only a missing element gives null.
        return node == null ? null : Boolean.valueOf(node.getTextContent().trim());
    }
}
