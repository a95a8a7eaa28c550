/*
 * Maps one audit entry to execution_audits, tied to exactly one Execution through a required
 * many-to-one. The Type constants name what was changed and identifier names the changed record.
 * The previous value, previous updater and previous time keep what stood before the change. The
 * audit owns the execution_id column, so the link is made in setExecution, which the one-argument
 * constructor calls and which also passes the run's audits list to BaseModel.addToParent.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * ExecutionAudit is a model class recording a manual change to an Execution
 * (its inputs or source data) or to one of its tasks (results or deferred
 * results): the previous value, who last changed it and when, and why it
 * was changed.
 */
@Entity(name = "execution_audits")
@Table(name = "execution_audits")
public class ExecutionAudit extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Type {
        public static final String RUN_INPUTS = "Run Inputs";
        public static final String RUN_SOURCE_DATA = "Run Source Data";
        public static final String TASK_DEFERRED_RESULTS = "Task Deferred Results";
        public static final String TASK_RESULTS = "Task Results";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(RUN_INPUTS);
                add(RUN_SOURCE_DATA);
                add(TASK_DEFERRED_RESULTS);
                add(TASK_RESULTS);
            }};
        }
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(ExecutionAudit.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(ExecutionAudit.class, "Created By");
    public static final Field ID          = new Field(ExecutionAudit.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(ExecutionAudit.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(ExecutionAudit.class, "Updated By");

    // Model specific field constants
    public static final Field IDENTIFIER = new Field(ExecutionAudit.class, "Identifier");
    public static final Field TYPE = new Field(ExecutionAudit.class, "Type");

    // Association field constants
    public static final Field EXECUTION_ID = new Field(ExecutionAudit.class, "Execution Id", "execution.id", Long.class);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public ExecutionAudit() {}

    /**
     * Links the new audit through setExecution rather than assigning the field, so the run's
     * audits list is passed to addToParent as well.
     */
    public ExecutionAudit(Execution execution) {
        setExecution(execution);
    }


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "execution_audits_id_seq", sequenceName = "execution_audits_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "execution_audits_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    /**
     * The audited record's id is kept as text of at most 128 characters, so a numeric run or task
     * id must be turned into a string first.
     */
    @Size(max=128)
    private String identifier;

    /**
     * @return The id of the audited record (the run or the task).
     */
    @Column(name = "identifier")
    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = defaultSetter(identifier);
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

    /**
     * TemporalType.TIMESTAMP keeps the time of day, not just the date.
     */
    private Date previousUpdatedAt;

    @Column(name = "previous_updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getPreviousUpdatedAt() {
        return this.previousUpdatedAt;
    }

    public void setPreviousUpdatedAt(Date previousUpdatedAt) {
        this.previousUpdatedAt = previousUpdatedAt;
    }

    @Size(max=128)
    private String previousUpdatedBy;

    @Column(name = "previous_updated_by")
    public String getPreviousUpdatedBy() {
        return this.previousUpdatedBy;
    }

    public void setPreviousUpdatedBy(String previousUpdatedBy) {
        this.previousUpdatedBy = defaultSetter(previousUpdatedBy);
    }

    private String previousValue;

    @Column(name = "previous_value")
    @Lob
    public String getPreviousValue() {
        return this.previousValue;
    }

    public void setPreviousValue(String previousValue) {
        this.previousValue = defaultSetter(previousValue);
    }

    @NotBlank
    @AllowedValues(value = {Type.RUN_INPUTS, Type.RUN_SOURCE_DATA, Type.TASK_DEFERRED_RESULTS, Type.TASK_RESULTS})
    private String type;

    @Column(name = "type", nullable = false)
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    @NotNull
    Execution execution;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="execution_id", nullable=false)
    public Execution getExecution() {
        return this.execution;
    }

    /**
     * A null execution only clears the reference and skips addToParent. Otherwise this run's
     * audits list is read through the package-private field, not getAudits, and passed to
     * addToParent before the reference is stored.
     */
    public void setExecution(Execution execution) {
        if (execution != null) addToParent(execution.audits, this);
        this.execution = execution;
    }

}
