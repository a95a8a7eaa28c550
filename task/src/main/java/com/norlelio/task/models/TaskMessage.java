/*
 * A JPA entity for the task_messages table that records one message of a task. It holds the
 * message text as a large-object column, a type limited by @AllowedValues to the Complete, Create
 * and Update constants, and a required many-to-one link to Task through task_id. Mapping
 * annotations are on the getters, so the provider uses property access. setTask adds this message
 * to the task's own messages list before storing the reference, so both sides agree in memory. The
 * Field constants describe the meta attributes, Text, Type and the associated task's id, given as
 * the path task.id.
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
import javax.validation.constraints.NotNull;

/**
 * TaskMessage is a model class representing a message of a Task: the text of
 * one of the node's messages (Create, Update or Complete), recorded when the
 * task reached that stage.
 */
@Entity(name = "task_messages")
@Table(name = "task_messages")
public class TaskMessage extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Type {
        public static final String COMPLETE = "Complete";
        public static final String CREATE = "Create";
        public static final String UPDATE = "Update";

        /**
         * Each call builds a new mutable list through an anonymous ArrayList subclass, in the
         * order Complete, Create, Update. A caller can change the result without affecting later
         * calls.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(COMPLETE);
                add(CREATE);
                add(UPDATE);
            }};
        }
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(TaskMessage.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(TaskMessage.class, "Created By");
    public static final Field ID          = new Field(TaskMessage.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(TaskMessage.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(TaskMessage.class, "Updated By");

    // Model specific field constants
    public static final Field TEXT = new Field(TaskMessage.class, "Text");
    public static final Field TYPE = new Field(TaskMessage.class, "Type");

    // Association field constants
    public static final Field TASK_ID = new Field(TaskMessage.class, "Task Id", "task.id", Long.class);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public TaskMessage() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "task_messages_id_seq", sequenceName = "task_messages_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_messages_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    private String text;

    /**
     * The text is a large object, so it is not limited to an ordinary column length.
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
     * The constraint is declared on the field while the column mapping is on getType, so both must
     * stay on this property.
     */
    @AllowedValues(value = {Type.COMPLETE, Type.CREATE, Type.UPDATE})
    private String type;

    @Column(name = "type")
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    @NotNull
    Task task;

    /**
     * With LAZY fetch, loading a message need not load its task; the task is read when first used.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="task_id", nullable=false)
    public Task getTask() {
        return this.task;
    }

    public void setTask(Task task) {
        // A null task skips the registration and only clears the reference. The registration runs
        // before the assignment and reads task.messages directly.
        if (task != null) addToParent(task.messages, this);
        this.task = task;
    }

}
