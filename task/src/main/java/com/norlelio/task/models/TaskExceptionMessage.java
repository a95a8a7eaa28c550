/*
 * Maps a row of task_exception_messages, a large-object text note that must belong to one
 * TaskException. This class is the owning side of the TaskException.messages association, so the
 * task_exception_id column is written from the taskException field. setTaskException also adds the
 * message to the parent's list, so both sides agree before a flush.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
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
import javax.validation.constraints.NotNull;

/**
 * TaskExceptionMessage is a model class representing a note added to a
 * TaskException, such as the resolution given when the error was handled.
 */
@Entity(name = "task_exception_messages")
@Table(name = "task_exception_messages")
public class TaskExceptionMessage extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(TaskExceptionMessage.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(TaskExceptionMessage.class, "Created By");
    public static final Field ID          = new Field(TaskExceptionMessage.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(TaskExceptionMessage.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(TaskExceptionMessage.class, "Updated By");

    // Model specific field constants
    public static final Field TEXT = new Field(TaskExceptionMessage.class, "Text");

    // Association field constants
    public static final Field TASK_EXCEPTION_ID = new Field(TaskExceptionMessage.class, "Task Exception Id", "taskException.id", Long.class);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public TaskExceptionMessage() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "task_exception_messages_id_seq", sequenceName = "task_exception_messages_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_exception_messages_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    private String text;

    @Column(name = "text")
    @Lob
    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = defaultSetter(text);
    }

    @NotNull
    TaskException taskException;

    /**
     * Lazy many-to-one: the parent is fetched on first access, which needs an open session.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="task_exception_id", nullable=false)
    public TaskException getTaskException() {
        return this.taskException;
    }

    public void setTaskException(TaskException taskException) {
        // addToParent reaches the package-private messages list directly, which works because both
        // classes share a package. It runs before the field is set, and a null skips it, so only
        // this side is cleared.
        if (taskException != null) addToParent(taskException.messages, this);
        this.taskException = taskException;
    }

}
