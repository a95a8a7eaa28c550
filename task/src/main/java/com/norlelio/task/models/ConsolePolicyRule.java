/*
 * Maps a console_policy_rules row that ties one console name to one PolicyRule. The unique
 * constraint on console_name plus policy_rule_id stops the same rule being linked to the same
 * console twice, while one rule may still guard several consoles and one console several rules.
 * Setting the rule also passes this object to addToParent along with the rule's consolePolicyRules
 * collection, which links the in-memory objects from both ends.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * ConsolePolicyRule is a model class linking a PolicyRule to the console (one
 * of the web.Consoles names) it guards.
 */
@Entity(name = "console_policy_rules")
@Table(name = "console_policy_rules", uniqueConstraints = @UniqueConstraint(columnNames={"console_name", "policy_rule_id"}, name="uk_cpr_consolerule"))
public class ConsolePolicyRule extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(ConsolePolicyRule.class, "Created At", Date.class);
    // The two-argument Field form passes no value type, while the date and id constants name Date
    // or Long explicitly.
    public static final Field CREATED_BY  = new Field(ConsolePolicyRule.class, "Created By");
    public static final Field ID          = new Field(ConsolePolicyRule.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(ConsolePolicyRule.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(ConsolePolicyRule.class, "Updated By");

    // Model specific field constants
    public static final Field CONSOLE_NAME = new Field(ConsolePolicyRule.class, "Console Name");

    // Association field constants
    public static final Field POLICY_RULE_NAME = new Field(ConsolePolicyRule.class, "Policy Rule Name", "policyRule.name");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public ConsolePolicyRule() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    // The id is drawn from the console_policy_rules_id_seq sequence when the row is first
    // persisted.
    @Override
    @Id
    @SequenceGenerator(name = "console_policy_rules_id_seq", sequenceName = "console_policy_rules_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "console_policy_rules_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    // Bean validation requires a non-blank console name of 1 to 128 characters; together with the
    // rule it forms the unique pair.
    @NotBlank
    @Size(min=1,max=128)
    private String consoleName;

    @Column(name = "console_name", nullable = false)
    public String getConsoleName() {
        return this.consoleName;
    }

    public void setConsoleName(String consoleName) {
        this.consoleName = defaultSetter(consoleName);
    }

    // A row cannot be valid without a rule: @NotNull checks this here, and the join column is
    // declared not nullable as well.
    @NotNull
    PolicyRule policyRule;

    // The fetch is lazy, so the PolicyRule is loaded only when it is first accessed, not with the
    // ConsolePolicyRule.
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="policy_rule_id", nullable=false)
    public PolicyRule getPolicyRule() {
        return this.policyRule;
    }

    public void setPolicyRule(PolicyRule policyRule) {
        // The null guard lets a caller clear the link without passing null to addToParent; only
        // the new rule's collection goes to that call, and nothing in this method removes the
        // object from a previous rule's collection.
        if (policyRule != null) addToParent(policyRule.consolePolicyRules, this);
        this.policyRule = policyRule;
    }

}
