/*
 * Maps a row of task_exceptions, an error record. @AllowedValues limits its type and status
 * strings to the constants in the nested Type and Status classes. It carries two loose
 * related-item id/type pairs and an optional link to an Execution. Messages hang off it as owned
 * TaskExceptionMessage rows, and setMessages and setExecution keep each association's two sides in
 * step through the child's setter or the parent's list. Association Field constants reach into the
 * execution and its tree by dotted paths, so queries can filter errors by run, tree or source
 * root.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * TaskException is a model class representing an error (an "error" in the
 * API). Run errors belong to an Execution and name the failed trigger
 * (related item 1, a "KineticTask::Models::ManagementTrigger") and the node
 * (related item 2, a "KineticTask::Models::Tree::Node"). System errors have no
 * Execution.
 */
@Entity(name = "task_exceptions")
@Table(name = "task_exceptions")
public class TaskException extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String HANDLED = "Handled";

        /**
         * Double-brace initialization builds a new anonymous ArrayList subclass on each call, so
         * callers get a fresh, mutable list in the order Active, Handled.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ACTIVE);
                add(HANDLED);
            }};
        }
    }

    /**
     * The types of errors. getValues() lists the run error types; the system
     * error types are those of errors without a run.
     */
    public static class Type {
        // Run errors
        public static final String CONNECTOR_ERROR = "Connector Error";
        public static final String HANDLER_ERROR = "Handler Error";
        public static final String NODE_PARAMETER_ERROR = "Node Parameter Error";
        public static final String TREE_ERROR = "Tree Error";
        // System errors
        public static final String MISSING_TREE_ERROR = "Missing Tree Error";
        public static final String POLLING_ERROR = "Polling Error";
        public static final String PROCESSING_ERROR = "Processing Error";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(CONNECTOR_ERROR);
                add(HANDLER_ERROR);
                add(NODE_PARAMETER_ERROR);
                add(TREE_ERROR);
            }};
        }
    }

    /**
     * The types of the related items.
     */
    public static class RelatedItemType {
        /**
         * These strings go into relatedItem1Type and relatedItem2Type. The matching id columns are
         * plain strings, and no JPA relation ties them to a row.
         */
        public static final String MANAGEMENT_TRIGGER = "KineticTask::Models::ManagementTrigger";
        public static final String NODE = "KineticTask::Models::Tree::Node";
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(TaskException.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(TaskException.class, "Created By");
    public static final Field ID          = new Field(TaskException.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(TaskException.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(TaskException.class, "Updated By");

    // Model specific field constants
    public static final Field ENGINE_IDENTIFICATION = new Field(TaskException.class, "Engine Identification");
    public static final Field RELATED_ITEM1_ID = new Field(TaskException.class, "Related Item1 Id");
    public static final Field RELATED_ITEM1_TYPE = new Field(TaskException.class, "Related Item1 Type");
    public static final Field RELATED_ITEM2_ID = new Field(TaskException.class, "Related Item2 Id");
    public static final Field RELATED_ITEM2_TYPE = new Field(TaskException.class, "Related Item2 Type");
    public static final Field STATUS = new Field(TaskException.class, "Status");
    public static final Field TYPE = new Field(TaskException.class, "Type");

    // Association field constants
    public static final Field EXECUTION_ID = new Field(TaskException.class, "Execution Id", "execution.id", Long.class);
    /**
     * Three-argument Fields name a dotted property path from this entity; for example,
     * SOURCE_ROOT_NAME walks execution, then tree, then sourceRoot, then name. EXECUTION_ID and
     * TREE_ID also pass Long as the value type.
     */
    public static final Field EXECUTION_SOURCE_ID = new Field(TaskException.class, "Execution Source Id", "execution.sourceId");
    public static final Field SOURCE_ROOT_NAME = new Field(TaskException.class, "Source Root Name", "execution.tree.sourceRoot.name");
    public static final Field TREE_ID = new Field(TaskException.class, "Tree Id", "execution.tree.id", Long.class);
    public static final Field TREE_NAME = new Field(TaskException.class, "Tree Name", "execution.tree.name");
    public static final Field TREE_SOURCE_GROUP = new Field(TaskException.class, "Tree Source Group", "execution.tree.sourceGroup");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public TaskException() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "task_exceptions_id_seq", sequenceName = "task_exceptions_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_exceptions_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    /**
     * Optional and up to 255 characters, while the related-item columns allow 128.
     */
    @Size(max=255)
    private String engineIdentification;

    /**
     * @return The identification of the engine (host and process) that raised the error.
     */
    @Column(name = "engine_identification")
    public String getEngineIdentification() {
        return this.engineIdentification;
    }

    public void setEngineIdentification(String engineIdentification) {
        this.engineIdentification = defaultSetter(engineIdentification);
    }

    @Size(max=128)
    private String relatedItem1Id;

    @Column(name = "related_item1_id")
    public String getRelatedItem1Id() {
        return this.relatedItem1Id;
    }

    public void setRelatedItem1Id(String relatedItem1Id) {
        this.relatedItem1Id = defaultSetter(relatedItem1Id);
    }

    @Size(max=128)
    private String relatedItem1Type;

    @Column(name = "related_item1_type")
    public String getRelatedItem1Type() {
        return this.relatedItem1Type;
    }

    public void setRelatedItem1Type(String relatedItem1Type) {
        this.relatedItem1Type = defaultSetter(relatedItem1Type);
    }

    @Size(max=128)
    private String relatedItem2Id;

    @Column(name = "related_item2_id")
    public String getRelatedItem2Id() {
        return this.relatedItem2Id;
    }

    public void setRelatedItem2Id(String relatedItem2Id) {
        this.relatedItem2Id = defaultSetter(relatedItem2Id);
    }

    @Size(max=128)
    private String relatedItem2Type;

    @Column(name = "related_item2_type")
    public String getRelatedItem2Type() {
        return this.relatedItem2Type;
    }

    public void setRelatedItem2Type(String relatedItem2Type) {
        this.relatedItem2Type = defaultSetter(relatedItem2Type);
    }

    @AllowedValues(value = {Status.ACTIVE, Status.HANDLED})
    private String status = Status.ACTIVE;

    /**
     * @return The status of this TaskException. Default: Status.ACTIVE
     */
    @Column(name = "status")
    public String getStatus() {
        return this.status;
    }

    /**
     * No transition rule is checked here; moving from Active to Handled, or back, is left to
     * callers.
     */
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    private String text;

    /**
     * @return The error message (and details such as a backtrace).
     */
    @Column(name = "text")
    @Lob
    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = defaultSetter(text);
    }

    /**
     * Required, and limited to all seven Type constants, run and system alike, which is wider than
     * Type.getValues().
     */
    @NotBlank
    @AllowedValues(value = {Type.CONNECTOR_ERROR, Type.HANDLER_ERROR, Type.NODE_PARAMETER_ERROR, Type.TREE_ERROR,
        Type.MISSING_TREE_ERROR, Type.POLLING_ERROR, Type.PROCESSING_ERROR})
    private String type;

    @Column(name = "type", nullable = false)
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    Execution execution;

    /**
     * @return The run of this error; null for a system error.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="execution_id")
    public Execution getExecution() {
        // Lazy: the Execution is loaded on first access, which needs an open session.
        return this.execution;
    }

    public void setExecution(Execution execution) {
        // A non-null execution first gets this error added to its taskExceptions list through
        // addToParent, and then the field is set. A null only clears this side and leaves the
        // previous execution's list as it was.
        if (execution != null) addToParent(execution.taskExceptions, this);
        this.execution = execution;
    }

    /**
     * Owned messages: cascade ALL saves them with the error, orphanRemoval deletes any dropped
     * from the list, and TaskExceptionMessage.taskException holds the foreign key; ordering by id
     * puts the oldest first.
     */
    List<TaskExceptionMessage> messages = new ArrayList<TaskExceptionMessage>(0);

    /**
     * @return The messages of this error, oldest first.
     */
    @OneToMany(targetEntity=TaskExceptionMessage.class, mappedBy="taskException", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<TaskExceptionMessage> getMessages() {
        return this.messages;
    }

    public void setMessages(TaskExceptionMessage... messages) {
        // Copied into a new ArrayList because Arrays.asList is fixed-size and may become
        // this.messages.
        setMessages(new ArrayList<TaskExceptionMessage>(Arrays.asList(messages)));
    }

    public void setMessages(List<TaskExceptionMessage> messages) {
        // Guards against the caller passing the current list back, which clear() followed by
        // addAll would empty.
        if (messages != this.messages) {
            // Replaces the contents of a Hibernate-managed collection in place, so the same
            // instance stays attached for orphanRemoval; a plain list is swapped outright.
            if (isHibernateCollection(this.messages)) {
                this.messages.clear();
                this.messages.addAll(messages);
            }
            else this.messages = messages;
        }
        if (isNonHibernateCollection(messages)) {
            for (TaskExceptionMessage message : messages) {
                // Sets the owning side for each message; setTaskException in turn passes
                // this.messages to addToParent.
                message.setTaskException(this);
            }
        }
    }

}
