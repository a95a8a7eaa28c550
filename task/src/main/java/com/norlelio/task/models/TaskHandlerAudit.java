/*
 * Saves one change to a task handler as a row: the field changed, its previous and current values,
 * and display and internal messages, tied to a single handler through task_handler_id. The query
 * Field constants describe these columns, three of them through the taskHandler link.
 * setTaskHandler keeps the link two-sided by registering the audit with the handler's audits list,
 * the counterpart of TaskHandler.addAudit and setAudits.
 */
package com.norlelio.task.models;

import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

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
import javax.validation.constraints.Size;

@Entity(name="task_handler_audits")
@Table(name="task_handler_audits")
public class TaskHandlerAudit extends BaseModel {
    
    public static final com.norlelio.kql.modeling.Field CREATED_AT =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Created At", Date.class);
    public static final com.norlelio.kql.modeling.Field CREATED_BY =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Created By");
    public static final com.norlelio.kql.modeling.Field ID =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Id", Long.class);
    public static final com.norlelio.kql.modeling.Field UPDATED_AT =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Updated At", Date.class);
    public static final com.norlelio.kql.modeling.Field UPDATED_BY =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Updated By");
    
    public static final com.norlelio.kql.modeling.Field CURRENT_VALUE =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Current Value");
    public static final com.norlelio.kql.modeling.Field DISPLAY_MESSAGE =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Display Message");
    public static final com.norlelio.kql.modeling.Field FIELD =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Field");
    public static final com.norlelio.kql.modeling.Field INTERNAL_MESSAGE =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Internal Message");
    public static final com.norlelio.kql.modeling.Field PREVIOUS_VALUE =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Previous Value");
    
    /**
     * These take a dotted path as an extra argument, reaching through the taskHandler link to the
     * parent's definitionId, id and name.
     */
    public static final com.norlelio.kql.modeling.Field TASK_HANDLER_DEFINITION_ID =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Task Handler Definition Id", "taskHandler.definitionId");
    public static final com.norlelio.kql.modeling.Field TASK_HANDLER_ID =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Task Handler Id", "taskHandler.id", Long.class);
    public static final com.norlelio.kql.modeling.Field TASK_HANDLER_NAME =
        new com.norlelio.kql.modeling.Field(TaskHandlerAudit.class, "Task Handler Name", "taskHandler.name");
    
    private Long id;
    /**
     * Ids come from their own task_handler_audits_id_seq sequence, separate from the handler's.
     */
    @Override
    @Id
    @SequenceGenerator(name = "task_handler_audits_id_seq", sequenceName = "task_handler_audits_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_handler_audits_id_seq")
    @Column(name = "id")
    public Long getId() {
        return id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }
    
    /**
     * Both values and both messages are large objects with no length limit, while field is capped
     * at 64 characters by validation.
     */
    private String currentValue;
    @Column(name = "current_value")
    @Lob
    public String getCurrentValue() {
        return currentValue;
    }
    public void setCurrentValue(String currentValue) {
        this.currentValue = defaultSetter(currentValue);
    }
    
    private String displayMessage;
    @Column(name = "display_message")
    @Lob
    public String getDisplayMessage() {
        return displayMessage;
    }
    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = defaultSetter(displayMessage);
    }
    
    @Size(max=64)
    private String field;
    @Column(name = "field")
    public String getField() {
        return field;
    }
    public void setField(String field) {
        this.field = defaultSetter(field);
    }
    
    private String internalMessage;
    @Column(name = "internal_message")
    @Lob
    public String getInternalMessage() {
        return internalMessage;
    }
    public void setInternalMessage(String internalMessage) {
        this.internalMessage = defaultSetter(internalMessage);
    }
    
    private String previousValue;
    @Column(name = "previous_value")
    @Lob
    public String getPreviousValue() {
        return previousValue;
    }
    public void setPreviousValue(String previousValue) {
        this.previousValue = defaultSetter(previousValue);
    }
    
    TaskHandler taskHandler;
    /**
     * This side owns the foreign key: TaskHandler.audits is mappedBy taskHandler, so
     * task_handler_id is written from this field, and it must be non-null when saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "task_handler_id", nullable = false)
    public TaskHandler getTaskHandler() {
        return taskHandler;
    }
    public void setTaskHandler(TaskHandler taskHandler) {
        // Registers with the parent's audits field through addToParent before storing the
        // reference; null skips that step and only clears the link, leaving the audit in any list
        // it was already in.
        if (taskHandler != null) addToParent(taskHandler.audits, this);
        this.taskHandler = taskHandler;
    }
}
