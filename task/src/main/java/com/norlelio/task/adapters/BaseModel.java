package com.norlelio.task.adapters;

import com.norlelio.kql.modeling.Field;

import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.collection.spi.PersistentCollection;

/**
 * BaseModel is the superclass of every persisted model: it holds the created/updated at/by stamps
 * (set by TaskAdapter.save) and the helpers the models' accessors share.
 */
@MappedSuperclass
public abstract class BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Each model maps its own id (with its own sequence), so it is not a property of this class.
     */
    @Transient
    public abstract Long getId();

    public abstract void setId(Long id);

    private Date createdAt;

    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedAt() {
        return this.createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    private String createdBy;

    @Column(name = "created_by")
    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    private Date updatedAt;

    @Column(name = "updated_at")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    private String updatedBy;

    @Column(name = "updated_by")
    public String getUpdatedBy() {
        return this.updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    private transient boolean loading = false;

    /**
     * Returns whether Hibernate is populating this model from the database (set by the load
     * listeners TaskAdapter registers), so that setters can skip their side effects.
     */
    @Transient
    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Package-private, so only code in the adapters package can switch a model into or out of
     * loading.
     */
    void setLoading(boolean loading) {
        this.loading = loading;
    }

    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * The common treatment of String property values: they are stored as given.
     */
    protected String defaultSetter(String value) {
        return value;
    }

    /**
     * Adds a child to its parent's list of children unless it is already there. Does nothing when
     * the list is null or while this model is being loaded (Hibernate fills the parent's list).
     */
    protected <T> void addToParent(List<T> parentList, T child) {
        // The contains check uses equals and scans the whole list, so adding the same child twice
        // keeps a single entry.
        if (parentList != null && !isLoading() && !parentList.contains(child)) {
            parentList.add(child);
        }
    }

    /**
     * Returns whether the object is a collection managed by Hibernate (null is not).
     */
    protected boolean isHibernateCollection(Object collection) {
        return collection instanceof PersistentCollection;
    }

    /**
     * Returns whether the object is a collection not managed by Hibernate (null is not).
     */
    protected boolean isNonHibernateCollection(Object collection) {
        return collection != null && !(collection instanceof PersistentCollection);
    }

    /**
     * Returns the public static Field constant of the model class whose display name or path is
     * the given name (case-insensitive), or null when there is none.
     */
    public static Field getField(Class<?> modelClass, String name) {
        if (modelClass == null || name == null) return null;
        // getFields returns only public fields, including inherited ones. The JDK gives them in no
        // particular order, so when two constants match, which one is returned is not fixed.
        for (java.lang.reflect.Field member : modelClass.getFields()) {
            if (Modifier.isStatic(member.getModifiers()) && Field.class.isAssignableFrom(member.getType())) {
                try {
                    // Static fields are read with a null receiver. A constant that is still null
                    // is skipped.
                    Field field = (Field) member.get(null);
                    if (field != null && (name.equalsIgnoreCase(field.getName()) || name.equalsIgnoreCase(field.getPath()))) {
                        return field;
                    }
                } catch (IllegalAccessException e) {
                    // Wrapped as unchecked so callers of this lookup need no checked exception
                    // handling.
                    throw new IllegalStateException("Unable to read " + modelClass.getName() + "." + member.getName(), e);
                }
            }
        }
        return null;
    }
}
