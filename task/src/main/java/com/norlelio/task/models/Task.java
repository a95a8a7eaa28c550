/*
 * Persists one task-execution node as a JPA entity and carries its results as small XML documents.
 * The four-argument constructor copies the branch id and loop index from a trigger and derives a
 * definition id from the node id. setExecution and setMessages keep both sides of their
 * associations linked, through addToParent and TaskMessage.setTask. toResultsString writes a
 * name-to-value map as XML, and getResultsMap reads that XML back into a map, so the results and
 * deferredResults columns round-trip through the two methods.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.NotBlank;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task is a model class representing a task execution node.
 */
@Entity(name = "tasks")
@Table(name = "tasks")
public class Task extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Status {
        /**
         * These strings are the only values the AllowedValues constraint on the status field
         * accepts.
         */
        public static final String CANCELED = "Canceled";
        public static final String CLOSED = "Closed";
        public static final String NEW = "New";
        public static final String PAUSED = "Paused";
        public static final String WORK_IN_PROGRESS = "Work In Progress";
                
        /**
         * Returns a new list on each call, built by an anonymous ArrayList subclass initializer,
         * so a caller that changes it affects no other caller.
         */
        public static List<String> getValues() {
            return new ArrayList<String>() {{
            	add(CANCELED);
            	add(CLOSED);
            	add(NEW);
            	add(PAUSED);
            	add(WORK_IN_PROGRESS);
            }};
        }
    }


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/
    
    // Meta field constants
    public static final Field CREATED_AT  = new Field(Task.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(Task.class, "Created By");
    public static final Field ID          = new Field(Task.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(Task.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(Task.class, "Updated By");
     
    // Model specific field constants
    public static final Field BRANCH_ID = new Field(Task.class, "Branch Id", Long.class);
    /**
     * These field constants name a task's own columns for querying. The association constants
     * below pass dotted paths that walk from the task through its execution.
     */
    public static final Field DEFERRED_RESULTS = new Field(Task.class, "Deferred Results");
    public static final Field DURATION = new Field(Task.class, "Duration", Integer.class);
    public static final Field LOOP_INDEX = new Field(Task.class, "Loop Index");
    public static final Field NODE_ID = new Field(Task.class, "Node Id");
    public static final Field NODE_NAME = new Field(Task.class, "Node Name");
    public static final Field RESULTS = new Field(Task.class, "Results");
    public static final Field STATUS = new Field(Task.class, "Status");
    public static final Field TOKEN = new Field(Task.class, "Token");
    public static final Field VISIBLE = new Field(Task.class, "Visible", Boolean.class);
    public static final Field DEFINITION_ID = new Field(Task.class, "Definition Id");
     
    // Association field constants
    public static final Field BRANCH_HEAD_TRIGGER_ID = new Field(Task.class, "Branch Head Trigger Id", "branchHeadTrigger.id", Long.class); 
    /**
     * For example, SOURCE_NAME follows execution, then tree, then sourceRoot, then name, so a
     * query on it crosses three associations.
     */
    public static final Field EXECUTION_ID = new Field(Task.class, "Execution Id", "execution.id", Long.class);
    public static final Field SOURCE_ID = new Field(Task.class, "Source Id", "execution.sourceId");
    public static final Field ORIGINATING_EXECUTION_ID = new Field(Task.class, "Originating Execution Id", "execution.originatingExecutionId", Long.class);
    public static final Field SOURCE_NAME = new Field(Task.class, "Source Name", "execution.tree.sourceRoot.name");
    public static final Field SOURCE_GROUP = new Field(Task.class, "Source Group", "execution.tree.sourceGroup");
    public static final Field TREE_NAME = new Field(Task.class, "Tree Name", "execution.tree.name");
    

    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/
    
    public Task() {}
    
    /**
     * branchHeadTrigger and nodeId must be non-null, because both are dereferenced. The definition
     * id is the node id up to its last underscore, so "approve_3" gives "approve" and "a_b_2"
     * gives "a_b". The node id "start" maps to "system_start_v1". Any other node id with no
     * underscore makes lastIndexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    public Task(Execution execution, Trigger branchHeadTrigger, String nodeName, String nodeId) {
        setExecution(execution);
        // Only the trigger's id is stored here. The trigger object itself is not assigned to
        // branchHeadTrigger.
        setBranchId(branchHeadTrigger.getId());
        setLoopIndex(branchHeadTrigger.getLoopIndex());
        setNodeName(nodeName);
        setNodeId(nodeId);
        setDefinitionId("start".equals(nodeId) ? "system_start_v1" : nodeId.substring(0,StringUtils.lastIndexOf(nodeId,"_")));
    }
    

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;
    
    @Override
    @Id
    @SequenceGenerator(name = "tasks_id_seq", sequenceName = "tasks_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "tasks_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }
    
    @Override
    public void setId(Long id) { this.id = id; }

    @NotNull
    private Long branchId;
    
    @Column(name = "branch_id", nullable=false)
    public Long getBranchId() {
        return this.branchId;
    }
    
    /**
     * Accepts any Number and keeps only its long value, so 7 stays 7 and 2.9 becomes 2. A null
     * argument leaves the branch id null, which the NotNull constraint then rejects.
     */
    public void setBranchId(Number branchId) {
        this.branchId = branchId == null ? null : branchId.longValue();
    }
    
    /**
     * Holds XML in the same results format as the results column, and getDeferredResultsMap
     * decodes it.
     */
    private String deferredResults;
    
    @Column(name = "deferred_results")
    @Lob
    public String getDeferredResults() {
        return this.deferredResults;
    }
    
    public void setDeferredResults(String deferredResults) {
        this.deferredResults = defaultSetter(deferredResults);
    }
    
    private Integer duration;
    
    @Column(name = "duration")
    public Integer getDuration() {
        return this.duration;
    }
    
    public void setDuration(Integer duration) {
        this.duration = duration;
    }
    
    @NotBlank
    @Size(min=1,max=128)
    private String loopIndex;
    
    @Column(name = "loop_index", nullable=false)
    public String getLoopIndex() {
        return this.loopIndex;
    }
    
    public void setLoopIndex(String loopIndex) {
        this.loopIndex = defaultSetter(loopIndex);
    }
    
    @NotBlank
    @Size(min=1,max=128)
    private String nodeId;
    
    @Column(name = "node_id")
    public String getNodeId() {
        return this.nodeId;
    }
    
    public void setNodeId(String nodeId) {
        this.nodeId = defaultSetter(nodeId);
    }
    
    @NotBlank
    @Size(min=1,max=128)
    private String nodeName;
    
    @Column(name = "node_name")
    public String getNodeName() {
        return this.nodeName;
    }
    
    public void setNodeName(String nodeName) {
        this.nodeName = defaultSetter(nodeName);
    }

    /**
     * Holds XML such as <results><result name="a">1</result></results>, which toResultsString
     * writes and getResultsMap reads.
     */
    private String results;
    
    @Column(name = "results")
    @Lob
    public String getResults() {
        return this.results;
    }
    
    public void setResults(String results) {
        this.results = defaultSetter(results);
    }

    /**
     * A new task starts as NEW until setStatus changes it.
     */
    @AllowedValues(value = {Status.CANCELED, Status.CLOSED, Status.NEW, Status.PAUSED, Status.WORK_IN_PROGRESS})
    private String status = Status.NEW;
    
    @Size(max=128)
    private String token;
    
    private Boolean visible;
    
    @Size(max=128) 
    private String definitionId;
    
    Trigger branchHeadTrigger;
    
    @NotNull
    Execution execution;
    
    /**
     * 
     * @return The status of this Task. Default: Status.NEW 
     */
	@Column(name = "status")
    public String getStatus() {
        return this.status;
    }
    
    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    @Column(name = "token")
    public String getToken() {
        return this.token;
    }
    
    public void setToken(String token) {
        this.token = defaultSetter(token);
    }

    /**
     * 
     * @return Whether this Task is visible.
     */
    @Column(name = "visible")
    public Boolean getVisible() {
        return this.visible;
    }
    
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
    
    @Column(name = "Definition_Id")
    public String getDefinitionId() {
        return this.definitionId;
    }
    
    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }
    
    /**
     * This mapping shares the branch_id column with branchId and can neither insert nor update it,
     * so the stored link changes only through setBranchId.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="branch_id", insertable=false, updatable=false)
    public Trigger getBranchHeadTrigger() {
        return this.branchHeadTrigger;
    }
    
    public void setBranchHeadTrigger(Trigger branchHeadTrigger) {
        this.branchHeadTrigger = branchHeadTrigger;
    }
    
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="execution_id", nullable=false)
    public Execution getExecution() {
        return this.execution;
    }
    
    /**
     * A non-null execution gets this task registered in its tasks list before the field is
     * assigned. A null argument only clears the field and leaves any earlier execution's list
     * untouched.
     */
    public void setExecution(Execution execution) {
        if (execution != null) addToParent(execution.tasks, this);
        this.execution = execution;
    }

    /**
     * Starts empty with capacity 0, so a task that never gets messages allocates no backing space.
     */
    List<TaskMessage> messages = new ArrayList<TaskMessage>(0);
    
    @OneToMany(targetEntity=TaskMessage.class, mappedBy="task", cascade=CascadeType.ALL, fetch=FetchType.LAZY, orphanRemoval=true)
    @OrderBy("id asc")
    public List<TaskMessage> getMessages() {
        return this.messages;
    }

    /**
     * Wraps the varargs in a new ArrayList because the list from Arrays.asList has a fixed size
     * and could not be grown later.
     */
    public void setMessages(TaskMessage... messages) {
        setMessages(new ArrayList<TaskMessage>(Arrays.asList(messages)));
    }

    /**
     * Passing the list already held skips replacement and only re-links the back-references. When
     * the current list is a Hibernate collection, its contents are swapped in place, so the
     * persistent collection stays the one tracked for cascade and orphan removal.
     */
    public void setMessages(List<TaskMessage> messages) {
        if (messages != this.messages) {
            if (isHibernateCollection(this.messages)) {
                this.messages.clear();
                this.messages.addAll(messages);
            }
            else this.messages = messages;
        }
        // Back-references are set only for a non-Hibernate list. Each message then points at this
        // task, which the mappedBy="task" side needs when the messages are saved.
        if ( isNonHibernateCollection(messages)) {
            for(TaskMessage message : messages) {
                message.setTask(this);
            }
        }
    }
    
    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    public static Map<String,String> getResultsMap(String resultsXml) {
        // A LinkedHashMap keeps document order, so the map lists results in the order they appear.
        // A repeated name keeps its first position but ends with the later value. Blank input
        // returns an empty map without any parsing.
        Map<String,String> result = new LinkedHashMap<String,String>();
        if (StringUtils.isNotBlank(resultsXml)) {
            Document document = XmlUtils.buildDocument(resultsXml);
            NodeList nodes = (NodeList) XmlUtils.query(document, "/results/result", XPathConstants.NODESET);
            for (int i=0; i<nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // A result element with no name attribute makes getNamedItem return null and this
                // line throw. The value is the element's full text content, including the text of
                // any nested children.
                result.put(node.getAttributes().getNamedItem("name").getNodeValue(), node.getTextContent());
            }
        }
        return result; 
    }

    @Transient
    public Map<String,String> getDeferredResultsMap() {
        // Uses the same parser as getResultsMap, so deferred results must follow the same
        // results/result layout.
        return getResultsMap(getDeferredResults());
    }

    @Transient
    public Map<String,String> getResultsMap() {
        return getResultsMap(getResults());
    }

    @Transient
    public SourceRoot getSourceRoot() {
        // Needs a non-null execution. Because execution is lazily fetched, this call can trigger a
        // load.
        return getExecution().getSourceRoot();
    }

    @Transient
    public Tree getTree() {
        return getExecution().getTree();
    }
    
    /**
     * A null or empty map produces just the results element with no children. Every key and value
     * is escaped, and a null value is appended as the literal text "null". Re-parsing the built
     * string checks that it is well formed, and the returned text takes XmlUtils.toString's
     * formatting. For example, {a="x<y"} becomes a result named a holding x&lt;y.
     */
    public String toResultsString(Map<String, String> resultsMap) {
        StringBuilder resultsBuilder = new StringBuilder("<results>");
        if (resultsMap != null && !resultsMap.isEmpty()) {
            for (Map.Entry<String,String> result : resultsMap.entrySet()) {
                resultsBuilder.append("<result name=\"")
                              .append(escapeXml(result.getKey()))
                              .append("\">")
                              .append(escapeXml(result.getValue()))
                              .append("</result>");
            }
        }
        resultsBuilder.append("</results>");
        return XmlUtils.toString(XmlUtils.buildDocument(resultsBuilder.toString()));
    }

    // Escapes the XML special characters &, >, < and " in the given text
    public String escapeXml(String input) {
        if (input != null) {
            // The ampersand is replaced first because the later replacements insert ampersands.
            // Reversing the order would turn "&gt;" into "&amp;gt;".
            input = input.replaceAll("&", "&amp;");
            input = input.replaceAll(">", "&gt;");
            input = input.replaceAll("<", "&lt;");
            // Double quotes matter because keys are written inside a double-quoted name attribute.
            // Apostrophes are left unchanged, since that attribute never uses them as delimiters.
            input = input.replaceAll("\"", "&quot;");
        }
        return input;
    }
    
}
