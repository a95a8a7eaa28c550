/*
 * Maps one run of a tree to the executions table, with its query field constants, status values
 * and child collections. A run links to its tree and optional source data through associations,
 * but to its parent and originating runs only through plain id columns. The audits, task
 * exceptions, tasks and triggers are one-to-many lists owned by the child side. Each of their
 * setters keeps an already managed list object in place and points each element of a plain list
 * back at this run, so these lists are best replaced through the setters.
 */
package com.norlelio.task.models;

import com.norlelio.kql.Order;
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
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Execution is a model class representing a run of a Tree. Its tasks are the
 * visited nodes and its triggers the requests to visit them. A routine run
 * started by a tree call node has the token of the calling task and the ids
 * of its parent run and of the run that started the chain of calls.
 */
@Entity(name = "executions")
@Table(name = "executions")
public class Execution extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Status {
        public static final String COMPLETED = "Completed";
        public static final String STARTED = "Started";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(COMPLETED);
                add(STARTED);
            }};
        }
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(Execution.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(Execution.class, "Created By");
    public static final Field ID          = new Field(Execution.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(Execution.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(Execution.class, "Updated By");

    // Model specific field constants
    public static final Field ORIGINATING_EXECUTION_ID = new Field(Execution.class, "Originating Execution Id", Long.class);
    public static final Field PARENT_EXECUTION_ID = new Field(Execution.class, "Parent Execution Id", Long.class);
    public static final Field SOURCE_ID = new Field(Execution.class, "Source Id");
    public static final Field STATUS = new Field(Execution.class, "Status");
    public static final Field TOKEN = new Field(Execution.class, "Token");

    // Association field constants
    public static final Field SOURCE_ROOT_NAME = new Field(Execution.class, "Source Root Name", "tree.sourceRoot.name");
    /**
     * Association constants carry a dotted path through the tree association: "Tree Name" reads
     * tree.name, and "Source Root Name" goes one step further through tree.sourceRoot.name, the
     * same route getSourceRoot takes.
     */
    public static final Field TREE_ID = new Field(Execution.class, "Tree Id", "tree.id", Long.class);
    public static final Field TREE_IS_ACTIVE = new Field(Execution.class, "Tree Is Active", "tree.active", Boolean.class);
    public static final Field TREE_NAME = new Field(Execution.class, "Tree Name", "tree.name");
    public static final Field TREE_SOURCE_GROUP = new Field(Execution.class, "Tree Source Group", "tree.sourceGroup");
    public static final Field TREE_TYPE = new Field(Execution.class, "Tree Type", "tree.type");

    // Newest runs first
    public static final Order DEFAULT_SORT_ORDER = new Order(ID.descending);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public Execution() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    /**
     * The mapping annotations sit on the getters, so JPA uses property access for this entity. The
     * provider reads and writes every column through these accessors, and the setters also run
     * when a row is loaded. Ids come from the executions_id_seq sequence.
     */
    @Override
    @Id
    @SequenceGenerator(name = "executions_id_seq", sequenceName = "executions_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "executions_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    private String inputs;

    /**
     * @return The inputs of a routine run: {@code <inputs><input name="..">value</input>...</inputs>}
     */
    @Column(name = "inputs")
    @Lob
    public String getInputs() {
        return this.inputs;
    }

    public void setInputs(String inputs) {
        this.inputs = defaultSetter(inputs);
    }

    /**
     * Kept as a plain id rather than an association, so loading a run never fetches its
     * originating or parent run and the mapping cascades nothing to them. Both ids start null and
     * are only set by callers.
     */
    private Long originatingExecutionId;

    @Column(name = "originating_execution_id")
    public Long getOriginatingExecutionId() {
        return this.originatingExecutionId;
    }

    public void setOriginatingExecutionId(Long originatingExecutionId) {
        this.originatingExecutionId = originatingExecutionId;
    }

    private Long parentExecutionId;

    @Column(name = "parent_execution_id")
    public Long getParentExecutionId() {
        return this.parentExecutionId;
    }

    public void setParentExecutionId(Long parentExecutionId) {
        this.parentExecutionId = parentExecutionId;
    }

    /**
     * The size rule sits on the field while the column mapping sits on the getter. Bean Validation
     * reads the field, so a value longer than 255 characters fails validation.
     */
    @Size(max=255)
    private String sourceId;

    @Column(name = "source_id")
    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = defaultSetter(sourceId);
    }

    /**
     * New runs start as STARTED. The validator accepts only the two Status constants, so any other
     * string fails validation.
     */
    @AllowedValues(value = {Status.COMPLETED, Status.STARTED})
    private String status = Status.STARTED;

    /**
     * @return The status of this Execution. Default: Status.STARTED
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
     * @return The deferral token of the tree call task that started this routine run.
     */
    @Column(name = "token")
    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = defaultSetter(token);
    }

    SourceData sourceData;

    /**
     * Cascade ALL with orphan removal makes the run own its source data. Persisting or deleting
     * the run does the same to the SourceData row, and replacing it or setting it to null deletes
     * the old row at flush. Because it is lazy, getSourceDataContent may trigger a query.
     */
    @OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.ALL, orphanRemoval=true)
    @JoinColumn(name="source_data_id")
    public SourceData getSourceData() {
        return this.sourceData;
    }

    public void setSourceData(SourceData sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * Required both by validation and by the non-null tree_id column. Nothing cascades to the
     * tree, so it must already be persisted when the run is saved.
     */
    @NotNull
    Tree tree;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="tree_id", nullable=false)
    public Tree getTree() {
        return this.tree;
    }

    public void setTree(Tree tree) {
        this.tree = tree;
    }

    /**
     * Starts as an empty list, so a new run reports no audits rather than null. On load, the
     * provider hands its own collection to setAudits, which is why setAudits checks the current
     * list before swapping it.
     */
    List<ExecutionAudit> audits = new ArrayList<ExecutionAudit>(0);

    /**
     * mappedBy makes ExecutionAudit.execution the owner of the execution_id column, so an audit is
     * stored against this run only when its back reference is set. Rows load in ascending id
     * order.
     */
    @OneToMany(targetEntity=ExecutionAudit.class, mappedBy="execution", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<ExecutionAudit> getAudits() {
        return this.audits;
    }

    /**
     * Copies the arguments into a new ArrayList because Arrays.asList is fixed-size, and later
     * adds or removes on the stored list would throw. Calling it with no arguments empties the
     * list.
     */
    public void setAudits(ExecutionAudit... audits) {
        setAudits(new ArrayList<ExecutionAudit>(Arrays.asList(audits)));
    }

    public void setAudits(List<ExecutionAudit> audits) {
        // Skips the replace when the caller passes back the current list, since clearing it and
        // then adding from the same object would leave it empty.
        if (audits != this.audits) {
            // A managed collection is refilled in place rather than replaced, because Hibernate
            // rejects an orphan-removal collection whose instance is swapped out on the owning
            // entity. Audits dropped by the refill become orphans and are deleted at flush.
            if (isHibernateCollection(this.audits)) {
                this.audits.clear();
                this.audits.addAll(audits);
            }
            else this.audits = audits;
        }
        // Only a plain list gets its back references set here, so a collection from the provider
        // is not iterated and loaded during loading. Each setExecution call also passes this run's
        // audits list to BaseModel.addToParent.
        if (isNonHibernateCollection(audits)) {
            for (ExecutionAudit audit : audits) {
                audit.setExecution(this);
            }
        }
    }

    List<TaskException> taskExceptions = new ArrayList<TaskException>(0);

    /**
     * TaskException.execution owns this link. Its setter follows the same replace-in-place and
     * back-reference steps as setAudits.
     */
    @OneToMany(targetEntity=TaskException.class, mappedBy="execution", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<TaskException> getTaskExceptions() {
        return this.taskExceptions;
    }

    public void setTaskExceptions(TaskException... taskExceptions) {
        setTaskExceptions(new ArrayList<TaskException>(Arrays.asList(taskExceptions)));
    }

    public void setTaskExceptions(List<TaskException> taskExceptions) {
        if (taskExceptions != this.taskExceptions) {
            if (isHibernateCollection(this.taskExceptions)) {
                this.taskExceptions.clear();
                this.taskExceptions.addAll(taskExceptions);
            }
            else this.taskExceptions = taskExceptions;
        }
        if (isNonHibernateCollection(taskExceptions)) {
            for (TaskException taskException : taskExceptions) {
                taskException.setExecution(this);
            }
        }
    }

    List<Task> tasks = new ArrayList<Task>(0);

    /**
     * Task.execution owns this link, with the same cascade, orphan removal and setter steps as the
     * audits list.
     */
    @OneToMany(targetEntity=Task.class, mappedBy="execution", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<Task> getTasks() {
        return this.tasks;
    }

    public void setTasks(Task... tasks) {
        setTasks(new ArrayList<Task>(Arrays.asList(tasks)));
    }

    public void setTasks(List<Task> tasks) {
        if (tasks != this.tasks) {
            if (isHibernateCollection(this.tasks)) {
                this.tasks.clear();
                this.tasks.addAll(tasks);
            }
            else this.tasks = tasks;
        }
        if (isNonHibernateCollection(tasks)) {
            for (Task task : tasks) {
                task.setExecution(this);
            }
        }
    }

    // Tasks reference their branch head trigger, so they are declared (and
    // deleted) before the triggers.
    List<Trigger> triggers = new ArrayList<Trigger>(0);

    @OneToMany(targetEntity=Trigger.class, mappedBy="execution", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<Trigger> getTriggers() {
        return this.triggers;
    }

    public void setTriggers(Trigger... triggers) {
        setTriggers(new ArrayList<Trigger>(Arrays.asList(triggers)));
    }

    /**
     * Same steps as setAudits, applied to triggers and Trigger.setExecution.
     */
    public void setTriggers(List<Trigger> triggers) {
        if (triggers != this.triggers) {
            if (isHibernateCollection(this.triggers)) {
                this.triggers.clear();
                this.triggers.addAll(triggers);
            }
            else this.triggers = triggers;
        }
        if (isNonHibernateCollection(triggers)) {
            for (Trigger trigger : triggers) {
                trigger.setExecution(this);
            }
        }
    }


    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * @return The SourceRoot of the Tree of this Execution.
     */
    @Transient
    public SourceRoot getSourceRoot() {
        // Returns null instead of throwing when no tree is set. Reading it on a loaded run may
        // fetch the lazy tree and then its source root.
        return getTree() == null ? null : getTree().getSourceRoot();
    }

    /**
     * @return The content of the SourceData of this Execution, null when it has none.
     */
    @Transient
    public String getSourceDataContent() {
        // @Transient is needed because, with property access, any getter would otherwise be mapped
        // as a column. The null check covers runs without source data.
        return getSourceData() == null ? null : getSourceData().getContent();
    }

}
