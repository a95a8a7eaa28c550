/*
 * Wraps the task adapter for policy rules and their links to consoles. Lookups turn their
 * arguments into query clauses, and writes go straight to the adapter. Each create, update or
 * delete stores the change first and then logs an info line naming the rule and the acting
 * identity returned by the adapter. A log line therefore appears only if the adapter call did not
 * throw.
 */
package com.norlelio.task.services;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.web.TaskActionRequest;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyRuleService {
    private static final Logger LOGGER = LogManager.getLogger(PolicyRuleService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    /**
     * Only the adapter obtained from the request is used by the methods below.
     */
    public PolicyRuleService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        this.request = request;
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Fills the rule's fields from a property map through the adapter, before it is passed to
     * create or update.
     */
    public void jsonHydrate(PolicyRule policyRule, Map<String,Object> properties) throws AdapterException {
        adapter.jsonHydrate(policyRule, properties);
    }
    
    public void create(PolicyRule policyRule) throws AdapterException {
        
        adapter.savePolicyRule(policyRule);
        
        LOGGER.info("Policy Rule \"" + policyRule.getType() + " :: " +
            policyRule.getName() + "\" was created by " + adapter.getIdentityId() +
            ".");
    }
    
    public void delete(PolicyRule policyRule) throws AdapterException {
        
        // Deletion is by id alone; the rule's type and name are read afterwards only for the log
        // message.
        adapter.deletePolicyRule(policyRule.getId());
        
        LOGGER.info("Policy Rule \"" + policyRule.getType() + " :: " +
            policyRule.getName() + "\" was deleted by " + adapter.getIdentityId() +
            ".");
    }
    
    public PolicyRule retrieve(Long policyRuleId) throws AdapterException {
        return adapter.retrievePolicyRule(policyRuleId);
    }
    
    public PolicyRule retrieve(String type, String name) throws AdapterException {
        // A rule matches only when both type and name are equal to the given values.
        return adapter.retrievePolicyRule(Clause.and(PolicyRule.TYPE.equalTo(type), PolicyRule.NAME.equalTo(name)));
    }
    
    /**
     * The clauses are passed through unchanged, so their combination is decided by the adapter.
     */
    public RecordList<PolicyRule> search(Clause... clauses) throws AdapterException {
        return adapter.retrievePolicyRules(clauses);
    }
    
    public RecordList<PolicyRule> search(String type) throws AdapterException {
        return adapter.retrievePolicyRules(PolicyRule.TYPE.equalTo(type));
    }
    
    /**
     * originalName is used only for logging a rename; the save itself is the same as create.
     */
    public void update(PolicyRule policyRule, String originalName) throws AdapterException {
        
        adapter.savePolicyRule(policyRule);
        
        LOGGER.info(
            "PolicyRule \"" + policyRule.getType() + " :: " + policyRule.getName() +
            "\" was updated by " + adapter.getIdentityId() + "."
        );
        // A rename line is logged only when originalName is non-blank and differs from the saved
        // name. For example, "Old" saved as "New" logs a rename, while a null or blank
        // originalName logs nothing extra.
        if (!StringUtils.isBlank(originalName) && !StringUtils.equals(policyRule.getName(), originalName)) {
            LOGGER.info(
                "The \"" + policyRule.getName() + "\" policy rule name was changed" +
                " from \"" + originalName + "\" to \"" + policyRule.getName() +
                "\" by " + adapter.getIdentityId()
            );
        }
    }
    
    public void createConsolePolicyRule(ConsolePolicyRule policyRule) throws AdapterException {
        
        adapter.saveConsolePolicyRule(policyRule);
        
        // The log line reads the linked policy rule's name, so the console rule must have its
        // policy rule set.
        LOGGER.info("Console Policy Rule \"" + policyRule.getConsoleName() +
            " :: " + policyRule.getPolicyRule().getName() + "\" was created by " +
            adapter.getIdentityId() + ".");
    }
    
    public void deleteConsolePolicyRule(ConsolePolicyRule policyRule) throws AdapterException {
        
        adapter.deleteConsolePolicyRule(policyRule.getId());
        
        LOGGER.info("Console Policy Rule \"" + policyRule.getConsoleName() +
            " :: " + policyRule.getPolicyRule().getName() + "\" was deleted by " +
            adapter.getIdentityId() + ".");
    }
    
    /**
     * Finds console links by the linked policy rule's name rather than by id.
     */
    public RecordList<ConsolePolicyRule> searchConsolePolicyRules(String policyRuleName) throws AdapterException {
        return adapter.retrieveConsolePolicyRules(ConsolePolicyRule.POLICY_RULE_NAME.equalTo(policyRuleName));
    }
    
    /**
     * Saves the whole collection in one adapter call and writes no per-item log lines.
     */
    public void saveConsolePolicyRules(Collection<ConsolePolicyRule> consolePolicyRules) throws AdapterException {
        adapter.saveConsolePolicyRules(consolePolicyRules);
    }
}
