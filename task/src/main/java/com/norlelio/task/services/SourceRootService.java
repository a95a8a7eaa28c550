package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.web.TaskActionRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service for the source roots of the current request. Every write goes through the request's
 * adapter and is logged with the adapter's identity id.
 */
public class SourceRootService {
    private static final Logger LOGGER = LogManager.getLogger(SourceRootService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    public SourceRootService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Hydrates the specified SourceRoot with the values of the given map of
     * key value pairs.
     * @param sourceRoot the SourceRoot model to hydrate.
     * @param properties a map of key value pairs.
     * @throws AdapterException
     */
    public void jsonHydrate(SourceRoot sourceRoot, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(sourceRoot, properties);
    }
    
    /**
     * Returns the definitions of the properties a source of the given type is
     * configured with.
     * @param sourceType the source (consumer) type name.
     * @return the property definitions of the type's consumer.
     * @throws BadRequestException if no consumer is registered for the type.
     */
    public List<ConfigurableProperty> getConfigurableProperties(String sourceType) throws BadRequestException {
        return getSourceConsumer(sourceType).getConfigurableProperties();
    }
    
    /**
     * Saves the new SourceRoot, with its policy rules and properties.
     * @param sourceRoot the SourceRoot model to save.
     * @throws AdapterException
     * @throws BadRequestException if an active source with the same name exists.
     */
    public void create(SourceRoot sourceRoot) throws AdapterException, BadRequestException {
        // The name check runs through retrieve before anything is saved, so any source that
        // retrieve finds under this name blocks the create.
        if (retrieve(sourceRoot.getName()) != null) {
            throw new BadRequestException("A source named \"" + sourceRoot.getName() + "\" already exists.");
        }
        adapter.save(sourceRoot);
        LOGGER.info("Source \"" + sourceRoot.getName() + "\" was created by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Deactivates the SourceRoot: it is kept, but no longer found.
     * @param sourceRoot the SourceRoot model to deactivate.
     * @throws AdapterException
     */
    public void deactivate(SourceRoot sourceRoot) throws AdapterException {
        // The source is saved with active set to false rather than deleted, so its record and name
        // remain in the store.
        sourceRoot.setActive(false);
        adapter.save(sourceRoot);
        LOGGER.info("Source \"" + sourceRoot.getName() + "\" was deactivated by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Returns the active SourceRoot with the given name, or null if there is none.
     * @param name the name of the source.
     * @return a SourceRoot model or null.
     * @throws AdapterException
     */
    public SourceRoot retrieve(String name) throws AdapterException {
        return adapter.retrieve(SourceRoot.class, SourceRoot.NAME.equalTo(name));
    }
    
    /**
     * Searches for the active sources matching the given clauses.
     * @param clauses the search criteria.
     * @return a list of sources.
     * @throws AdapterException
     */
    public RecordList<SourceRoot> search(Clause... clauses) throws AdapterException {
        return adapter.retrieveList(SourceRoot.class, clauses);
    }
    
    /**
     * Saves the changes made to the SourceRoot, and logs the name change, each
     * changed property (without the values of encrypted ones) and each policy
     * rule added or removed.
     * @param sourceRoot the updated SourceRoot.
     * @param originalName the name of the source before the update.
     * @param updatedProperties the changed properties, each with its original
     *     value (null for encrypted properties).
     * @param addedPolicyRules the policy rules added to the source.
     * @param removedPolicyRules the policy rules removed from the source.
     * @throws AdapterException
     */
    public void update(SourceRoot sourceRoot, String originalName, Map<SourceRootProperty,String> updatedProperties,
            List<PolicyRule> addedPolicyRules, List<PolicyRule> removedPolicyRules) throws AdapterException {
        // The save runs before any logging. If it throws, no change is logged.
        adapter.save(sourceRoot);
        
        LOGGER.info("Source \"" + sourceRoot.getName() + "\" was updated by " + adapter.getIdentityId() + ".");
        // A blank originalName means the caller reported no previous name, so no rename line is
        // written. Otherwise the rename line follows the general update line.
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(sourceRoot.getName(), originalName)) {
            LOGGER.info("The \"" + sourceRoot.getName() + "\" source name was changed from \"" + originalName +
                "\" to \"" + sourceRoot.getName() + "\" by " + adapter.getIdentityId());
        }
        // Each entry's value is the property's value before the update, and property.getValue()
        // gives the new one. Encrypted properties log neither value, which keeps sensitive values
        // out of the log.
        for (Map.Entry<SourceRootProperty,String> updatedProperty : updatedProperties.entrySet()) {
            SourceRootProperty property = updatedProperty.getKey();
            if (property.isEncrypted()) {
                LOGGER.info("The \"" + sourceRoot.getName() + "\" source \"" + property.getName() +
                    "\" property was changed by " + adapter.getIdentityId() +
                    ".  Value not displayed because it is a sensitive property.");
            } else {
                LOGGER.info("The \"" + sourceRoot.getName() + "\" source \"" + property.getName() +
                    "\" property was changed from \"" + updatedProperty.getValue() + "\" to \"" +
                    property.getValue() + "\" by " + adapter.getIdentityId() + ".");
            }
        }
        for (PolicyRule policyRule : addedPolicyRules) {
            LOGGER.info("The \"" + policyRule.getType() + " :: " + policyRule.getName() +
                "\" policy rule was added to the \"" + sourceRoot.getName() + "\" source by " + adapter.getIdentityId());
        }
        for (PolicyRule policyRule : removedPolicyRules) {
            LOGGER.info("The \"" + policyRule.getType() + " :: " + policyRule.getName() +
                "\" policy rule was removed from the \"" + sourceRoot.getName() + "\" source by " + adapter.getIdentityId());
        }
    }
    
    /**
     * Asks the consumer of the source's type whether the source's property
     * values are valid.
     * @param sourceRoot the SourceRoot to validate.
     * @throws SourceConsumer.ConfigurationValidationException if they are not
     *     (or no consumer is registered for the type), with the reason as message.
     */
    public void validate(SourceRoot sourceRoot) throws SourceConsumer.ConfigurationValidationException {
        // Here an unknown type is reported as a validation failure, not a BadRequestException as
        // in getSourceConsumer. Callers then handle a single exception type.
        SourceConsumer consumer = SourceConsumer.create(sourceRoot.getType());
        if (consumer == null) {
            throw new SourceConsumer.ConfigurationValidationException(unknownTypeMessage(sourceRoot.getType()));
        }
        // Encrypted properties are read through the request's encrypter so the consumer sees the
        // plain values. The LinkedHashMap keeps the properties' order, and a repeated name keeps
        // only its last value.
        StringEncrypter encrypter = request.getEncrypter();
        Map<String,String> values = new LinkedHashMap<>();
        for (SourceRootProperty property : sourceRoot.getProperties()) {
            values.put(property.getName(), property.isEncrypted() ? property.getValue(encrypter) : property.getValue());
        }
        consumer.validate(values);
    }
    
    /**
     * Used for request-facing lookups, where an unknown type is the client's error.
     */
    private SourceConsumer getSourceConsumer(String sourceType) throws BadRequestException {
        SourceConsumer consumer = SourceConsumer.create(sourceType);
        if (consumer == null) {
            throw new BadRequestException(unknownTypeMessage(sourceType));
        }
        return consumer;
    }
    
    /**
     * Lists every registered type name, for example: There is no source consumer of type "x"
     * (available types: a, b).
     */
    private static String unknownTypeMessage(String sourceType) {
        return "There is no source consumer of type \"" + sourceType + "\" (available types: " +
            StringUtils.join(SourceConsumer.getTypeNames(), ", ") + ").";
    }
}
