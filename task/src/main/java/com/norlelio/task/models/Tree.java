package com.norlelio.task.models;

import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.ParamDef;
import org.hibernate.validator.constraints.NotBlank;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tree is a model class representing a task tree or a routine: its title
 * (source, group and name), status and type, and its definition, the
 * {@code <taskTree>} XML stored in a TreeXml. A routine also has a definition
 * id and a {@code <taskDefinition>} describing its inputs and outputs, so that
 * trees can call it like a handler.
 *
 * Deactivated trees are hidden by the "DeactivatedExclude" filter (defined
 * here, also applied to SourceRoot).
 */
@Entity(name = "trees")
@Table(name = "trees")
@FilterDef(name = "DeactivatedExclude", parameters = @ParamDef(name = "value", type = "boolean"), defaultCondition = "active = :value")
@Filter(name = "DeactivatedExclude")
public class Tree extends BaseModel {

    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE STRUCTURE
     *-------------------------------------------------------------------------------------------*/

    public static class Status {
        public static final String ACTIVE = "Active";
        public static final String INACTIVE = "Inactive";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ACTIVE);
                add(INACTIVE);
            }};
        }
    }

    public static class Type {
        public static final String GLOBAL_ROUTINE = "Global Routine";
        public static final String LOCAL_ROUTINE = "Local Routine";
        public static final String TREE = "Tree";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(GLOBAL_ROUTINE);
                add(LOCAL_ROUTINE);
                add(TREE);
            }};
        }
    }

    // Definition id prefixes of the nodes with a structural meaning
    private static final String JOIN_PREFIX = "system_join_";
    /**
     * A node's kind is read from the start of its definition_id (see Node.isJoin and the like), so
     * any ending after these prefixes is accepted.
     */
    private static final String JUNCTION_PREFIX = "system_junction_";
    private static final String LOOP_HEAD_PREFIX = "system_loop_head_";
    private static final String LOOP_TAIL_PREFIX = "system_loop_tail_";

    // The connector type that starts an update branch
    private static final String UPDATE_CONNECTOR = "Update";


    /*---------------------------------------------------------------------------------------------
     * FIELD CONSTANTS
     *-------------------------------------------------------------------------------------------*/

    // Meta field constants
    public static final Field CREATED_AT  = new Field(Tree.class, "Created At", Date.class);
    public static final Field CREATED_BY  = new Field(Tree.class, "Created By");
    public static final Field ID          = new Field(Tree.class, "Id", Long.class);
    public static final Field UPDATED_AT  = new Field(Tree.class, "Updated At", Date.class);
    public static final Field UPDATED_BY  = new Field(Tree.class, "Updated By");

    // Model specific field constants
    public static final Field DEFINITION_ID = new Field(Tree.class, "Definition Id");
    public static final Field NAME = new Field(Tree.class, "Name");
    public static final Field OWNER_EMAIL = new Field(Tree.class, "Owner Email");
    public static final Field SOURCE_GROUP = new Field(Tree.class, "Source Group");
    public static final Field STATUS = new Field(Tree.class, "Status");
    public static final Field TYPE = new Field(Tree.class, "Type");

    // Association field constants
    public static final Field SOURCE_ROOT_ID = new Field(Tree.class, "Source Root Id", "sourceRoot.id", Long.class);
    /**
     * "sourceRoot.name" reaches across the association, so DEFAULT_SORT_ORDER orders by source
     * name first, then group, then name.
     */
    public static final Field SOURCE_ROOT_NAME = new Field(Tree.class, "Source Root Name", "sourceRoot.name");

    // Sorted by title
    public static final Order DEFAULT_SORT_ORDER = new Order(SOURCE_ROOT_NAME.ascending, SOURCE_GROUP.ascending, NAME.ascending);


    /*---------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *-------------------------------------------------------------------------------------------*/

    public Tree() {}

    /**
     * Constructs a Tree whose definition holds only the start node.
     */
    public Tree(SourceRoot sourceRoot, String sourceGroup, String name) {
        // setXml comes last because the default definition takes the name. It also raises
        // commitIndex from 0 to 1, since the definition goes from null to the start-node XML.
        setSourceRoot(sourceRoot);
        setSourceGroup(sourceGroup);
        setName(name);
        setXml(buildDefaultXml(name));
    }


    /*---------------------------------------------------------------------------------------------
     * ATTRIBUTE ACCESSORS/MUTATORS
     *-------------------------------------------------------------------------------------------*/

    private Long id;

    @Override
    @Id
    @SequenceGenerator(name = "trees_id_seq", sequenceName = "trees_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "trees_id_seq")
    @Column(name = "id")
    public Long getId() { return this.id; }

    @Override
    public void setId(Long id) { this.id = id; }

    /**
     * The DeactivatedExclude filter compares this column with its value parameter.
     */
    @NotNull
    private Boolean active = true;

    /**
     * @return Whether this Tree is active (false once deactivated).
     */
    @Column(name = "active", nullable = false)
    public Boolean getActive() {
        return this.active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Starts at 0 and grows by one on each setXml call that changes the definition.
     */
    @NotNull
    private Long commitIndex = 0L;

    /**
     * @return The number of times the definition changed (the "versionId" of
     * the API, used to detect concurrent edits).
     */
    @Column(name = "commit_index", nullable = false)
    public Long getCommitIndex() {
        return this.commitIndex;
    }

    public void setCommitIndex(Long commitIndex) {
        this.commitIndex = commitIndex;
    }

    @Size(max=128)
    private String definitionId;

    /**
     * @return The definition id of a routine (null for a tree).
     */
    @Column(name = "definition_id")
    public String getDefinitionId() {
        return this.definitionId;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = defaultSetter(definitionId);
    }

    @NotBlank
    @Size(min=1,max=255)
    private String name;

    @Column(name = "name", nullable = false)
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    private String notes;

    @Column(name = "notes")
    @Lob
    public String getNotes() {
        return this.notes;
    }

    public void setNotes(String notes) {
        this.notes = defaultSetter(notes);
    }

    @Size(max=255)
    private String ownerEmail;

    @Column(name = "owner_email")
    public String getOwnerEmail() {
        return this.ownerEmail;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = defaultSetter(ownerEmail);
    }

    @NotBlank
    @Size(min=1,max=255)
    private String sourceGroup;

    @Column(name = "source_group", nullable = false)
    public String getSourceGroup() {
        return this.sourceGroup;
    }

    public void setSourceGroup(String sourceGroup) {
        this.sourceGroup = defaultSetter(sourceGroup);
    }

    @AllowedValues(value = {Status.ACTIVE, Status.INACTIVE})
    private String status = Status.ACTIVE;

    /**
     * @return The status of this Tree. Default: Status.ACTIVE
     */
    @Column(name = "status")
    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = defaultSetter(status);
    }

    @AllowedValues(value = {Type.GLOBAL_ROUTINE, Type.LOCAL_ROUTINE, Type.TREE})
    private String type = Type.TREE;

    /**
     * @return The type of this Tree. Default: Type.TREE
     */
    @Column(name = "type")
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    @NotNull
    SourceRoot sourceRoot;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="source_root_id", nullable=false)
    public SourceRoot getSourceRoot() {
        return this.sourceRoot;
    }

    public void setSourceRoot(SourceRoot sourceRoot) {
        this.sourceRoot = sourceRoot;
    }

    TreeXml treeXml;

    /**
     * cascade ALL with orphanRemoval: the TreeXml row is saved and deleted with the Tree, and one
     * replaced through setTreeXml is deleted on flush.
     */
    @OneToOne(fetch=FetchType.LAZY, cascade=CascadeType.ALL, orphanRemoval=true)
    @JoinColumn(name="tree_xml_id")
    public TreeXml getTreeXml() {
        return this.treeXml;
    }

    public void setTreeXml(TreeXml treeXml) {
        this.treeXml = treeXml;
        // Sets the back reference so the TreeXml points at this Tree.
        if (treeXml != null) treeXml.setTree(this);
    }

    // Category.trees maps the same join table, so the categories set on either side are stored.
    List<Category> categories = new ArrayList<Category>(0);

    @ManyToMany
    @JoinTable(
        name = "categories_trees",
        joinColumns = {@JoinColumn(name = "tree_id", referencedColumnName = "id")},
        inverseJoinColumns = {@JoinColumn(name = "category_id", referencedColumnName = "id")}
    )
    @OrderBy("name asc")
    public List<Category> getCategories() {
        return this.categories;
    }

    public void setCategories(List<Category> categories) {
        // Keeps the given list itself, without copying.
        this.categories = categories;
    }

    /**
     * @return The definition of this Tree (the {@code <taskTree>} XML).
     */
    @Transient
    public String getXml() {
        return this.treeXml == null ? null : this.treeXml.getXml();
    }

    /**
     * Sets the definition of this Tree, counting one more commit when it changes.
     */
    public void setXml(String xml) {
        // StringUtils.equals treats two nulls as equal, so re-setting the same definition, or null
        // on a tree without one, leaves commitIndex unchanged. Example: setXml(a), setXml(a),
        // setXml(b) raises commitIndex by 2.
        if (!StringUtils.equals(getXml(), xml)) {
            if (this.treeXml == null) {
                setTreeXml(new TreeXml(xml));
            } else {
                this.treeXml.setXml(xml);
            }
            // A null commitIndex counts as 0.
            this.commitIndex = this.commitIndex == null ? 1L : this.commitIndex + 1;
        }
    }


    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    /**
     * @return "source :: group :: name"
     */
    @Transient
    public String getTitle() {
        // String concatenation turns nulls into "null": no source root, group "G" and name "N"
        // give "null :: G :: N".
        return (getSourceRoot() == null ? null : getSourceRoot().getName()) + " :: " + getSourceGroup() + " :: " + getName();
    }

    @Transient
    public boolean isTree() {
        return Type.TREE.equals(getType());
    }

    @Transient
    public boolean isRoutine() {
        return Type.GLOBAL_ROUTINE.equals(getType()) || Type.LOCAL_ROUTINE.equals(getType());
    }

    @Transient
    public boolean isLocalRoutine() {
        return Type.LOCAL_ROUTINE.equals(getType());
    }

    /**
     * @return A new, unsaved Tree with the attributes, categories and definition of this one.
     */
    @Override
    public Tree clone() {
        // id, commitIndex and the TreeXml row are not copied; setXml gives the clone its own
        // TreeXml and a commitIndex of 1 (0 when there is no definition). The source root is
        // shared; the category list is a new list over the same Category objects.
        Tree clone = new Tree();
        clone.setActive(getActive());
        clone.setDefinitionId(getDefinitionId());
        clone.setName(getName());
        clone.setNotes(getNotes());
        clone.setOwnerEmail(getOwnerEmail());
        clone.setSourceGroup(getSourceGroup());
        clone.setSourceRoot(getSourceRoot());
        clone.setStatus(getStatus());
        clone.setType(getType());
        clone.setCategories(new ArrayList<Category>(getCategories()));
        clone.setXml(getXml());
        return clone;
    }

    /**
     * @return The export format of this Tree: {@code <tree><sourceName/><sourceGroup/>
     * <definitionId/> (routines) <type/><status/><taskTree .../></tree>}
     */
    public String toExportFormat() {
        // Built as a DOM so text values are escaped when serialized. sourceName is an empty
        // element when there is no source root; definitionId appears only for a non-blank value.
        Document document = XmlUtils.newDocument();
        Element tree = document.createElement("tree");
        document.appendChild(tree);
        appendTextElement(tree, "sourceName", getSourceRoot() == null ? null : getSourceRoot().getName());
        appendTextElement(tree, "sourceGroup", getSourceGroup());
        if (StringUtils.isNotBlank(getDefinitionId())) {
            appendTextElement(tree, "definitionId", getDefinitionId());
        }
        appendTextElement(tree, "type", getType());
        appendTextElement(tree, "status", getStatus());
        if (getXml() != null) {
            // importNode deep copies the parsed taskTree into this document; DOM does not allow
            // appending a node owned by another document.
            tree.appendChild(document.importNode(XmlUtils.buildDocument(getXml()).getDocumentElement(), true));
        }
        return XmlUtils.toString(document);
    }

    /**
     * Sets the name of the tree (and of the routine task definition) in the definition.
     */
    public void updateNameInDefinition(String name) {
        // Through editDefinition and setChildText, an unchanged name leaves the definition and
        // commitIndex as they are; a null name is written as empty text, and an absent name
        // element is inserted before the request element.
        editDefinition(document -> {
            setChildText(document.getDocumentElement(), "name", name);
            Element taskDefinition = firstChild(document.getDocumentElement(), "taskDefinition");
            if (taskDefinition != null) {
                taskDefinition.setAttribute("name", StringUtils.defaultString(name));
            }
        });
    }

    /**
     * Sets the author (the process owner email) in the definition.
     */
    public void updateProcessOwnerEmailInDefinition(String email) {
        // A null email is written as empty text; an unchanged one counts no commit.
        editDefinition(document -> setChildText(document.getDocumentElement(), "author", email));
    }


    /*---------------------------------------------------------------------------------------------
     * ROUTINE DEFINITION HELPERS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Writes the {@code <taskDefinition>} of a routine into the definition,
     * creating it when missing.
     *
     * @param definitionId The definition id of the routine
     * @param parameters The {@code <parameter>} XML of each input (see SubtreeParameter.toXml); null for none
     * @param results The {@code <result>} XML of each output (see SubtreeResult.toXml); null for none
     */
    public void setRoutineTaskInDefinition(String definitionId, String[] parameters, String[] results) {
        // Existing taskDefinition, parameters, handler and results elements are reused with their
        // other attributes; only id and name are always rewritten, and the handler is set to
        // system_tree_call only when it is created.
        editDefinition(document -> {
            Element taskTree = document.getDocumentElement();
            Element taskDefinition = firstChild(taskTree, "taskDefinition");
            if (taskDefinition == null) {
                taskDefinition = document.createElement("taskDefinition");
                // DOM getAttribute gives "" for an absent attribute, so a tree without
                // schema_version gets "1.0".
                taskDefinition.setAttribute("schema_version", StringUtils.defaultIfEmpty(taskTree.getAttribute("schema_version"), "1.0"));
                taskDefinition.setAttribute("version", "1");
                appendTextElement(taskDefinition, "visible", "false");
                appendTextElement(taskDefinition, "deferrable", "true");
                // DOM insertBefore with a null reference appends, so without a request element the
                // task definition goes at the end.
                taskTree.insertBefore(taskDefinition, firstChild(taskTree, "request"));
            }
            taskDefinition.setAttribute("id", StringUtils.defaultString(definitionId));
            taskDefinition.setAttribute("name", StringUtils.defaultString(getName()));

            Element parametersElement = firstChild(taskDefinition, "parameters");
            if (parametersElement == null) {
                parametersElement = document.createElement("parameters");
                taskDefinition.appendChild(parametersElement);
            }
            Element handler = firstChild(taskDefinition, "handler");
            if (handler == null) {
                handler = document.createElement("handler");
                handler.setAttribute("name", "system_tree_call");
                handler.setAttribute("version", "1");
                taskDefinition.appendChild(handler);
            }
            Element resultsElement = firstChild(taskDefinition, "results");
            if (resultsElement == null) {
                resultsElement = document.createElement("results");
                resultsElement.setAttribute("format", "xml");
                taskDefinition.appendChild(resultsElement);
            }
            // replaceChildren leaves equal lists untouched, so calling this with the routine's
            // current inputs and outputs counts no commit.
            replaceChildren(parametersElement, parameters);
            replaceChildren(resultsElement, results);
        });
    }

    /**
     * Removes the routine {@code <taskDefinition>} from the definition, if any.
     */
    public void removeRoutineTaskFromDefinition() {
        editDefinition(document -> {
            Element taskDefinition = firstChild(document.getDocumentElement(), "taskDefinition");
            if (taskDefinition != null) {
                document.getDocumentElement().removeChild(taskDefinition);
            }
        });
    }

    /**
     * @return The {@code <parameter>} XML of each routine input.
     */
    @Transient
    public String[] getRoutineInputs() {
        // Parses the definition on each call; the strings are serialized elements in the form
        // setRoutineTaskInDefinition takes.
        return definitionElements("parameters", "parameter").stream().map(XmlUtils::toString).toArray(String[]::new);
    }

    /**
     * @return The {@code <result>} XML of each routine output.
     */
    @Transient
    public String[] getRoutineOutputs() {
        return definitionElements("results", "result").stream().map(XmlUtils::toString).toArray(String[]::new);
    }

    /**
     * @return The inputs of the routine, read from its task definition.
     */
    @Transient
    public List<SubtreeParameter> getSubtreeParameters() {
        List<SubtreeParameter> result = new ArrayList<SubtreeParameter>();
        for (Element parameter : definitionElements("parameters", "parameter")) {
            // The id attribute gives the name, tooltip the description and the text the default
            // value, so an empty element gives "" rather than null. An absent required attribute
            // reads as "" and gives false; " TRUE " gives true.
            result.add(new SubtreeParameter(
                parameter.getAttribute("id"),
                parameter.getAttribute("tooltip"),
                parameter.getTextContent(),
                "true".equalsIgnoreCase(parameter.getAttribute("required").trim())));
        }
        return result;
    }

    /**
     * @return The outputs of the routine, read from its task definition.
     */
    @Transient
    public List<SubtreeResult> getSubtreeResults() {
        List<SubtreeResult> result = new ArrayList<SubtreeResult>();
        for (Element output : definitionElements("results", "result")) {
            // An absent attribute gives "" rather than null.
            result.add(new SubtreeResult(output.getAttribute("name"), output.getAttribute("tooltip")));
        }
        return result;
    }

    /**
     * @return The {@code <parameter>} XML of a routine input (see SubtreeParameter).
     */
    public String buildRoutineParameter(Object name, Object description, Boolean required, Object defaultValue) {
        // The arguments are passed on as name, description, default value and required; a null
        // required becomes false.
        return new SubtreeParameter(toText(name), toText(description), toText(defaultValue), required).toXml();
    }

    /**
     * @return The {@code <result>} XML of a routine output (see SubtreeResult).
     */
    public String buildRoutineResult(Object name, Object description) {
        return new SubtreeResult(toText(name), toText(description)).toXml();
    }


    /*---------------------------------------------------------------------------------------------
     * NODE HELPERS
     *-------------------------------------------------------------------------------------------*/

    private transient String nodeMapXml;
    /**
     * Cache of parseNodes, kept with the XML it was built from; transient keeps it out of Java
     * serialization.
     */
    private transient Map<String,Node> nodeMap;

    /**
     * @return The nodes of the definition ({@code /taskTree/request/task}) by id,
     * in document order.
     */
    @Transient
    public Map<String,Node> getNodeMap() {
        String xml = getXml();
        // Compared by content, so an equal definition string reuses the cache and any change to
        // the definition rebuilds it on next access.
        if (this.nodeMap == null || !StringUtils.equals(this.nodeMapXml, xml)) {
            this.nodeMap = parseNodes(xml);
            this.nodeMapXml = xml;
        }
        // The cached map itself is returned; a caller's changes to it last until the definition
        // changes.
        return this.nodeMap;
    }

    /**
     * Returns the nodes a join or junction node waits for: the nodes with a
     * connector to it. Other nodes have no barrier nodes.
     *
     * @param nodeId The id of the node
     * @return The barrier nodes, in document order (empty when none)
     */
    public List<Node> getBarrierNodes(String nodeId) {
        Node node = getNodeMap().get(nodeId);
        // Unknown ids and nodes of any other kind give an empty list.
        if (node == null || !(node.isJoin() || node.isJunction())) {
            return new ArrayList<Node>();
        }
        // A set, so a node with several connectors to this one appears once: A connected twice to
        // join J and B once gives [A, B].
        Set<Node> predecessors = new LinkedHashSet<Node>();
        for (Incoming incoming : incomingConnectors(nodeId)) {
            predecessors.add(incoming.source);
        }
        return new ArrayList<Node>(predecessors);
    }

    /**
     * Returns the loop head node of the innermost loop containing the node:
     * the loop head from which the node is reached without leaving the loop,
     * that is before its matching loop tail (nested loops are counted). A
     * loop head and its loop tail are not part of their own loop.
     *
     * @param nodeId The id of the node
     * @return The loop head node, or null when the node is not in a loop
     */
    public Node getLoopHeadNode(String nodeId) {
        // Heads are tried in document order. walkLoop matches only at depth 1, so for H to h to x
        // to t to T (outer head H, inner head h, inner tail t, outer tail T) x belongs to h, while
        // h and t belong to H.
        Map<String,Node> nodes = getNodeMap();
        for (Node head : nodes.values()) {
            if (head.isLoopHead() && walkLoop(nodes, head, nodeId) != null) {
                return head;
            }
        }
        return null;
    }

    /**
     * Returns the loop tail node that ends the loop of the loop head node
     * (nested loops are counted).
     *
     * @param nodeId The id of the loop head node
     * @return The loop tail node, or null when the node is not a loop head or
     *         its loop has no tail
     */
    public Node getLoopTailNode(String nodeId) {
        Node head = getNodeMap().get(nodeId);
        // A null or non-loop-head id gives null; walkLoop with a null node id looks for the loop's
        // own tail.
        return head == null || !head.isLoopHead() ? null : walkLoop(getNodeMap(), head, null);
    }

    /**
     * Returns whether the target node is reached from the node by following
     * its connectors (a node reaches itself).
     *
     * @param nodeId The id of the node
     * @param targetNodeId The id of the target node
     * @return true when the target node is reachable
     */
    public boolean canReach(String nodeId, String targetNodeId) {
        // Breadth-first walk over connectors; the visited set stops cycles. The target is matched
        // before the node is looked up, so a connector to an id with no node still counts, and a
        // node always reaches itself.
        Set<String> visited = new HashSet<String>();
        Deque<String> queue = new ArrayDeque<String>(Collections.singleton(nodeId));
        while (!queue.isEmpty()) {
            String id = queue.poll();
            Node node = getNodeMap().get(id);
            if (id.equals(targetNodeId)) {
                return true;
            } else if (node != null && visited.add(id)) {
                for (Connector connector : node.getConnectors()) {
                    queue.add(connector.getTarget());
                }
            }
        }
        return false;
    }

    /**
     * Returns the node whose Update connector starts the update branch the
     * node is on: the nearest node reached by walking the connectors back
     * from the node whose connector on that path is of type Update.
     *
     * @param nodeId The id of the node
     * @return The node, or null when the node is not on an update branch
     */
    public Node getUpdateBranchNode(String nodeId) {
        // Walks connectors backwards breadth first, so the Update connector found first has the
        // fewest steps back, beginning with the node's own incoming connectors; the start node is
        // marked visited so a cycle back to it ends that path.
        Set<String> visited = new HashSet<String>();
        Deque<String> queue = new ArrayDeque<String>();
        queue.add(nodeId);
        visited.add(nodeId);
        while (!queue.isEmpty()) {
            for (Incoming incoming : incomingConnectors(queue.poll())) {
                // Case insensitive: a connector type "update" also starts an update branch.
                if (UPDATE_CONNECTOR.equalsIgnoreCase(incoming.connector.getType())) {
                    return incoming.source;
                }
                if (visited.add(incoming.source.getId())) {
                    queue.add(incoming.source.getId());
                }
            }
        }
        return null;
    }

    /**
     * Escapes the XML special characters of the attributes of the connectors
     * ({@code <dependents><task label type value>}) of a definition, whose
     * values (Ruby expressions) may hold raw &, <, > and " characters. Entities
     * already present are kept, so well-formed XML is returned unchanged in
     * meaning.
     *
     * @param treeXml A tree definition
     * @return The definition with the connector attributes escaped
     */
    public static String escapeConnectorExpressions(String treeXml) {
        // Done with regular expressions because the input need not be well-formed XML, which a DOM
        // parser would reject. Text outside dependents blocks and outside connector start tags is
        // copied unchanged.
        if (treeXml == null) {
            return null;
        }
        Matcher dependents = DEPENDENTS_PATTERN.matcher(treeXml);
        StringBuffer result = new StringBuffer();
        while (dependents.find()) {
            Matcher connector = CONNECTOR_PATTERN.matcher(dependents.group(2));
            StringBuffer connectors = new StringBuffer();
            while (connector.find()) {
                String replacement = "<task" + escapeAttributes(connector.group(1)) + ">" + connector.group(2) + "</task>";
                // quoteReplacement keeps $ and \ in the expressions from being read as group
                // references by appendReplacement.
                connector.appendReplacement(connectors, Matcher.quoteReplacement(replacement));
            }
            connector.appendTail(connectors);
            dependents.appendReplacement(result, Matcher.quoteReplacement(
                dependents.group(1) + connectors + dependents.group(3)));
        }
        dependents.appendTail(result);
        return result.toString();
    }

    /**
     * The reluctant .*? ends each block at its first closing tag, so several dependents blocks are
     * handled one by one; DOTALL lets a block span lines.
     */
    private static final Pattern DEPENDENTS_PATTERN = Pattern.compile("(<dependents\\s*>)(.*?)(</dependents\\s*>)", Pattern.DOTALL);
    // A connector: its start tag may hold raw '<' and '>' in attribute values; its content (the target node id) holds neither
    private static final Pattern CONNECTOR_PATTERN = Pattern.compile("<task\\b(.*?)>([^<>]*)</task\\s*>", Pattern.DOTALL);
    // The start of an attribute: whitespace, a name and ="
    private static final Pattern ATTRIBUTE_START_PATTERN = Pattern.compile("\\s+([\\w:.-]+)\\s*=\\s*\"");
    /**
     * Matches & unless it starts &amp;, &lt;, &gt;, &quot;, &apos; or a numeric reference: "a &&
     * b" becomes "a &amp;&amp; b" while "&lt;" stays. Other named entities are escaped as well.
     */
    private static final Pattern UNESCAPED_AMPERSAND_PATTERN = Pattern.compile("&(?!(?:amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)");

    // Escapes the values of the double quoted attributes of a start tag. An attribute start
    // (name=") counts only once the value before it has been closed by a quote, and a value
    // ends at the last quote before the next attribute (or the end of the tag).
    private static String escapeAttributes(String attributes) {
        // Each entry holds the start of an attribute match and the index just after its opening
        // quote.
        List<int[]> starts = new ArrayList<int[]>();
        Matcher matcher = ATTRIBUTE_START_PATTERN.matcher(attributes);
        while (matcher.find()) {
            // A quote must appear after the previous value opened. Example: ' value="a b="c"
            // type="T"' keeps ' value="' and ' type="' but skips ' b="', as no quote follows the
            // value's opening quote before it; the value becomes 'a b=&quot;c'.
            if (starts.isEmpty() || attributes.lastIndexOf('"', matcher.start()) >= starts.get(starts.size() - 1)[1]) {
                starts.add(new int[] {matcher.start(), matcher.end()});
            }
        }
        if (starts.isEmpty()) {
            return attributes;
        }
        // Text before the first attribute is copied unchanged.
        StringBuilder result = new StringBuilder(attributes.substring(0, starts.get(0)[0]));
        for (int i = 0; i < starts.size(); i++) {
            int valueStart = starts.get(i)[1];
            int end = i + 1 < starts.size() ? starts.get(i + 1)[0] : attributes.length();
            // The value runs to the last quote before the next attribute, so inner quotes are
            // escaped and that last one closes it.
            int valueEnd = attributes.lastIndexOf('"', end - 1);
            if (valueEnd < valueStart) {
                // An unterminated value is kept as it is
                result.append(attributes, starts.get(i)[0], end);
            } else {
                result.append(attributes, starts.get(i)[0], valueStart)
                      .append(escapeAttributeValue(attributes.substring(valueStart, valueEnd)))
                      .append(attributes, valueEnd, end);
            }
        }
        return result.toString();
    }

    private static String escapeAttributeValue(String value) {
        // Applied to the value without its enclosing quotes, so those stay literal. Example: 'x <
        // 1 && y' becomes 'x &lt; 1 &amp;&amp; y'.
        return UNESCAPED_AMPERSAND_PATTERN.matcher(value).replaceAll("&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }


    /*---------------------------------------------------------------------------------------------
     * NESTED TYPES
     *-------------------------------------------------------------------------------------------*/

    /**
     * A node of the definition ({@code <task>} of {@code <request>}).
     */
    public static class Node {
        private final String id;
        private final String name;
        private final String definitionId;
        private final boolean defers;
        private final boolean visible;
        private final Map<String,String> parameters;
        private final Map<String,String> messages;
        private final List<Connector> connectors;

        public Node(String id, String name, String definitionId, boolean defers, boolean visible,
                Map<String,String> parameters, Map<String,String> messages, List<Connector> connectors) {
            this.id = id;
            this.name = name;
            this.definitionId = definitionId;
            this.defers = defers;
            this.visible = visible;
            // The collections are wrapped in unmodifiable views, not copied; a caller changing
            // them gets UnsupportedOperationException.
            this.parameters = Collections.unmodifiableMap(parameters);
            this.messages = Collections.unmodifiableMap(messages);
            this.connectors = Collections.unmodifiableList(connectors);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDefinitionId() {
            return definitionId;
        }

        /**
         * @return Whether the node defers (its task waits to be completed).
         */
        public boolean isDefers() {
            return defers;
        }

        public boolean isVisible() {
            return visible;
        }

        /**
         * @return The parameter values (templates) by parameter id.
         */
        public Map<String,String> getParameters() {
            return parameters;
        }

        /**
         * @return The message templates by type (Create, Update, Complete).
         */
        public Map<String,String> getMessages() {
            return messages;
        }

        /**
         * @return The connectors to the dependent nodes.
         */
        public List<Connector> getConnectors() {
            return connectors;
        }

        boolean isJoin() {
            // StringUtils.startsWith gives false for a null definition id.
            return StringUtils.startsWith(definitionId, JOIN_PREFIX);
        }

        boolean isJunction() {
            return StringUtils.startsWith(definitionId, JUNCTION_PREFIX);
        }

        boolean isLoopHead() {
            return StringUtils.startsWith(definitionId, LOOP_HEAD_PREFIX);
        }

        boolean isLoopTail() {
            return StringUtils.startsWith(definitionId, LOOP_TAIL_PREFIX);
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * A connector from a node to a dependent node ({@code <dependents><task>}).
     */
    public static class Connector {
        private final String type;
        private final String value;
        private final String target;

        public Connector(String type, String value, String target) {
            this.type = type;
            this.value = value;
            this.target = target;
        }

        /**
         * @return When the connector fires: Complete, Create or Update.
         */
        public String getType() {
            return type;
        }

        /**
         * @return The condition (a Ruby expression; blank means always).
         */
        public String getValue() {
            return value;
        }

        /**
         * @return The id of the dependent node.
         */
        public String getTarget() {
            return target;
        }
    }

    /**
     * An input of a routine ({@code <parameter>} of its task definition).
     */
    public static class SubtreeParameter {
        private final String name;
        private final String description;
        private final String defaultValue;
        private final boolean required;

        public SubtreeParameter(String name, String description, String defaultValue, Boolean required) {
            this.name = name;
            this.description = description;
            this.defaultValue = defaultValue;
            // A null required becomes false.
            this.required = required != null && required;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * @return {@code <parameter id label required tooltip>default</parameter>}
         */
        public String toXml() {
            Document document = XmlUtils.newDocument();
            Element parameter = document.createElement("parameter");
            parameter.setAttribute("id", StringUtils.defaultString(name));
            // id and label both take the name; getSubtreeParameters reads the name back from id.
            parameter.setAttribute("label", StringUtils.defaultString(name));
            parameter.setAttribute("required", String.valueOf(required));
            parameter.setAttribute("tooltip", StringUtils.defaultString(description));
            // A null default leaves the element empty; read back through getSubtreeParameters it
            // becomes "", not null.
            if (defaultValue != null) {
                parameter.setTextContent(defaultValue);
            }
            document.appendChild(parameter);
            return XmlUtils.toString(parameter);
        }
    }

    /**
     * An output of a routine ({@code <result>} of its task definition).
     */
    public static class SubtreeResult {
        private final String name;
        private final String description;

        public SubtreeResult(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /**
         * @return {@code <result name tooltip/>}
         */
        public String toXml() {
            Document document = XmlUtils.newDocument();
            Element result = document.createElement("result");
            result.setAttribute("name", StringUtils.defaultString(name));
            result.setAttribute("tooltip", StringUtils.defaultString(description));
            document.appendChild(result);
            return XmlUtils.toString(result);
        }
    }


    /*---------------------------------------------------------------------------------------------
     * PRIVATE HELPERS
     *-------------------------------------------------------------------------------------------*/

    // A connector into a node, with the node it comes from
    private static class Incoming {
        private final Node source;
        private final Connector connector;

        private Incoming(Node source, Connector connector) {
            this.source = source;
            this.connector = connector;
        }
    }

    /**
     * Scans every connector of every node on each call; the result follows the document order of
     * the source nodes.
     */
    private List<Incoming> incomingConnectors(String nodeId) {
        List<Incoming> result = new ArrayList<Incoming>();
        for (Node node : getNodeMap().values()) {
            for (Connector connector : node.getConnectors()) {
                if (connector.getTarget().equals(nodeId)) {
                    result.add(new Incoming(node, connector));
                }
            }
        }
        return result;
    }

    // Walks forward from the loop head, counting the loops entered (loop heads) and left (loop
    // tails); the node is directly in the loop when it is reached at depth 1. Returns that node or,
    // for a null id, the loop's own tail; null when not found.
    private static Node walkLoop(Map<String,Node> nodes, Node head, String nodeId) {
        // Nodes are visited once per depth (key "id#depth"), so a node reached at several loop
        // levels is seen at each; depths above the node count are dropped, which bounds the walk
        // when loop heads form a cycle.
        Set<String> visited = new HashSet<String>();
        Deque<Object[]> queue = new ArrayDeque<Object[]>();
        for (Connector connector : head.getConnectors()) {
            // The head's own targets are inside the loop at depth 1.
            queue.add(new Object[] {connector.getTarget(), 1});
        }
        while (!queue.isEmpty()) {
            Object[] state = queue.poll();
            Node node = nodes.get((String) state[0]);
            int depth = (Integer) state[1];
            // Reaching the head again (the loop's way back) or an id with no node ends that path.
            if (node == null || node == head || depth > nodes.size() || !visited.add(node.getId() + "#" + depth)) {
                continue;
            }
            int childDepth = depth;
            // Example: from H, the path h, x, t, T gives h depth 1 (its targets 2), x 2, t 2 then
            // counted at 1, and T 1 to 0, the tail of H.
            if (node.isLoopTail()) {
                childDepth = depth - 1;
                if (childDepth == 0) {
                    // The loop tail of this loop: the loop ends here
                    if (nodeId == null) {
                        return node;
                    }
                    // Paths are not followed past this loop's own tail.
                    continue;
                }
                // The tail of an inner loop belongs to the enclosing level
                depth = childDepth;
            } else if (node.isLoopHead()) {
                childDepth = depth + 1;
            }
            if (depth == 1 && node.getId().equals(nodeId)) {
                return node;
            }
            for (Connector connector : node.getConnectors()) {
                queue.add(new Object[] {connector.getTarget(), childDepth});
            }
        }
        return null;
    }

    private static Map<String,Node> parseNodes(String xml) {
        Map<String,Node> nodes = new LinkedHashMap<String,Node>();
        // A blank definition gives an empty map.
        if (StringUtils.isBlank(xml)) {
            return nodes;
        }
        Document document = XmlUtils.buildDocument(xml);
        // Only the top-level tasks of request are nodes.
        NodeList tasks = (NodeList) XmlUtils.query(document, "/taskTree/request/task", XPathConstants.NODESET);
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);

            Map<String,String> parameters = new LinkedHashMap<String,String>();
            for (Element parameter : grandChildren(task, "parameters", "parameter")) {
                parameters.put(parameter.getAttribute("id"), parameter.getTextContent());
            }
            Map<String,String> messages = new LinkedHashMap<String,String>();
            for (Element message : grandChildren(task, "messages", "message")) {
                messages.put(message.getAttribute("type"), message.getTextContent());
            }
            List<Connector> connectors = new ArrayList<Connector>();
            // The target id is trimmed, so whitespace around it in the XML does not break the
            // lookups by id.
            for (Element dependent : grandChildren(task, "dependents", "task")) {
                connectors.add(new Connector(
                    dependent.getAttribute("type"),
                    dependent.getAttribute("value"),
                    dependent.getTextContent().trim()));
            }

            Node node = new Node(
                task.getAttribute("id"),
                task.getAttribute("name"),
                task.getAttribute("definition_id"),
                childBoolean(task, "defers"),
                childBoolean(task, "visible"),
                parameters,
                messages,
                connectors);
            // For a duplicate id the later node replaces the earlier one but keeps its position in
            // the map order.
            nodes.put(node.getId(), node);
        }
        return nodes;
    }

    // The child elements of the routine task definition's given container
    private List<Element> definitionElements(String container, String tagName) {
        // Parses the definition on each call; a blank definition or one without a taskDefinition
        // gives an empty list.
        if (StringUtils.isBlank(getXml())) {
            return new ArrayList<Element>();
        }
        Document document = XmlUtils.buildDocument(getXml());
        Element taskDefinition = firstChild(document.getDocumentElement(), "taskDefinition");
        return taskDefinition == null ? new ArrayList<Element>() : grandChildren(taskDefinition, container, tagName);
    }

    // Applies an edit to the definition; the definition is replaced only when the edit changed it
    private void editDefinition(Consumer<Document> edit) {
        // Before and after are serialized from the same parse, so only a real edit differs and
        // reparsing alone never counts a commit. A stored definition is in its re-serialized form.
        Document document = XmlUtils.buildDocument(getXml());
        String before = XmlUtils.toString(document);
        edit.accept(document);
        String after = XmlUtils.toString(document);
        if (!before.equals(after)) {
            setXml(after);
        }
    }

    private static List<Element> childElements(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Direct children only, matched on the full node name including any prefix.
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static Element firstChild(Element parent, String tagName) {
        List<Element> children = childElements(parent, tagName);
        return children.isEmpty() ? null : children.get(0);
    }

    private static List<Element> grandChildren(Element parent, String container, String tagName) {
        List<Element> result = new ArrayList<Element>();
        for (Element element : childElements(parent, container)) {
            result.addAll(childElements(element, tagName));
        }
        return result;
    }

    private static boolean childBoolean(Element parent, String tagName) {
        Element child = firstChild(parent, tagName);
        // An absent element gives false; the text is trimmed and compared case insensitively, so "
        // TRUE " is true.
        return child != null && "true".equalsIgnoreCase(child.getTextContent().trim());
    }

    private static void appendTextElement(Element parent, String tagName, String text) {
        Element element = parent.getOwnerDocument().createElement(tagName);
        // A null text leaves an empty element.
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
    }

    // Sets the text of the first child element with the tag name, adding it when missing
    private static void setChildText(Element parent, String tagName, String text) {
        Element child = firstChild(parent, tagName);
        if (child == null) {
            child = parent.getOwnerDocument().createElement(tagName);
            // Placed before the first request element; appended at the end when there is none.
            parent.insertBefore(child, firstChild(parent, "request"));
        }
        // Only written when different, so editDefinition sees no change for the same text.
        // setTextContent replaces all child nodes of the element.
        if (!StringUtils.defaultString(text).equals(child.getTextContent())) {
            child.setTextContent(StringUtils.defaultString(text));
        }
    }

    // Replaces the children of the element by the given XML fragments, unless they are the same
    // elements already (so that an unchanged definition keeps its layout)
    private static void replaceChildren(Element parent, String[] fragments) {
        List<Element> elements = new ArrayList<Element>();
        if (fragments != null) {
            for (String fragment : fragments) {
                elements.add(XmlUtils.buildDocument(fragment).getDocumentElement());
            }
        }
        List<String> current = new ArrayList<String>();
        List<String> wanted = new ArrayList<String>();
        for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                current.add(XmlUtils.toString(child));
            }
        }
        for (Element element : elements) {
            wanted.add(XmlUtils.toString(element));
        }
        // Order sensitive: the same elements in another order are replaced.
        if (current.equals(wanted)) {
            return;
        }
        // Removes every child, including whitespace and comments, before adding the new elements.
        while (parent.getFirstChild() != null) {
            parent.removeChild(parent.getFirstChild());
        }
        for (Element element : elements) {
            parent.appendChild(parent.getOwnerDocument().importNode(element, true));
        }
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    private static String buildDefaultXml(String name) {
        Document document = XmlUtils.newDocument();
        Element taskTree = document.createElement("taskTree");
        taskTree.setAttribute("builder_version", "");
        taskTree.setAttribute("schema_version", "1.0");
        taskTree.setAttribute("version", "");
        document.appendChild(taskTree);
        appendTextElement(taskTree, "name", name);
        appendTextElement(taskTree, "author", "");
        appendTextElement(taskTree, "notes", "");
        appendTextElement(taskTree, "lastID", "0");
        Element request = document.createElement("request");
        taskTree.appendChild(request);
        Element start = document.createElement("task");
        start.setAttribute("definition_id", "system_start_v1");
        start.setAttribute("id", "start");
        start.setAttribute("name", "Start");
        start.setAttribute("x", "10");
        start.setAttribute("y", "10");
        request.appendChild(start);
        appendTextElement(start, "version", "1");
        appendTextElement(start, "configured", "true");
        appendTextElement(start, "defers", "false");
        appendTextElement(start, "deferrable", "false");
        appendTextElement(start, "visible", "false");
        // Empty containers, so parseNodes gives the start node no parameters, messages or
        // connectors.
        appendTextElement(start, "parameters", null);
        appendTextElement(start, "messages", null);
        appendTextElement(start, "dependents", null);
        return XmlUtils.toString(document);
    }

}
