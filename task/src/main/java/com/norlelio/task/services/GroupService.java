package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates, updates and deletes groups and their memberships, logging each change with the acting
 * identity.
 */
public class GroupService {
    private static final Logger LOGGER = LogManager.getLogger(GroupService.class);
    
    private final TaskAdapter adapter;
    
    public GroupService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Hydrates the specified Group with the values of the given map of key
     * value pairs.
     * @param group the Group model to hydrate.
     * @param properties a map of key value pairs.
     * @throws AdapterException
     */
    public void jsonHydrate(Group group, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(group, properties);
    }
    
    /**
     * Saves the new Group, with the users set on it.
     * @param group the Group model to save.
     * @throws AdapterException
     */
    public void create(Group group) throws AdapterException {
        adapter.save(group);
        LOGGER.info("Group \"" + group.getName() + "\" was created by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Deletes the Group (and its memberships).
     * @param group the Group model to delete.
     * @throws AdapterException
     */
    public void delete(Group group) throws AdapterException {
        // Deletes by id; the name in the log comes from the model passed in, not from the stored
        // record.
        adapter.delete(Group.class, group.getId());
        LOGGER.info("Group \"" + group.getName() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Returns the Group with the given name, or null if there is none.
     * @param name the name of the group.
     * @return a Group model or null.
     * @throws AdapterException
     */
    public Group retrieve(String name) throws AdapterException {
        return adapter.retrieve(Group.class, Group.NAME.equalTo(name));
    }
    
    /**
     * Searches for the groups matching the given clauses.
     * @param clauses the search criteria.
     * @return a list of groups.
     * @throws AdapterException
     */
    public RecordList<Group> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveList(Group.class, clauses);
    }
    
    /**
     * Saves the changes made to the Group.
     * @param group the updated Group.
     * @param originalName the name of the group before the update.
     * @throws AdapterException
     */
    public void update(Group group, String originalName) throws AdapterException {
        adapter.save(group);
        LOGGER.info("Group \"" + group.getName() + "\" was updated by " + adapter.getIdentityId() + ".");
        // The rename is logged only when an original name was given (not null, empty or spaces)
        // and it differs from the new name.
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(group.getName(), originalName)) {
            LOGGER.info("The \"" + group.getName() + "\" group name was changed from \"" + originalName +
                "\" to \"" + group.getName() + "\" by " + adapter.getIdentityId());
        }
    }
    
    /**
     * Adds the user to the group, unless it is already a member.
     * @throws AdapterException
     */
    public void addUser(Group group, User user) throws AdapterException {
        // Membership is matched by id rather than object equality, so a separately loaded User
        // with the same id still counts as a member.
        boolean member = group.getUsers().stream().anyMatch(existing -> Objects.equals(existing.getId(), user.getId()));
        // Saves only when the user was added; the log line is written even if the user was already
        // a member.
        if (!member) {
            group.getUsers().add(user);
            adapter.save(group);
        }
        LOGGER.info("The \"" + user.getLoginId() + "\" user was added to the \"" + group.getName() +
            "\" group by " + adapter.getIdentityId());
    }
    
    /**
     * Removes the user from the group.
     * @throws AdapterException
     */
    public void removeUser(Group group, User user) throws AdapterException {
        // removeIf returns true only if a member was removed, so nothing is saved otherwise; the
        // log line is still written.
        if (group.getUsers().removeIf(existing -> Objects.equals(existing.getId(), user.getId()))) {
            adapter.save(group);
        }
        LOGGER.info("The \"" + user.getLoginId() + "\" user was removed from the \"" + group.getName() +
            "\" group by " + adapter.getIdentityId());
    }
}
