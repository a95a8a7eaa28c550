package com.norlelio.core.v1.authentication;

import java.util.List;
import java.util.Map;

/**
 * IdentityStore is the base of the configurable classes that tell the groups
 * of an identity. The class to use is named by the "Identity Store" server
 * property ("None" for no store); its own properties are given to initialize().
 */
public abstract class IdentityStore {

    protected Map<String,String> properties;

    /**
     * Returns the names of the groups that the identity belongs to.
     * @param identityId the id of the identity.
     * @return the group names, never null.
     * @throws AuthenticatorException when the store cannot be read.
     */
    public abstract List<String> getGroups(String identityId) throws AuthenticatorException;

    /**
     * Configures the identity store. By default the properties are only kept.
     * @param properties the identity store properties (name to value).
     * @throws AuthenticatorException when the properties are not usable.
     */
    public void initialize(Map<String,String> properties) throws AuthenticatorException {
        this.properties = properties;
    }
}
