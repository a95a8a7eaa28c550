/*
 * Stores, for one TreeXml and one definition id, how many nodes use that id, as a row in
 * tree_xml_references. Each row links to its TreeXml through a lazily loaded many-to-one join, and
 * setting that link also passes the row to the parent's treeXmlReferences collection. The count
 * starts at zero and grows by one per increment call. The static Field constants name the
 * queryable fields.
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * TreeXmlReference is a model class counting how many nodes of a TreeXml use
 * a given handler or routine definition id.
 */
@Entity(name = "tree_xml_references")
@Table(name = "tree_xml_references")
public class TreeXmlReference extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(TreeXmlReference.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(TreeXmlReference.class, "Created By");
    public static final Field ID          = new Field(TreeXmlReference.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(TreeXmlReference.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(TreeXmlReference.class, "Updated By");

    // Model specific field constants
    public static final Field DEFINITION_ID = new Field(TreeXmlReference.class, "Definition Id");
    /**
     * Typed Integer, unlike DEFINITION_ID, which is declared without a type.
     */
    public static final Field NODE_COUNT = new Field(TreeXmlReference.class, "Node Count", Integer.class);

    // Association field constants
    public static final Field TREE_XML_ID = new Field(TreeXmlReference.class, "Tree Xml Id", "treeXml.id", Long.class);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public TreeXmlReference() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "tree_xml_references_id_seq", sequenceName = "tree_xml_references_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "tree_xml_references_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    /**
     * Bean Validation checks this field: the id must be non-blank and at most 128 characters. The
     * column below is also non-nullable.
     */
    @NotBlank
    @Size(min=1,max=128)
    private String definitionId;

    @Column(name = "definition_id", nullable = false)
    public String getDefinitionId() {
        return this.definitionId;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = defaultSetter(definitionId);
    }

    @NotNull
    private Integer nodeCount = 0;

    /**
     * @return The number of nodes of the TreeXml that use the definition id.
     */
    @Column(name = "node_count", nullable = false)
    public Integer getNodeCount() {
        return this.nodeCount;
    }

    /**
     * Takes the value as given. A caller restoring a stored count uses this instead of repeated
     * increments.
     */
    public void setNodeCount(Integer nodeCount) {
        this.nodeCount = nodeCount;
    }

    @NotNull
    TreeXml treeXml;

    /**
     * Lazy fetch loads the TreeXml only when it is accessed. The non-nullable join column means
     * every row must have a tree before it is saved.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="tree_xml_id", nullable=false)
    public TreeXml getTreeXml() {
        return this.treeXml;
    }

    public void setTreeXml(TreeXml treeXml) {
        // A null tree skips the collection step, so clearing the link leaves the old parent's
        // collection untouched.
        if (treeXml != null) addToParent(treeXml.treeXmlReferences, this);
        this.treeXml = treeXml;
    }


    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Counts one more node using the definition id.
     */
    public void increment() {
        // Guards against a count set to null: null becomes 1, and otherwise 2 becomes 3.
        this.nodeCount = this.nodeCount == null ? 1 : this.nodeCount + 1;
    }

}
