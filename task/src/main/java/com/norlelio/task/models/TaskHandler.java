/*
 * Persists one task handler as a JPA entity: its unique definition id, name, description, status
 * and XML definition, with audits and properties it owns, categories it links to, and a one-to-one
 * zip archive. The audit and property setters keep both sides of each link in step, so the child's
 * taskHandler field, which writes the foreign key, matches the list it sits in. Every XML reader
 * parses the stored text again through XmlUtils on each call, and nothing is cached. Type and the
 * import flag live only in memory and are never saved.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;
import com.norlelio.task.models.constraints.ValidHandler;

import java.util.ArrayList;
import java.util.Arrays;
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
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ValidHandler
@Entity(name = "task_handlers")
@Table(name = "task_handlers",
    uniqueConstraints = {
        @UniqueConstraint(name = "uk_th_defid", columnNames = { "definition_id" })
    }
)
public class TaskHandler extends BaseModel {
    
    //Constructors
    public TaskHandler() {}
    
    // Sets only the name, definition id and zip timestamp; status starts Active, type starts
    // Stored and each collection starts empty, all from the field initializers.
    public TaskHandler(String name, String definitionId, Date zipChangedAt) {
        this.name = name;
        this.definitionId = definitionId;
        this.zipChangedAt = zipChangedAt;
    }
    
    //Fields
    public static final com.norlelio.kql.modeling.Field CREATED_AT =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Created At", Date.class);
    public static final com.norlelio.kql.modeling.Field CREATED_BY =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Created By");
    public static final com.norlelio.kql.modeling.Field ID =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Id", Long.class);
    public static final com.norlelio.kql.modeling.Field UPDATED_AT =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Updated At", Date.class);
    public static final com.norlelio.kql.modeling.Field UPDATED_BY =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Updated By");
    
    public static final com.norlelio.kql.modeling.Field DEFINITION_ID =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Definition Id");
    public static final com.norlelio.kql.modeling.Field DESCRIPTION =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Description");
    public static final com.norlelio.kql.modeling.Field NAME =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Name");
    public static final com.norlelio.kql.modeling.Field SELECTION_CRITERION =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Selection Criterion");
    public static final com.norlelio.kql.modeling.Field STATUS =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Status");
    public static final com.norlelio.kql.modeling.Field XML =
        new com.norlelio.kql.modeling.Field(TaskHandler.class, "Xml");
    
    //Static Classes
    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String PAUSED = "Paused";
        public static List<String> getValues() {
            return new ArrayList() {{
                add(ACTIVE);
                add(PAUSED);
            }};
        }
    }
    
    public static class Type {
        public static final String INTEGRATED = "Integrated";
        public static final String STORED = "Stored";
        public static final String TREE = "Tree";
        /**
         * Same pattern as Status: each call builds a new mutable list holding the three type
         * names.
         */
        public static List<String> getValues() {
            return new ArrayList() {{
                add(INTEGRATED);
                add(STORED);
                add(TREE);
            }};
        }
    }
    
    //The Type is never exposed to the Hibernate session, so it is transient.
    private String type = Type.STORED;
    // Type defaults to Stored and passes through defaultSetter like the saved strings, but a
    // reloaded entity always starts again at Stored.
    @Transient
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = defaultSetter(type);
    }
    
    private boolean isImport = false;
    // The import flag likewise lives only in memory and starts false on every new or loaded
    // instance.
    @Transient
    public boolean getIsImport() {
        return isImport;
    }
    public void setIsImport(boolean val) {
        this.isImport = val;
    }
    
    //Properties
    private Long id;
    // Ids come from the task_handlers_id_seq database sequence and stay null until the entity is
    // persisted.
    @Override
    @Id
    @SequenceGenerator(name = "task_handlers_id_seq", sequenceName = "task_handlers_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "task_handlers_id_seq")
    @Column(name = "id")
    public Long getId() {
        return id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }
    
    // The definition id is required, 1 to 128 characters, and unique through uk_th_defid;
    // getDefinitionName and getDefinitionVersion split it.
    @NotBlank @Size(min=1, max=128)
    private String definitionId;
    @Column(name = "definition_id", nullable = false)
    public String getDefinitionId() {
        return definitionId;
    }
    public void setDefinitionId(String definitionId) {
        this.definitionId = defaultSetter(definitionId);
    }
    
    @Size(max=2000)
    private String description;
    @Column(name = "description")
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = defaultSetter(description);
    }
    
    @Size(max=128)
    private String name;
    @Column(name = "name")
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = defaultSetter(name);
    }
    
    @Size(max=128)
    private String selectionCriterion;
    @Column(name = "selection_criterion")
    public String getSelectionCriterion() {
        return selectionCriterion;
    }
    public void setSelectionCriterion(String selectionCriterion) {
        this.selectionCriterion = defaultSetter(selectionCriterion);
    }
    
    // Only Active or Paused pass validation, and new handlers start Active.
    @AllowedValues({Status.ACTIVE, Status.PAUSED})
    private String status = Status.ACTIVE;
    @Column(name = "status")
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }
    
    private String xml;
    // Stored as a large object; getHandlerTemplate, getDeferrable, getVisible and each *FromXml
    // reader parse this text again on every call.
    @Column(name = "xml")
    @Lob
    public String getXml() {
        return xml;
    }
    public void setXml(String xml) {
        this.xml = defaultSetter(xml);
    }
    
    // Defaults to the moment of construction; the column is declared non-null, so this must not be
    // null when the handler is saved.
    private Date zipChangedAt = new Date();
    @Column(name = "zip_changed_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getZipChangedAt() {
        return zipChangedAt;
    }
    public void setZipChangedAt(Date zipChangedAt) {
        this.zipChangedAt = zipChangedAt;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    // List Properties
    /////////////////////////////////////////////////////////////////////////////
    
    List<TaskHandlerAudit> audits = new ArrayList(0);
    // Audits are owned here: cascade ALL saves and deletes them with the handler, and
    // orphanRemoval deletes any audit dropped from this list; they load lazily in id order.
    @OneToMany(targetEntity = TaskHandlerAudit.class, cascade = CascadeType.ALL,
        fetch = FetchType.LAZY, mappedBy = "taskHandler", orphanRemoval = true)
    @OrderBy(value = "id asc")
    public List<TaskHandlerAudit> getAudits() {
        return audits;
    }
    // Recreates the list if it is null, then links the audit back, because with mappedBy the
    // audit's taskHandler field is what writes task_handler_id.
    public void addAudit(TaskHandlerAudit audit) {
        if (audits == null) audits = new ArrayList<>();
        this.getAudits().add(audit);
        audit.setTaskHandler(this);
    }
    // Copies into an ArrayList because Arrays.asList gives a fixed-size list, and the list
    // overload may later clear and refill it.
    public void setAudits(TaskHandlerAudit... audits) {
        setAudits(new ArrayList(Arrays.asList(audits)));
    }
    // Keeps a Hibernate-managed list in place and swaps its contents, since Hibernate rejects
    // replacing the instance that tracks orphan removal; a plain current list is simply replaced.
    // When isNonHibernateCollection accepts the incoming list, each audit in it is pointed back at
    // this handler.
    public void setAudits(List<TaskHandlerAudit> audits) {
        //If trying to set to same thing, just skip
        if (audits == this.audits) {
            //Same collection, nothing to replace
        }
        //If collection currently in place is managed by Hibernate,
        //then clear and add new collection
        else if (isHibernateCollection(this.audits)) {
            this.audits.clear();
            this.audits.addAll(audits);
        }
        //Otherwise just set it.
        else {
            this.audits = audits;
        }
        //If new collection isn't a Hibernate collection then set backside as well.
        if (isNonHibernateCollection(audits)) {
            for (TaskHandlerAudit e : audits) e.setTaskHandler(this);
        }
    }
    
    List<Category> categories = new ArrayList(0);
    // Linked through the categories_handlers join table with only detach cascading, so saving or
    // deleting a handler does not cascade to the categories themselves; they come back in name
    // order.
    @ManyToMany(cascade = {CascadeType.DETACH})
    @JoinTable(
        name = "categories_handlers",
        joinColumns = {@JoinColumn(name = "task_handler_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "category_id", referencedColumnName = "id")}
    )
    @OrderBy(value = "name asc")
    public List<Category> getCategories() {
        return categories;
    }
    public void setCategories(Category... categories) {
        setCategories(new ArrayList(Arrays.asList(categories)));
    }
    // Unlike audits and properties, the list is replaced outright and nothing is set on the
    // categories.
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
    
    List<TaskHandlerProperty> properties = new ArrayList(0);
    // Properties follow the same ownership and setter rules as audits; the zip bytes sit in a
    // separate entity, so this row holds only the task_handler_zip_id key.
    TaskHandlerZip taskHandlerZip;
    
    @OneToMany(targetEntity = TaskHandlerProperty.class,
        cascade = CascadeType.ALL, fetch = FetchType.LAZY, mappedBy = "taskHandler", orphanRemoval = true)
    @OrderBy(value = "id asc")
    public List<TaskHandlerProperty> getProperties() {
        return properties;
    }
    // Same reason as the audit overload: the copy keeps the list resizable.
    public void setProperties(TaskHandlerProperty... properties) {
        setProperties(new ArrayList(Arrays.asList(properties)));
    }
    public void setProperties(List<TaskHandlerProperty> properties) {
        //If trying to set to same thing, just skip
        if (properties == this.properties) {
            //Same collection, nothing to replace
        }
        //If collection currently in place is managed by Hibernate,
        //then clear and add new collection
        else if (isHibernateCollection(this.properties)) {
            this.properties.clear();
            this.properties.addAll(properties);
        }
        //Otherwise just set it.
        else {
            this.properties = properties;
        }
        //If new collection isn't a Hibernate collection then set backside as well.
        if (isNonHibernateCollection(properties)) {
            for (TaskHandlerProperty p : properties) p.setTaskHandler(this);
        }
    }
    
    // Loaded lazily and fully cascaded, so a zip attached through setZip is saved, updated and
    // deleted with the handler.
    @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
    @JoinColumn(name = "task_handler_zip_id")
    public TaskHandlerZip getTaskHandlerZip() {
        return taskHandlerZip;
    }
    public void setTaskHandlerZip(TaskHandlerZip taskHandlerZip) {
        this.taskHandlerZip = taskHandlerZip;
    }
    
    @Transient
    public Map<Long,TaskHandlerProperty> getPropertyMap() {
        // Keys by property id in list order; unsaved properties share the null key, so only the
        // last of them stays. A null list throws here, unlike the name-keyed readers.
        Map<Long,TaskHandlerProperty> propertyMap = new LinkedHashMap<>();
        for (TaskHandlerProperty property : getProperties()) {
            propertyMap.put(property.getId(), property);
        }
        return propertyMap;
    }
    
    // Builds name-to-value pairs in list order, decrypting encrypted properties with the given
    // encrypter and taking the plain value otherwise; a repeated name keeps the later value, and a
    // null list gives an empty map.
    public Map<String,String> getPropertyValueMap( StringEncrypter encrypter ) {
        Map<String,String> results = new LinkedHashMap<>();
        if (getProperties() != null) {
            for (TaskHandlerProperty property : getProperties()) {
                if (property.isEncrypted()) {
                    results.put(property.getName(), property.getValue( encrypter ));
                } else {
                    results.put(property.getName(), property.getValue());
                }
            }
        }
        return results;
    }
    
    /////////////////////////////////////////////////////////////////////////////
    // Transients
    /////////////////////////////////////////////////////////////////////////////
    
    @Transient
    public byte[] getZip() {
        byte[] zip;
        // With no zip entity attached, callers get an empty array instead of null.
        if (getTaskHandlerZip() != null) {
            zip = getTaskHandlerZip().getZip();
        } else {
            zip = new byte[0];
        }        
        return zip;
    }
    
    public void setZip(byte[] zip) {
        // Reuses the attached zip entity when there is one, so its existing row is updated; a new
        // one is made only when none is attached.
        TaskHandlerZip handlerZip = getTaskHandlerZip();
        if (handlerZip == null) {
            handlerZip = new TaskHandlerZip();
        }
        handlerZip.setZip(zip);
        setTaskHandlerZip(handlerZip);
    }
    
    @Transient
    public String getDefinitionName() {
        // Strips a trailing _v plus digits: utility_echo_v3 gives utility_echo, and since the
        // digits are optional utility_echo_v also gives utility_echo; an id without the suffix
        // comes back unchanged.
        return getDefinitionId().replaceFirst("_v\\d*$", "");
    }
    
    @Transient
    public String getDefinitionVersion() {
        String version = null;
        // Takes the text after the last _v: utility_echo_v3 gives 3; with no _v, or _v only at the
        // end, String.split leaves one part and the result is null.
        String[] split = getDefinitionId().split("_v");
        if (split.length > 1) {
            version = split[split.length-1];
        }
        return version;
    }
    
    @Transient
    public Map<String,TaskHandlerProperty> getPropertiesMap() {
        // Keys by property name in list order; a repeated name keeps the later property, and a
        // null list gives an empty map.
        Map<String,TaskHandlerProperty> result = new LinkedHashMap<>();
        if (getProperties() != null) {
            for (TaskHandlerProperty property : getProperties()) {
                result.put(property.getName(), property);
            }
        }
        return result;
    }
    
    @Transient
    public String getHandlerTemplate() {
        Document doc = XmlUtils.buildDocument(getXml());
        // Serializes the first taskDefinition/handler element back to markup.
        Node node = (Node)XmlUtils.query(doc, "taskDefinition/handler", XPathConstants.NODE);
        return XmlUtils.toString(node);
    }
    
    @Transient
    public String getNameFromXml() {
        Document doc = XmlUtils.buildDocument(getXml());
        Node node = (Node)XmlUtils.query(doc, "taskDefinition", XPathConstants.NODE);
        // Reads the name attribute of the taskDefinition element; a missing attribute gives null
        // through getNodeContent, but the element itself must exist.
        return getNodeContent(node.getAttributes().getNamedItem("name"));
    }
    
    @Transient
    public String getDescriptionFromXml() {
        Document doc = XmlUtils.buildDocument(getXml());
        Node node = (Node)XmlUtils.query(doc, "taskDefinition/description", XPathConstants.NODE);
        // Requires a description element and returns all of its text.
        return node.getTextContent();
    }
    
    @Transient
    public List<Map<String,Object>> getParametersFromXml() {
        // Builds one map per parameter element in document order, renaming for callers: label
        // becomes name, tooltip becomes description, and the element's own text becomes
        // defaultValue; absent attributes give null.
        List<Map<String,Object>> parameters = new ArrayList<>();
        Document doc = XmlUtils.buildDocument(getXml());
        NodeList nodes = (NodeList)XmlUtils.query(doc, "taskDefinition/parameters/parameter", XPathConstants.NODESET);
        for (int i=0; i<nodes.getLength(); i++) {
            Map<String,Object> parameterMap = new LinkedHashMap<>();
            Node parameterNode = nodes.item(i);
            NamedNodeMap parameterAttributes = parameterNode.getAttributes();
            parameterMap.put("name", getNodeContent(parameterAttributes.getNamedItem("label")));
            parameterMap.put("defaultValue", getNodeContent(parameterNode));
            parameterMap.put("menu", getNodeContent(parameterAttributes.getNamedItem("menu")));
            parameterMap.put("dependsOnId", getNodeContent(parameterAttributes.getNamedItem("dependsOnId")));
            parameterMap.put("dependsOnValue", getNodeContent(parameterAttributes.getNamedItem("dependsOnValue")));
            parameterMap.put("description", getNodeContent(parameterAttributes.getNamedItem("tooltip")));
            parameterMap.put("id", getNodeContent(parameterAttributes.getNamedItem("id")));
            // A missing or blank required attribute counts as false; otherwise only a
            // case-insensitive true after trimming counts, so " TRUE " gives true and "yes" gives
            // false.
            String requiredString = StringUtils.defaultIfBlank(getNodeContent(parameterAttributes.getNamedItem("required")), "false");
            parameterMap.put("required", requiredString.trim().equalsIgnoreCase("true"));
            parameters.add(parameterMap);
        }
        return parameters;
    }
    
    @Transient
    public List<Map<String,Object>> getResultsFromXml() {
        List<Map<String,Object>> results = new ArrayList<>();
        Document doc = XmlUtils.buildDocument(getXml());
        NodeList nodes = (NodeList)XmlUtils.query(doc, "taskDefinition/results/result", XPathConstants.NODESET);
        // Each result element gives a map holding only its name attribute, null if absent, in
        // document order.
        for (int i=0; i<nodes.getLength(); i++) {
            Node resultNode = nodes.item(i);
            NamedNodeMap resultAttributes = resultNode.getAttributes();
            Map<String,Object> resultMap = new LinkedHashMap<>();
            resultMap.put("name", getNodeContent(resultAttributes.getNamedItem("name")));
            results.add(resultMap);
        }
        return results;
    }
    
    // Lets the XML readers treat a missing node or attribute as null rather than an exception.
    private String getNodeContent(Node node) {
        String value = null;
        if (node != null) {
            value = node.getTextContent();
        }
        return value;
    }
    
    @Transient
    public String getDeferrable() {
        Document doc = XmlUtils.buildDocument(getXml());
        Node node = (Node)XmlUtils.query(doc, "taskDefinition/deferrable", XPathConstants.NODE);
        // Returns the deferrable element's raw text without turning it into a boolean, or null
        // when the element is absent.
        return getNodeContent(node);
    }
    
    @Transient
    public String getVisible() {
        Document doc = XmlUtils.buildDocument(getXml());
        Node node = (Node)XmlUtils.query(doc, "taskDefinition/visible", XPathConstants.NODE);
        // Same as getDeferrable, for the visible element.
        return getNodeContent(node);
    }
}
