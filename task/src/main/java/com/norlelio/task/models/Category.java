/*
 * Maps a category row in the "categories" table, keyed by a sequence-generated id and unique by
 * name, with its description and three many-to-many collections stored in join tables. The Field
 * constants describe the attributes that can be queried, and the getters carry the column
 * mappings, since the mapping annotations sit on the accessor methods. The copy method builds a
 * detached, unsaved duplicate that shares the associated objects but not the collections holding
 * them.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Category is a model class grouping task handlers and routines, whose access
 * is guarded by "Category Access" policy rules.
 *
 * The handler and routine associations map the same join tables as
 * TaskHandler.categories and Tree.categories, so changes made on either side
 * are stored.
 */
@Entity(name = "categories")
@Table(name = "categories", uniqueConstraints = @UniqueConstraint(columnNames={"name"}, name="uk_category_name"))
public class Category extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(Category.class, "Created At", Date.class);
    // The two-argument Field form passes no value type, while the date and id constants name Date
    // or Long explicitly.
    public static final Field CREATED_BY  = new Field(Category.class, "Created By");
    public static final Field ID          = new Field(Category.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(Category.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(Category.class, "Updated By");

    // Model specific field constants
    public static final Field DESCRIPTION = new Field(Category.class, "Description");
    // The table's uk_category_name constraint makes the name unique at the database level, so a
    // second row with the same name is rejected when it is written.
    public static final Field NAME = new Field(Category.class, "Name");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public Category() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    // The id comes from the categories_id_seq sequence on persist and stays null before that,
    // which is how a copy is told apart from the category it came from.
    @Override
    @Id
    @SequenceGenerator(name = "categories_id_seq", sequenceName = "categories_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "categories_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    @Size(max=2000)
    private String description;

    @Column(name = "description")
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = defaultSetter(description);
    }

    // Bean validation requires a non-blank name of 1 to 128 characters; the setter itself does not
    // check this.
    @NotBlank
    @Size(min=1,max=128)
    private String name;

    @Column(name = "name", nullable = false)
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    // Starts as an empty list so a new Category can be added to before any setter is called; it is
    // package-private, so same-package classes can reach the collection directly.
    List<TaskHandler> taskHandlers = new ArrayList<TaskHandler>(0);

    // Each link is a (category_id, task_handler_id) row in categories_handlers; @OrderBy sorts
    // handlers by definitionId only when they are loaded, not when added in memory.
    @ManyToMany
    @JoinTable(
        name = "categories_handlers",
        joinColumns = {@JoinColumn(name = "category_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "task_handler_id", referencedColumnName = "id")}
    )
    @OrderBy("definitionId asc")
    public List<TaskHandler> getTaskHandlers() {
        return this.taskHandlers;
    }

    public void setTaskHandlers(List<TaskHandler> taskHandlers) {
        this.taskHandlers = taskHandlers;
    }

    // A LinkedHashSet drops duplicates and keeps insertion order, so adding the same Tree twice
    // leaves one entry.
    Set<Tree> trees = new LinkedHashSet<Tree>(0);

    @ManyToMany
    @JoinTable(
        name = "categories_trees",
        joinColumns = {@JoinColumn(name = "category_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "tree_id", referencedColumnName = "id")}
    )
    @OrderBy("definitionId asc")
    public Set<Tree> getTrees() {
        return this.trees;
    }

    public void setTrees(Set<Tree> trees) {
        this.trees = trees;
    }

    // Policy rules load sorted by name through categories_policy_rules, and the class comment ties
    // them to access checks on this category.
    List<PolicyRule> policyRules = new ArrayList<PolicyRule>(0);

    @ManyToMany
    @JoinTable(
        name = "categories_policy_rules",
        joinColumns = {@JoinColumn(name = "category_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "policy_rule_id", referencedColumnName = "id")}
    )
    @OrderBy("name asc")
    public List<PolicyRule> getPolicyRules() {
        return this.policyRules;
    }

    public void setPolicyRules(List<PolicyRule> policyRules) {
        this.policyRules = policyRules;
    }


    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * @return A new, unsaved Category with the name and description of this one
     * and copies of its handler, routine and policy rule lists.
     */
    public Category copy() {
        // The copy gets no id, so saving it inserts a new row; because the name is copied
        // unchanged, it must be renamed first or the uk_category_name constraint rejects it.
        Category copy = new Category();
        copy.setName(getName());
        copy.setDescription(getDescription());
        // Each collection is wrapped in a new container, so adding to or removing from the copy's
        // collections leaves this category's collections unchanged, while the TaskHandler, Tree
        // and PolicyRule objects are shared; a null collection here would make the constructor
        // throw.
        copy.setTaskHandlers(new ArrayList<TaskHandler>(getTaskHandlers()));
        copy.setTrees(new LinkedHashSet<Tree>(getTrees()));
        copy.setPolicyRules(new ArrayList<PolicyRule>(getPolicyRules()));
        return copy;
    }

}
