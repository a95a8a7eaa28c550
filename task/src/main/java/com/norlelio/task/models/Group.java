/*
 * Maps a named group of users to task_groups, whose name column is unique, and joins it to users
 * through the users_groups table. The field constants describe its columns for queries, and the
 * users list is its only association.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * Group is a model class representing a named group of Users. The groups of
 * an identity are used by policy rules. ("groups" is a reserved word of H2,
 * hence the table name.)
 */
@Entity(name = "task_groups")
@Table(name = "task_groups", uniqueConstraints = @UniqueConstraint(columnNames={"name"}, name="uk_group_name"))
public class Group extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(Group.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(Group.class, "Created By");
    public static final Field ID          = new Field(Group.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(Group.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(Group.class, "Updated By");

    // Model specific field constants
    public static final Field NAME = new Field(Group.class, "Name");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public Group() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "task_groups_id_seq", sequenceName = "task_groups_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_groups_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    // Names are required, non-blank and at most 128 characters. The uk_group_name constraint makes
    // them unique across all groups, so a duplicate name is rejected by the database, not by
    // validation.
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

    // Maps the join table of User.groups as well, so that the members set on
    // either side are stored.
    List<User> users = new ArrayList<User>(0);

    // This side maps the join table directly: group_id points at this row and user_id at the
    // member. Members come back sorted by loginId and, as with any JPA many-to-many by default,
    // load lazily.
    @ManyToMany
    @JoinTable(
        name = "users_groups",
        joinColumns = {@JoinColumn(name = "group_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "user_id", referencedColumnName = "id")}
    )
    @OrderBy("loginId asc")
    public List<User> getUsers() {
        return this.users;
    }

    // Replaces the list reference without touching each User's own groups list, so the two
    // in-memory sides can differ until reloaded.
    public void setUsers(List<User> users) {
        this.users = users;
    }

}
