package com.norlelio.core.v1.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Identity is the authenticated user of a request: its id (the login) and the
 * groups it belongs to. It is kept in the HTTP session, so it is Serializable,
 * and two identities with the same id are equal.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private List<String> groups = new ArrayList<>();

    public Identity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the names of the groups of this identity, never null.
     * @return the group names.
     */
    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = (groups == null) ? new ArrayList<>() : new ArrayList<>(groups);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identity && Objects.equals(id, ((Identity) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
