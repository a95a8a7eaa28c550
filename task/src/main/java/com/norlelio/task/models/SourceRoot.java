/*
 * Maps a row of source_roots, carrying a required name and type, an active flag and two
 * collections: policy rules joined through source_roots_policy_rules, and owned SourceRootProperty
 * rows. Mapping annotations are on the getters (property access), while the Bean Validation
 * constraints sit on the fields. setProperties keeps the two sides of the property association in
 * step by setting each property's sourceRoot. getPropertiesMap turns the ordered property list
 * into a lookup by name. The @Filter condition applies only in sessions that enable the filter and
 * bind its value parameter.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Filter;
import org.hibernate.validator.constraints.NotBlank;

/**
 * SourceRoot is a model class representing a source of runs: a named instance
 * of a source consumer type (its type) configured by its properties. Trees
 * belong to a SourceRoot. The "-" source holds the global routines.
 *
 * Deactivated source roots are hidden by the "DeactivatedExclude" filter
 * (defined on Tree).
 */
@Entity(name = "source_roots")
@Table(name = "source_roots")
@Filter(name = "DeactivatedExclude", condition = "active = :value")
public class SourceRoot extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(SourceRoot.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(SourceRoot.class, "Created By");
    public static final Field ID          = new Field(SourceRoot.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(SourceRoot.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(SourceRoot.class, "Updated By");

    // Model specific field constants
    public static final Field ACTIVE = new Field(SourceRoot.class, "Active", Boolean.class);
    public static final Field NAME = new Field(SourceRoot.class, "Name");
    public static final Field TYPE = new Field(SourceRoot.class, "Type");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public SourceRoot() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "source_roots_id_seq", sequenceName = "source_roots_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "source_roots_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    @NotNull
    private Boolean active = true;

    /**
     * @return Whether this SourceRoot is active (false once deactivated).
     */
    @Column(name = "active", nullable = false)
    public Boolean getActive() {
        return this.active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Required: it must not be blank and must be 1 to 128 characters long, checked by Bean
     * Validation on the field, since the column mapping is on the getter.
     */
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

    @NotBlank
    @Size(min=1,max=128)
    private String type;

    /**
     * @return The name of the source consumer type of this SourceRoot.
     */
    @Column(name = "type", nullable = false)
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    List<PolicyRule> policyRules = new ArrayList<PolicyRule>(0);

    /**
     * With no mappedBy, this side owns the join table, so rows in source_roots_policy_rules follow
     * changes to this list; Hibernate loads the rules sorted by name.
     */
    @ManyToMany
    @JoinTable(
        name = "source_roots_policy_rules",
        joinColumns = {@JoinColumn(name = "source_root_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "policy_rule_id", referencedColumnName = "id")}
    )
    @OrderBy("name asc")
    public List<PolicyRule> getPolicyRules() {
        return this.policyRules;
    }

    /**
     * Replaces the list reference outright, unlike setProperties, and sets nothing on the rules
     * themselves.
     */
    public void setPolicyRules(List<PolicyRule> policyRules) {
        this.policyRules = policyRules;
    }

    List<SourceRootProperty> properties = new ArrayList<SourceRootProperty>(0);

    /**
     * mappedBy means the link is taken from each element's sourceRoot, not from this list.
     * orphanRemoval deletes a property once it leaves the list, and cascade ALL saves new ones
     * along with the root.
     */
    @OneToMany(targetEntity=SourceRootProperty.class, mappedBy="sourceRoot", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<SourceRootProperty> getProperties() {
        return this.properties;
    }

    public void setProperties(SourceRootProperty... properties) {
        // Copies into a new ArrayList because Arrays.asList returns a fixed-size list, which could
        // be stored as this.properties and would then throw on a later add or remove.
        setProperties(new ArrayList<SourceRootProperty>(Arrays.asList(properties)));
    }

    public void setProperties(List<SourceRootProperty> properties) {
        // Skips the swap when the caller passes back the current list; otherwise clear() followed
        // by addAll of that same list would leave it empty.
        if (properties != this.properties) {
            // A Hibernate-managed collection with orphanRemoval must keep its instance, so its
            // contents are replaced in place; only a plain list is swapped for the new reference.
            if (isHibernateCollection(this.properties)) {
                this.properties.clear();
                this.properties.addAll(properties);
            }
            else this.properties = properties;
        }
        // Sets the back-reference only for plain lists, for example the copy made by the varargs
        // overload; each property's setSourceRoot then ties it to this root.
        if (isNonHibernateCollection(properties)) {
            for (SourceRootProperty property : properties) {
                property.setSourceRoot(this);
            }
        }
    }


    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * @return The properties of this SourceRoot keyed by name.
     */
    @Transient
    public Map<String,SourceRootProperty> getPropertiesMap() {
        // A LinkedHashMap keeps the id order from getProperties. If two properties share a name,
        // the later one wins but the key keeps its first position: ids 1 host, 2 port, 3 host give
        // {host: id 3, port: id 2}.
        Map<String,SourceRootProperty> result = new LinkedHashMap<String,SourceRootProperty>();
        for (SourceRootProperty property : getProperties()) {
            result.put(property.getName(), property);
        }
        return result;
    }

}
