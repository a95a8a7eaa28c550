/*
 * Maps an access rule to policy_rules, unique per pair of type and name. Each rule holds an
 * expression, a denial message and a type from the Type constants. SystemDefault holds the fixed
 * name, rule text and message for the default rule. Categories and source roots attach through two
 * many-to-many join tables. Console links are ConsolePolicyRule rows that this rule owns through
 * cascade and orphan removal, and whose back reference the console-links setter sets.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * PolicyRule is a model class representing an access rule. The rule is a Ruby
 * expression evaluated with the identity and the request; when it is not true
 * the message tells why access was denied. Rules guard consoles (through
 * ConsolePolicyRules), categories and sources; the "System Default" rule
 * applies when nothing else does.
 *
 * The category and source associations map the same join tables as
 * Category.policyRules and SourceRoot.policyRules, so that deleting a rule
 * also removes its links.
 */
@Entity(name = "policy_rules")
@Table(name = "policy_rules", uniqueConstraints = @UniqueConstraint(columnNames={"type", "name"}, name="uk_pr_typename"))
public class PolicyRule extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Type {
        public static final String API_ACCESS = "API Access";
        public static final String CATEGORY_ACCESS = "Category Access";
        public static final String CONSOLE_ACCESS = "Console Access";
        public static final String SYSTEM_DEFAULT = "System Default";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(API_ACCESS);
                add(CATEGORY_ACCESS);
                add(CONSOLE_ACCESS);
                add(SYSTEM_DEFAULT);
            }};
        }
    }

    /**
     * The rules the single "System Default" policy rule can be set to, keyed
     * by rule name.
     */
    public static class SystemDefault {
        /**
         * The same text as Type.SYSTEM_DEFAULT, so the default rule's name and type strings match.
         */
        public static final String SYSTEM_DEFAULT = "System Default";

        /**
         * Wrapped as unmodifiable so the shared map cannot change at runtime. The LinkedHashMap
         * keeps insertion order, which getValues passes on. The one entry maps the default name to
         * the expression true.
         */
        public static final Map<String,String> RULES = Collections.unmodifiableMap(new LinkedHashMap<String,String>() {{
            put(SYSTEM_DEFAULT, "true");
        }});

        /**
         * Keyed by the same names as RULES and gives the denial message for each.
         */
        public static final Map<String,String> MESSAGES = Collections.unmodifiableMap(new LinkedHashMap<String,String>() {{
            put(SYSTEM_DEFAULT, "Access was denied by the system default policy rule.");
        }});

        /**
         * Copies the keys into a new list that callers may edit. With the one entry it returns
         * just "System Default".
         */
        public static List<String> getValues() {
            return new ArrayList<String>(RULES.keySet());
        }
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(PolicyRule.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(PolicyRule.class, "Created By");
    public static final Field ID          = new Field(PolicyRule.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(PolicyRule.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(PolicyRule.class, "Updated By");

    // Model specific field constants
    public static final Field MESSAGE = new Field(PolicyRule.class, "Message");
    public static final Field NAME = new Field(PolicyRule.class, "Name");
    public static final Field RULE = new Field(PolicyRule.class, "Rule");
    public static final Field TYPE = new Field(PolicyRule.class, "Type");


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public PolicyRule() {}


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "policy_rules_id_seq", sequenceName = "policy_rules_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "policy_rules_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    private String message;

    /**
     * @return The message given when the rule denies access.
     */
    @Column(name = "message")
    @Lob
    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = defaultSetter(message);
    }

    // Uniqueness covers type and name together, so rules of different types may share a name but
    // two of the same type may not. A blank name, or one over 128 characters, fails validation.
    @NotBlank
    @Size(min=1,max=128)
    private String name;

    @Column(name = "name", nullable = false)
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    // Required and stored as a large object, so the expression has no length limit.
    @NotBlank
    private String rule;

    @Column(name = "rule", nullable = false)
    @Lob
    public String getRule() {
        return this.rule;
    }

    public void setRule(String rule) {
        this.rule = defaultSetter(rule);
    }

    @NotBlank
    @AllowedValues(value = {Type.API_ACCESS, Type.CATEGORY_ACCESS, Type.CONSOLE_ACCESS, Type.SYSTEM_DEFAULT})
    private String type;

    @Column(name = "type", nullable = false)
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    List<Category> categories = new ArrayList<Category>(0);

    // No cascade is set, so the categories themselves are neither saved nor removed with the rule.
    // setCategories only swaps the list reference.
    @ManyToMany
    @JoinTable(
        name = "categories_policy_rules",
        joinColumns = {@JoinColumn(name = "policy_rule_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "category_id", referencedColumnName = "id")}
    )
    public List<Category> getCategories() {
        return this.categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    List<SourceRoot> sourceRoots = new ArrayList<SourceRoot>(0);

    // Same as the categories link, through source_roots_policy_rules keyed by policy_rule_id.
    @ManyToMany
    @JoinTable(
        name = "source_roots_policy_rules",
        joinColumns = {@JoinColumn(name = "policy_rule_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "source_root_id", referencedColumnName = "id")}
    )
    public List<SourceRoot> getSourceRoots() {
        return this.sourceRoots;
    }

    public void setSourceRoots(List<SourceRoot> sourceRoots) {
        this.sourceRoots = sourceRoots;
    }

    List<ConsolePolicyRule> consolePolicyRules = new ArrayList<ConsolePolicyRule>(0);

    // ConsolePolicyRule.policyRule owns the column. Orphan removal deletes a console link once it
    // leaves this list, and links load in id order.
    @OneToMany(targetEntity=ConsolePolicyRule.class, mappedBy="policyRule", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<ConsolePolicyRule> getConsolePolicyRules() {
        return this.consolePolicyRules;
    }

    // Copies into a new ArrayList because the fixed-size Arrays.asList view could not be added to
    // or removed from later.
    public void setConsolePolicyRules(ConsolePolicyRule... consolePolicyRules) {
        setConsolePolicyRules(new ArrayList<ConsolePolicyRule>(Arrays.asList(consolePolicyRules)));
    }

    // Follows the same steps as Execution's collection setters. It does nothing when given the
    // current list, refills a managed list in place rather than replacing it, and sets the back
    // reference on each element of a plain list.
    public void setConsolePolicyRules(List<ConsolePolicyRule> consolePolicyRules) {
        if (consolePolicyRules != this.consolePolicyRules) {
            if (isHibernateCollection(this.consolePolicyRules)) {
                this.consolePolicyRules.clear();
                this.consolePolicyRules.addAll(consolePolicyRules);
            }
            else this.consolePolicyRules = consolePolicyRules;
        }
        if (isNonHibernateCollection(consolePolicyRules)) {
            for (ConsolePolicyRule consolePolicyRule : consolePolicyRules) {
                consolePolicyRule.setPolicyRule(this);
            }
        }
    }

}
