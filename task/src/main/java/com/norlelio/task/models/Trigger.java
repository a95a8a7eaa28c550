package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Trigger is a model class representing a request to the engine to process a
 * node of a run: visit it (Root), complete its deferred task (Complete) or
 * update it (Update). The engine takes New and Unpaused triggers whose
 * scheduled time has come. A trigger whose processing failed is named by the
 * error it raised; resolving the error sets its management action.
 */
@Entity(name = "triggers")
@Table(name = "triggers")
public class Trigger extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Action {
        public static final String COMPLETE = "Complete";
        public static final String ROOT = "Root";
        public static final String UPDATE = "Update";

        /**
         * Each call builds a new mutable list, so callers can change it without affecting anyone
         * else.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(COMPLETE);
                add(ROOT);
                add(UPDATE);
            }};
        }
    }

    /**
     * The actions that resolve the error a trigger raised: "Retry Task" visits
     * the node again, "Skip Task" closes its task without running the handler
     * and follows its connectors, "Do Nothing" leaves the run as it is.
     */
    public static class ManagementAction {
        public static final String DO_NOTHING = "Do Nothing";
        public static final String RETRY_TASK = "Retry Task";
        public static final String SKIP_TASK = "Skip Task";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(DO_NOTHING);
                add(RETRY_TASK);
                add(SKIP_TASK);
            }};
        }
    }

    public static class Status {
        public static final String CLOSED = "Closed";
        public static final String FAILED = "Failed";
        public static final String NEW = "New";
        public static final String PAUSED = "Paused";
        public static final String UNPAUSED = "Unpaused";
        public static final String WORK_IN_PROGRESS = "Work In Progress";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(CLOSED);
                add(FAILED);
                add(NEW);
                add(PAUSED);
                add(UNPAUSED);
                add(WORK_IN_PROGRESS);
            }};
        }
    }

    /**
     * The flag set on a trigger paused because the handler of its node is paused.
     */
    public static final String PAUSED_HANDLER_FLAG = "PausedHandler";

    /**
     * The management actions available to resolve each type of error.
     */
    public static final Map<String,List<String>> ERROR_TYPE_TO_ACTIONS = Collections.unmodifiableMap(
        new LinkedHashMap<String,List<String>>() {{
            // Every error type offers Do Nothing. Skip Task is offered only for handler and node
            // parameter errors. Missing tree and polling errors offer nothing else. A type not
            // listed here gets null from get, not an empty list. Both the map and its lists are
            // unmodifiable.
            put(TaskException.Type.CONNECTOR_ERROR, actions(ManagementAction.DO_NOTHING, ManagementAction.RETRY_TASK));
            put(TaskException.Type.HANDLER_ERROR, actions(ManagementAction.DO_NOTHING, ManagementAction.RETRY_TASK, ManagementAction.SKIP_TASK));
            put(TaskException.Type.NODE_PARAMETER_ERROR, actions(ManagementAction.DO_NOTHING, ManagementAction.RETRY_TASK, ManagementAction.SKIP_TASK));
            put(TaskException.Type.TREE_ERROR, actions(ManagementAction.DO_NOTHING, ManagementAction.RETRY_TASK));
            put(TaskException.Type.MISSING_TREE_ERROR, actions(ManagementAction.DO_NOTHING));
            put(TaskException.Type.POLLING_ERROR, actions(ManagementAction.DO_NOTHING));
            put(TaskException.Type.PROCESSING_ERROR, actions(ManagementAction.DO_NOTHING, ManagementAction.RETRY_TASK));
        }});

    /**
     * Arrays.asList only wraps the varargs array. The unmodifiable view also blocks set, so
     * entries of the shared map cannot be changed.
     */
    private static List<String> actions(String... actions) {
        return Collections.unmodifiableList(Arrays.asList(actions));
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(Trigger.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(Trigger.class, "Created By");
    public static final Field ID          = new Field(Trigger.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(Trigger.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(Trigger.class, "Updated By");

    // Model specific field constants
    public static final Field ACTION = new Field(Trigger.class, "Action");
    public static final Field BRANCH_ID = new Field(Trigger.class, "Branch Id", Long.class);
    public static final Field FLAGS = new Field(Trigger.class, "Flags");
    public static final Field LOOP_INDEX = new Field(Trigger.class, "Loop Index");
    public static final Field MANAGEMENT_ACTION = new Field(Trigger.class, "Management Action");
    public static final Field NODE_ID = new Field(Trigger.class, "Node Id");
    public static final Field NODE_NAME = new Field(Trigger.class, "Node Name");
    public static final Field SCHEDULED_AT = new Field(Trigger.class, "Scheduled At", Date.class);
    public static final Field SELECTION_CRITERION = new Field(Trigger.class, "Selection Criterion");
    public static final Field STATUS = new Field(Trigger.class, "Status");
    public static final Field TOKEN = new Field(Trigger.class, "Token");

    // Association field constants
    public static final Field EXECUTION_ID = new Field(Trigger.class, "Execution Id", "execution.id", Long.class);
    public static final Field EXECUTION_SOURCE_ID = new Field(Trigger.class, "Execution Source Id", "execution.sourceId");
    public static final Field SOURCE_ROOT_NAME = new Field(Trigger.class, "Source Root Name", "execution.tree.sourceRoot.name");
    public static final Field TREE_ID = new Field(Trigger.class, "Tree Id", "execution.tree.id", Long.class);
    public static final Field TREE_IS_ACTIVE = new Field(Trigger.class, "Tree Is Active", "execution.tree.active", Boolean.class);
    public static final Field TREE_NAME = new Field(Trigger.class, "Tree Name", "execution.tree.name");
    public static final Field TREE_SOURCE_GROUP = new Field(Trigger.class, "Tree Source Group", "execution.tree.sourceGroup");
    public static final Field TREE_TYPE = new Field(Trigger.class, "Tree Type", "execution.tree.type");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public Trigger() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "triggers_id_seq", sequenceName = "triggers_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "triggers_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    @NotBlank
    @AllowedValues(value = {Action.COMPLETE, Action.ROOT, Action.UPDATE})
    private String action;

    @Column(name = "action", nullable = false)
    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = defaultSetter(action);
    }

    private Long branchId;

    /**
     * @return The id of the branch head trigger (an Update trigger) of the
     * update branch the node is on; null when it is not on an update branch.
     */
    @Column(name = "branch_id")
    public Long getBranchId() {
        return this.branchId;
    }

    public void setBranchId(Long branchId) {
        this.branchId = branchId;
    }

    /**
     * Holds values such as PAUSED_HANDLER_FLAG, at most 255 characters.
     */
    @Size(max=255)
    private String flags;

    /**
     * @return Flags explaining the status, e.g. "PausedHandler".
     */
    @Column(name = "flags")
    public String getFlags() {
        return this.flags;
    }

    public void setFlags(String flags) {
        this.flags = defaultSetter(flags);
    }

    /**
     * "/" marks a node outside any loop. The value must not be blank, so clearing it fails
     * validation rather than meaning "not in a loop".
     */
    @NotBlank
    @Size(min=1,max=128)
    private String loopIndex = "/";

    /**
     * @return The loop index of the node. Default: "/" (not in a loop)
     */
    @Column(name = "loop_index", nullable = false)
    public String getLoopIndex() {
        return this.loopIndex;
    }

    public void setLoopIndex(String loopIndex) {
        this.loopIndex = defaultSetter(loopIndex);
    }

    /**
     * Must be one of the three management actions. This check does not restrict it to the actions
     * ERROR_TYPE_TO_ACTIONS offers for the error's type.
     */
    @AllowedValues(value = {ManagementAction.DO_NOTHING, ManagementAction.RETRY_TASK, ManagementAction.SKIP_TASK})
    private String managementAction;

    @Column(name = "management_action")
    public String getManagementAction() {
        return this.managementAction;
    }

    public void setManagementAction(String managementAction) {
        this.managementAction = defaultSetter(managementAction);
    }

    private String message;

    @Column(name = "message")
    @Lob
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = defaultSetter(message);
    }

    @NotBlank
    @Size(min=1,max=128)
    private String nodeId;

    @Column(name = "node_id", nullable = false)
    public String getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = defaultSetter(nodeId);
    }

    @Size(max=128)
    private String nodeName;

    @Column(name = "node_name")
    public String getNodeName() {
        return this.nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = defaultSetter(nodeName);
    }

    @Size(max=1024)
    private String originator;

    /**
     * @return A description of what created this trigger.
     */
    @Column(name = "originator", length = 1024)
    public String getOriginator() {
        return this.originator;
    }

    public void setOriginator(String originator) {
        this.originator = defaultSetter(originator);
    }

    private String results;

    /**
     * @return The results given to complete a deferred task (results XML).
     */
    @Column(name = "results")
    @Lob
    public String getResults() {
        return this.results;
    }

    public void setResults(String results) {
        this.results = defaultSetter(results);
    }

    /**
     * Defaults to construction time, so a new trigger is due at once unless it is rescheduled. A
     * later date delays it.
     */
    @NotNull
    private Date scheduledAt = new Date();

    /**
     * @return When the trigger may be processed. Default: when it was built
     */
    @Column(name = "scheduled_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getScheduledAt() {
        return this.scheduledAt;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    @Size(max=255)
    private String selectionCriterion;

    /**
     * @return The criterion that selects the engines allowed to process this trigger.
     */
    @Column(name = "selection_criterion")
    public String getSelectionCriterion() {
        return this.selectionCriterion;
    }

    public void setSelectionCriterion(String selectionCriterion) {
        this.selectionCriterion = defaultSetter(selectionCriterion);
    }

    /**
     * Starts as New, one of the statuses the engine takes once scheduledAt has passed. Unlike
     * action, the column has no NOT NULL constraint.
     */
    @AllowedValues(value = {Status.CLOSED, Status.FAILED, Status.NEW, Status.PAUSED, Status.UNPAUSED, Status.WORK_IN_PROGRESS})
    private String status = Status.NEW;

    /**
     * @return The status of this Trigger. Default: Status.NEW
     */
    @Column(name = "status")
    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    @Size(max=128)
    private String token;

    /**
     * @return The token of the deferred task to complete or update.
     */
    @Column(name = "token")
    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = defaultSetter(token);
    }

    @NotNull
    Execution execution;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="execution_id", nullable=false)
    public Execution getExecution() {
        return this.execution;
    }

    public void setExecution(Execution execution) {
        if (execution != null) addToParent(execution.triggers, this);
        this.execution = execution;
    }

}
