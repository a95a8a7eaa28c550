/*
 * A JPA entity for the task_handler_zips table, with a sequence-generated id and a single byte
 * array column. Its mapping annotations sit on the getters rather than on the fields. The static
 * Field constants only describe the shared created, updated and id attributes.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * TaskHandlerZip is a model class holding the uploaded package (zip file) of a
 * TaskHandler. It is kept apart from the TaskHandler so that the package is
 * only loaded when it is needed.
 */
@Entity(name = "task_handler_zips")
@Table(name = "task_handler_zips")
public class TaskHandlerZip extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(TaskHandlerZip.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(TaskHandlerZip.class, "Created By");
    public static final Field ID          = new Field(TaskHandlerZip.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(TaskHandlerZip.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(TaskHandlerZip.class, "Updated By");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public TaskHandlerZip() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "task_handler_zips_id_seq", sequenceName = "task_handler_zips_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_handler_zips_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    /**
     * These are the raw bytes of the package, and they stay null until setZip is called.
     */
    private byte[] zip;

    @Column(name = "zip")
    @Lob
    public byte[] getZip() {
        return this.zip;
    }

    public void setZip(byte[] zip) {
        // The caller's array is kept as is, not copied, and the getter returns that same array. A
        // later change to it by the caller therefore changes what is persisted.
        this.zip = zip;
    }

}
