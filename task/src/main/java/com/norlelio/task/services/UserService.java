package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;
import com.norlelio.task.web.TaskActionRequest;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operations on users through the adapter of the request's identity, logging each change with that
 * identity's id.
 */
public class UserService {
    private static final Logger LOGGER = LogManager.getLogger(UserService.class);
    
    private final TaskAdapter adapter;
    
    /**
     * The adapter is taken once, so every call acts as the identity signed in when the service was
     * made; this throws AuthenticatorException when the request has none.
     */
    public UserService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Hydrates the specified User with the values of the given map of key
     * value pairs.
     * @param user the User model to hydrate.
     * @param properties a map of key value pairs.
     * @throws AdapterException
     */
    public void jsonHydrate(User user, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(user, properties);
    }
    
    /**
     * Saves the new User, with the groups and password set on it.
     * @param user the User model to save.
     * @throws AdapterException
     */
    public void create(User user) throws AdapterException {
        adapter.save(user);
        // Logged only after the save returns, so a failed save leaves no log line.
        LOGGER.info("User \"" + user.getLoginId() + "\" was created by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Deletes the User (and its group memberships).
     * @param user the User model to delete.
     * @throws AdapterException
     */
    public void delete(User user) throws AdapterException {
        adapter.delete(User.class, user.getId());
        LOGGER.info("User \"" + user.getLoginId() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Returns the User with the given login id, or null if there is none.
     * @param loginId the login id of the user.
     * @return a User model or null.
     * @throws AdapterException
     */
    public User retrieve(String loginId) throws AdapterException {
        return adapter.retrieve(User.class, User.LOGIN_ID.equalTo(loginId));
    }
    
    /**
     * Searches for the users matching the given clauses.
     * @param clauses the search criteria.
     * @return a list of users.
     * @throws AdapterException
     */
    public RecordList<User> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveList(User.class, clauses);
    }
    
    /**
     * Saves the changes made to the User, and logs the login id change, the
     * groups added and removed, and whether the password was changed.
     * @param user the updated User.
     * @param originalLoginId the login id of the user before the update.
     * @param addedGroups the groups the user was added to.
     * @param removedGroups the groups the user was removed from.
     * @throws AdapterException
     */
    public void update(User user, String originalLoginId, List<Group> addedGroups, List<Group> removedGroups)
            throws AdapterException {
        // A new password gives a new (salted) hash: compare with the stored one before saving.
        boolean passwordChanged = user.getId() != null && !StringUtils.equals(user.getPasswordHash(),
            adapter.getSession()
                .createQuery("SELECT this.passwordHash FROM com.norlelio.task.models.User this WHERE this.id = :id", String.class)
                .setParameter("id", user.getId())
                .uniqueResult());
        
        // Everything logged below follows the save, so a failed update logs nothing.
        adapter.save(user);
        
        LOGGER.info("User \"" + user.getLoginId() + "\" was updated by " + adapter.getIdentityId() + ".");
        // A blank original login id logs no rename, even when the login id differs.
        if (!StringUtils.isBlank(originalLoginId) && !StringUtils.equals(user.getLoginId(), originalLoginId)) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user login id was changed from \"" + originalLoginId +
                "\" to \"" + user.getLoginId() + "\" by " + adapter.getIdentityId());
        }
        // Both group lists must be non-null; empty lists log nothing.
        for (Group group : addedGroups) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user was added to the \"" + group.getName() +
                "\" group by " + adapter.getIdentityId());
        }
        for (Group group : removedGroups) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user was removed from the \"" + group.getName() +
                "\" group by " + adapter.getIdentityId());
        }
        // Always false for a user without an id, so a user that was never stored logs no password
        // change.
        if (passwordChanged) {
            LOGGER.info("The \"" + user.getLoginId() + "\" user password was changed by " + adapter.getIdentityId());
        }
    }
}
