/*
 * Maps one row of the source_datas table to a Java object through JPA property access: the mapping
 * annotations sit on the getters, so Hibernate reads and writes id and content through them. The
 * static Field constants describe the same columns by display name for the query layer. Content,
 * stored as a large object, is the only model value besides the generated id.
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
 * SourceData is a model class holding the data a source consumer gave when it
 * started an Execution (for example the request body of a run).
 */
@Entity(name = "source_datas")
@Table(name = "source_datas")
public class SourceData extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(SourceData.class, "Created At", Date.class);
    /**
     * Fields built with no class argument, like Created By, use the two-argument constructor;
     * those with Date.class or Long.class also pass the Java type of the value.
     */
    public static final Field CREATED_BY  = new Field(SourceData.class, "Created By");
    public static final Field ID          = new Field(SourceData.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(SourceData.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(SourceData.class, "Updated By");

    // Model specific field constants
    public static final Field CONTENT = new Field(SourceData.class, "Content");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public SourceData() {}

    /**
     * Goes through setContent rather than assigning the field, so content given here gets the same
     * defaultSetter handling as content set later.
     */
    public SourceData(String content) {
        setContent(content);
    }


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "source_datas_id_seq", sequenceName = "source_datas_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "source_datas_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    private String content;

    @Column(name = "content")
    @Lob
    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = defaultSetter(content);
    }

}
