package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Category changes made through the request's task adapter. Each change is logged with the acting
 * identity.
 */
public class CategoryService {
    private static final Logger LOGGER = LogManager.getLogger(CategoryService.class);
    
    private final TaskAdapter adapter;
    
    /**
     * Getting the adapter here makes a request without one fail when the service is built, before
     * any operation runs.
     */
    public CategoryService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Hydrates the specified Category with the values of the given map of key
     * value pairs.
     * @param category the Category model to hydrate.
     * @param properties a map of key value pairs.
     * @throws AdapterException
     */
    public void jsonHydrate(Category category, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(category, properties);
    }
    
    /**
     * Saves the new Category, with the handlers, routines and policy rules
     * set on it.
     * @param category the Category model to save.
     * @throws AdapterException
     */
    public void create(Category category) throws AdapterException {
        adapter.save(category);
        // Logged only after save returns; a failed save throws first.
        LOGGER.info("Category \"" + category.getName() + "\" was created by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Deletes the Category (and its handler, routine and policy rule links).
     * @param category the Category model to delete.
     * @throws AdapterException
     */
    public void delete(Category category) throws AdapterException {
        // Deletes by id, so the category must have been stored.
        adapter.delete(Category.class, category.getId());
        LOGGER.info("Category \"" + category.getName() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Returns the stored Category with the given name, or null if there is
     * none (integrated categories are not stored).
     * @param name the name of the category.
     * @return a Category model or null.
     * @throws AdapterException
     */
    public Category retrieve(String name) throws AdapterException {
        return adapter.retrieve(Category.class, Category.NAME.equalTo(name));
    }
    
    /**
     * Searches for the stored categories matching the given clauses.
     * @param clauses the search criteria.
     * @return a list of categories.
     * @throws AdapterException
     */
    public RecordList<Category> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveList(Category.class, clauses);
    }
    
    /**
     * Saves the changes made to the Category.
     * @param category the updated Category.
     * @param originalName the name of the category before the update.
     * @throws AdapterException
     */
    public void update(Category category, String originalName) throws AdapterException {
        adapter.save(category);
        LOGGER.info("Category \"" + category.getName() + "\" was updated by " + adapter.getIdentityId() + ".");
        // The rename line is logged only when an original name was given and it differs. A null
        // new name counts as a change.
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(category.getName(), originalName)) {
            LOGGER.info("The \"" + category.getName() + "\" category name was changed from \"" + originalName +
                "\" to \"" + category.getName() + "\" by " + adapter.getIdentityId());
        }
    }
    
    /**
     * Adds the task handler to the category, unless it is already in it.
     * @throws AdapterException
     */
    public void addHandler(Category category, TaskHandler handler) throws AdapterException {
        // Saves only when the collection changed. The log line is written even when the handler
        // was already present.
        if (add(category.getTaskHandlers(), handler)) {
            adapter.save(category);
        }
        LOGGER.info("The \"" + handler.getDefinitionId() + "\" handler was added to the \"" +
            category.getName() + "\" category by " + adapter.getIdentityId());
    }
    
    /**
     * Removes the task handler from the category.
     * @throws AdapterException
     */
    public void removeHandler(Category category, TaskHandler handler) throws AdapterException {
        // Saves only when something was removed; the log line is written either way.
        if (remove(category.getTaskHandlers(), handler)) {
            adapter.save(category);
        }
        LOGGER.info("The \"" + handler.getDefinitionId() + "\" handler was removed from the \"" +
            category.getName() + "\" category by " + adapter.getIdentityId());
    }
    
    /**
     * Adds the routine to the category, unless it is already in it.
     * @throws AdapterException
     */
    public void addTree(Category category, Tree tree) throws AdapterException {
        if (add(category.getTrees(), tree)) {
            adapter.save(category);
        }
        LOGGER.info("The \"" + tree.getTitle() + "\" routine was added to the \"" +
            category.getName() + "\" category by " + adapter.getIdentityId());
    }
    
    /**
     * Removes the routine from the category.
     * @throws AdapterException
     */
    public void removeTree(Category category, Tree tree) throws AdapterException {
        if (remove(category.getTrees(), tree)) {
            adapter.save(category);
        }
        LOGGER.info("The \"" + tree.getTitle() + "\" routine was removed from the \"" +
            category.getName() + "\" category by " + adapter.getIdentityId());
    }
    
    /**
     * Adds the policy rule to the category, unless it is already in it.
     * @throws AdapterException
     */
    public void addPolicyRule(Category category, PolicyRule policyRule) throws AdapterException {
        // Same pattern as addHandler: save on change, log always.
        if (add(category.getPolicyRules(), policyRule)) {
            adapter.save(category);
        }
        LOGGER.info("The \"" + policyRule.getType() + " :: " + policyRule.getName() +
            "\" policy rule was added to the \"" + category.getName() + "\" category by " + adapter.getIdentityId());
    }
    
    /**
     * Removes the policy rule from the category.
     * @throws AdapterException
     */
    public void removePolicyRule(Category category, PolicyRule policyRule) throws AdapterException {
        if (remove(category.getPolicyRules(), policyRule)) {
            adapter.save(category);
        }
        LOGGER.info("The \"" + policyRule.getType() + " :: " + policyRule.getName() +
            "\" policy rule was removed from the \"" + category.getName() + "\" category by " + adapter.getIdentityId());
    }
    
    // Adds the record unless a record with its id is in the collection; returns whether it was added.
    private static <T extends BaseModel> boolean add(Collection<T> records, T record) {
        // Membership is decided by id, not by equals. Two unsaved records, both with a null id,
        // count as the same record.
        for (T existing : records) {
            if (Objects.equals(existing.getId(), record.getId())) {
                return false;
            }
        }
        // Returns the collection's add result. For a List this is always true.
        return records.add(record);
    }
    
    // Removes the records with the id of the given one; returns whether any was removed.
    private static <T extends BaseModel> boolean remove(Collection<T> records, T record) {
        // Removes every record with that id. A null id removes every unsaved record.
        return records.removeIf(existing -> Objects.equals(existing.getId(), record.getId()));
    }
}
