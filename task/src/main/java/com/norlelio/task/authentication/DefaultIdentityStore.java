/*
 * Lists the group names of a database user, found by login id through the current thread's system
 * adapter.
 */
package com.norlelio.task.authentication;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * DefaultIdentityStore gives the groups of the users stored in the database.
 */
public class DefaultIdentityStore extends IdentityStore {

    @Override
    public List<String> getGroups(String identityId) throws AuthenticatorException {
        // An unknown identity gets this empty list, never null.
        List<String> groups = new ArrayList<>();
        TaskAdapter adapter = ConfigurationManager.getConfiguration().getSystemTaskAdapter();
        try {
            User user = adapter.retrieve(User.class, User.LOGIN_ID.equalTo(identityId));
            if (user != null) {
                for (Group group : user.getGroups()) groups.add(group.getName());
            }
        } catch (AdapterException e) {
            // Adapter failures surface as an AuthenticatorException naming the identity.
            throw new AuthenticatorException("Unable to read the groups of \"" + identityId + "\".", e);
        } finally {
            // Clears the shared per-thread adapter's session even when the lookup throws, as
            // DefaultAuthenticator does.
            adapter.clearSession();
        }
        return groups;
    }
}
