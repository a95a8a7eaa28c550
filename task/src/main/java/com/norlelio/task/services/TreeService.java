package com.norlelio.task.services;

import com.ibm.icu.text.SimpleDateFormat;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.Tree;
import com.norlelio.task.web.TaskActionRequest;
import com.mchange.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Service for Tree records that goes through the request's TaskAdapter. It creates, updates,
 * deactivates and deletes trees, looks them up by title or definitionId, imports uploaded tree
 * files, and builds usage and run/error reports. Every write is logged with the adapter's identity
 * id.
 */
public class TreeService extends AbstractMultipartFormService {
    private static final Logger LOGGER = LogManager.getLogger(TreeService.class);
    
    private final TaskActionRequest request;
    private final TaskAdapter adapter;
    
    // Class Constructor
    public TreeService(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        super(request);
        this.request = request;
        // The adapter is taken from the request once, at construction, so instance methods act
        // with that request's identity. listMissing, showUsage and generateRunsAndErrorsCounts use
        // the adapter passed to them instead.
        this.adapter = request.getTaskAdapter();
    }
    
    /**
     * Hydrates the specified Tree with the values of the given map of key
     * value pairs.
     * @param tree the Tree model to hydrate.
     * @param properties a map of key value pairs.
     * @throws AdapterException
     */
    public void jsonHydrate(Tree tree, Map<String, Object> properties) throws AdapterException {
        adapter.jsonHydrate(tree, properties);
    }
    
    /**
     * Saves the Tree to the data store. This method in the service allows 
     * extension of the logic for validation and after save logic.
     * @param tree The Tree model to save.
     * @throws AdapterException
     */
    public void create(Tree tree) throws AdapterException {
        // Save the tree to the data store.
        adapter.saveTree(tree);
        // Log the successful creation of the Tree. 
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was created by " + adapter.getIdentityId() + ".");
    } 
    
    /**
     * Deactivates the given Tree within the data store. This method in the 
     * service allows extension of the logic for validation and after save 
     * logic.
     * @param tree the Tree model to deactivate.
     * @throws AdapterException
     */
    public void deactivate(Tree tree) throws AdapterException {
        // Deactivate the tree in the datastore.
        adapter.deactivateTree(tree);
        // Log the successful deactivation of the tree.
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was deactivated by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Deletes the Tree from the data store. This method in the service allows 
     * extension of the logic for validation and after delete logic.
     * @param tree The Tree model to delete.
     * @throws AdapterException
     */
    public void delete(Tree tree) throws AdapterException {
        // Delete the tree from the datastore.
        adapter.deleteTree(tree.getId());
        // Log the successful deletion of the tree.
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was deleted by " + adapter.getIdentityId() + ".");
    }
    
    /**
     * Retrieves the Routine tree specified by the definitionId.
     * @param definitionId the definitionId of the tree.
     * @return A tree model.
     * @throws AdapterException
     */
    public Tree retrieveRoutine(String definitionId) throws AdapterException {
        // Matches on definitionId alone, unlike retrieve, which needs source, group and name.
        return adapter.retrieveTree(Tree.DEFINITION_ID.equalTo(definitionId));
    }
    
    /**
     * Retrieves and returns the tree specified by the title.
     * @param title The title of the tree.
     * @return A tree model.
     * @throws AdapterException
     */
    public Tree retrieve(String title) throws AdapterException {
        // Check that the title is not null.
        if (title == null) {
            throw new IllegalArgumentException("The tree title cannot be null.");
        }
        
        // Parse the tree title.
        String[] titleParts = title.split(" :: ");
        // If the treeTitle contains no "::", then it could be a none grouped routine.
        if (titleParts.length == 1) {
            // A title without " :: " is read as a routine with source "-" and group "-", the same
            // values buildTree gives global routines. Example: "Notify" becomes ["-", "-",
            // "Notify"].
            titleParts = ("- :: - :: " + title).split(" :: ");
        }
        
        // If the title is invalid throw an exception.
        if (titleParts.length != 3) {
            // Only three parts pass, as in "Src :: Grp :: Name". Two parts such as "Grp :: Name"
            // are rejected, as are four or more. A title ending in " :: " is also rejected,
            // because split drops trailing empty strings.
            throw new IllegalArgumentException("The"
                + " tree title \"" + title + "\" is invalid.");
        }
         
        // Retrieve the tree parts from the title.
        String sourceName = titleParts[0];
        String groupName = titleParts[1];
        String treeName = titleParts[2];
            
        // Retrieve and return the specified tree. 
        return adapter.retrieveTree(
            Clause.and(
                Tree.SOURCE_ROOT_NAME.equalTo(sourceName), 
                Tree.SOURCE_GROUP.equalTo(groupName),
                Tree.NAME.equalTo(treeName)
            )
        );  
    }

    /**
     * Returns the list of trees matching the param specified search query.
     * @param clauses A list of search parameters.
     * @return A list of trees.
     * @throws AdapterException
     */
    public RecordList<Tree> search(Clause... clauses ) throws AdapterException {
        return adapter.retrieveTrees(clauses);
    }
    
    /**
     * Creates a Tree model representing the uploaded Tree file.
     * @param treeFile The uploaded file.
     * @param forceOverwrite True to force overwriting, else False.
     * @return The newly uploaded tree.
     * @throws AdapterException
     * @throws BadRequestException
     * @throws RecordValidationException
     */
    public Tree upload(File treeFile, boolean forceOverwrite) 
        throws AdapterException, BadRequestException, IOException, 
               RecordValidationException, DuplicateTreeException 
    {
        Tree tree = null;
        boolean update = false;
        try {
            // Check that the uploaded tree file is not null.
            if (treeFile == null) {
               throw new BadRequestException("The tree file must not be null.");
            }
            
            // Build the tree from the uploaded file.
            try {
                // MissingSourceRootException is private to this class, so it is rethrown as a
                // BadRequestException with the same message.
                tree = this.buildTree(adapter, treeFile); 
            } catch (MissingSourceRootException e) {
                throw new BadRequestException(e.getMessage(), e);
            }
            
            // Attempts to retrieve and handle updating an existing tree.
            Tree existingTree = adapter.retrieveTree(
                Clause.and(
                    Tree.SOURCE_ROOT_NAME.equalTo(tree.getSourceRoot().getName()), 
                    Tree.SOURCE_GROUP.equalTo(tree.getSourceGroup()),
                    Tree.NAME.equalTo(tree.getName())
                )
            );
            // If the tree already exists a duplicate exception is thrown.  If
            // the force over write field is specified, the update will continue.
            if (existingTree != null && !forceOverwrite) {
                // The duplicate check keys on source root name, group and name, the same three
                // parts retrieve takes from a title.
                throw new DuplicateTreeException("The \"" 
                    + existingTree.getTitle() + "\" tree already exists.");
            }
            // Else an existing tree must be updated.
            if (existingTree != null) {
                LOGGER.info("Overwriting the \"" + existingTree.getTitle() + "\" "
                    + tree.getType() + " by " + adapter.getIdentityId() + ".");
                
                update = true;
                // Only update the status, definitionId, type, ownerEmail and xml 
                // with the new values.  Keep the same createdAt and id.
                Tree importedTree = tree;
                tree = existingTree;
                tree.setStatus(importedTree.getStatus());
                tree.setDefinitionId(importedTree.getDefinitionId());
                tree.setType(importedTree.getType());
                tree.setOwnerEmail(importedTree.getOwnerEmail());
                tree.setXml(importedTree.getXml());
            }
            
            // Save the tree to the data store.
            adapter.saveTree(tree);
            // Log the successful creation of the Tree. 
            LOGGER.info("The \"" + tree.getTitle() + "\" " + tree.getType() 
                + " was " + (update ? "updated" : "created") + " by " 
                + adapter.getIdentityId() + ".");
        }
        finally {
            // The uploaded file is removed on every path, including after a thrown exception. Any
            // exception while deleting is only logged, so it never replaces the exception already
            // in flight.
            if (treeFile != null) {
                try {
                    treeFile.delete();
                }
                catch(Exception e) {
                    LOGGER.error("Fatal exception trying to delete a tree file.", e);
                }
            }
        }
        
        return tree;
    }
    
    /**
     * Retrieves the uploaded file described by the fileInputName identifier
     * from the Task request and builds and saves a Tree model.
     * @param fileInputName
     * @param forceOverwrite
     * @return
     * @throws AdapterException
     * @throws BadRequestException
     * @throws IOException
     * @throws RecordValidationException
     * @throws DuplicateTreeException 
     */
    public Tree upload(String fileInputName, boolean forceOverwrite) 
        throws AdapterException, BadRequestException, IOException, 
               RecordValidationException, DuplicateTreeException 
    {
        // Parse the request for the uploadedFile.
        return upload(getFile(fileInputName), forceOverwrite);
    }
    
    /**
     * Saves updates to the Tree provided and includes related logic.
     * @param tree the updated Tree.
     * @throws AdapterException
     */
    public void update(Tree tree) throws AdapterException {
        // Save the tree to the data store.
        adapter.saveTree(tree);
        // Log the successful update of the Tree. 
        LOGGER.info("Tree \"" + tree.getTitle() + "\" was updated by " 
            + adapter.getIdentityId() + ".");
    }

    /**
     * Retrieves a list of routine Definition Ids representing routines with
     * missing references.
     * @param adapter The TaskAdapter to used for data store communication.
     * @return The list of missing routine Definition Ids.
     * @throws AdapterException
     */
    public List<Map<String, Object>> listMissing(TaskAdapter adapter) throws AdapterException {
        return adapter.retrieveMissingTreeXmlReferencesByType("Routine");
    }

    /**
     * Retrieves a list of the trees and routines that use the routine specified
     * by the unique routine definition id.
     * @param adapter The TaskAdapter to used for data store communication.
     * @return The list of trees and routines using the specified routine.
     * @throws AdapterException
     */
    public Map<String, Object> showUsage(TaskAdapter adapter, String routineDefinitionId) throws AdapterException, BadRequestException {
        if (routineDefinitionId == null) {
            throw new BadRequestException("The routine definition Id cannot be"
                + " null");
        }
        
        Map<String, Object> results = new LinkedHashMap<String, Object>();
                
        // Ids are accepted with or without the prefix: "42" and "routine_42" both query
        // "routine_42".
        if (!routineDefinitionId.startsWith("routine_")) {
            routineDefinitionId = "routine_" + routineDefinitionId;
        }
        
        List<Map<String, Object>> routineUsage = adapter.retrieveTreeXmlReferenceUsage(routineDefinitionId);
        
        // Tally up the various counts of using trees, using routines, and total
        // nodes.
        int totalTrees = 0, totalRoutines = 0, totalNodes = 0;
        for (Map<String, Object> usage : routineUsage) {
            // Each usage row must carry an Integer "nodeCount". Nodes are summed over all using
            // trees and routines.
            totalNodes += (Integer)usage.get("nodeCount");
            // Any type other than "Tree", including a missing one, is counted as a routine.
            if ("Tree".equals((String)usage.get("type"))) {
                totalTrees++;
            } else {
                totalRoutines++;
            }
        }
        
        results.put("routineUsage", routineUsage);
        results.put("totalTrees", totalTrees);
        results.put("totalRoutines", totalRoutines);
        results.put("totalNodes", totalNodes);
        
        return results;
    }
    
    /**
     * Returns a map with the day of the month labels and the daily counts of
     * runs and errors of the tree for the 30 days before the reference date.
     * @param adapter THe TaskAdapter to use for data store communication.
     * @param treeId The tree identifier.
     * @param referenceDate The date indicating when the report should be run.
     * @return A map of errors and execution dates.
     * @throws AdapterException
     * @throws BadRequestException 
     */
    public Map<String, Object> generateRunsAndErrorsCounts(TaskAdapter adapter, Long treeId, Date referenceDate) throws AdapterException, BadRequestException {
        // The active error count is not limited to the 30-day window; it covers every Active
        // exception of the tree.
        Map<String, Object> results = new LinkedHashMap<String, Object>();
        
        // Retrieve the count of the active errors associated to this tree.
        Integer activeErrorCount = adapter.countTaskExceptions(
            Clause.and(
                TaskException.TREE_ID.equalTo(treeId),
                TaskException.STATUS.equalTo("Active")
            )
        );
        
        // Report on the data for the last 30 days.  The end date is the 
        // reference date rounded up to the start of the next day, and the
        // start date is calculated as 30 days back from the end date.
        Date endDate = org.apache.commons.lang3.time.DateUtils.ceiling(referenceDate, Calendar.DATE);
        Date startDate = org.apache.commons.lang3.time.DateUtils.addDays(endDate, -30);

        // Initialize the lists that will be returned in the result.
        ArrayList<Object> days = new ArrayList<Object>();
        ArrayList<Object> runs = new ArrayList<Object>();
        ArrayList<Object> errors = new ArrayList<Object>();
        
        // Create a formatter to turn the date into a day of the month.
        SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");

        // Get a list of dates that each represent a single execution ordered by
        // the date from first to last.
        Long start = System.currentTimeMillis();
        // The bounds are half-open, [startDate, endDate), so every returned date falls on one of
        // the reported days. The ORDER BY is required: the counting loop below walks the list once
        // and stops at the first date of a later day.
        StringBuilder runsQuery = new StringBuilder()
            .append("SELECT ")
                .append("this.createdAt ")
            .append("FROM com.norlelio.task.models.Execution this ")
            .append("WHERE this.tree.id = :treeId ")
            .append("AND this.createdAt >= :startDate ")
            .append("AND this.createdAt < :endDate ")
            .append("ORDER BY this.createdAt");
        List<Date> runDates = (List<Date>)adapter.getSession().createQuery(runsQuery.toString())
            .setParameter("treeId", treeId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
            .list();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Retrieved " + runDates.size() + " runs for tree #" + treeId + " (" + (System.currentTimeMillis() - start) + "ms).");  
        }
        
        // Also get a list of the dates that each represent a single execution with
        // an exception ordered by the date from first to last.
        start = System.currentTimeMillis();
        // Same bounds and ordering as the runs query. Exceptions are tied to the tree through
        // their execution.
        StringBuilder errorQuery = new StringBuilder()
            .append("SELECT ")
                .append("this.createdAt ")
            .append("FROM com.norlelio.task.models.TaskException this ")
            .append("WHERE this.execution.tree.id = :treeId ")
            .append("AND this.createdAt >= :startDate ")
            .append("AND this.createdAt < :endDate ")
            .append("ORDER BY this.createdAt");
        List<Date> errorDates = (List<Date>)adapter.getSession().createQuery(errorQuery.toString())
            .setParameter("treeId", treeId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
            .list();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Retrieved " + errorDates.size() + " errors for tree #" + treeId + " (" + (System.currentTimeMillis() - start) + "ms).");  
        }
        
        // Iterate over the 30 days being reported on, creating a day item for
        // each day and then counting the number of executions and errors that
        // occurred on that day by iterating over the sorted list of dates and
        // counting them until one is found on the next day.
        int runIndex = 0;
        int errorIndex = 0;
        // One iteration per day from startDate, normally 30. Each iteration adds one day label,
        // one run point and one error point at the same index.
        Date ceilDate = startDate;
        while(ceilDate.getTime() < endDate.getTime()) {
            // Add the day of the month value to the Days array.
            days.add(dayFormatter.format(ceilDate));
            
            // Count the number of runs on this day.
            int runCount = 0;
            // The dates are sorted and all lie inside the window, so the current day's runs are
            // exactly those from runIndex onward. Both indexes only move forward, so the whole
            // pass is linear in the number of dates. Example: runs at 09:00 and 17:00 on the first
            // day give y = 2 there and leave runIndex = 2 for the next day.
            while (runIndex < runDates.size() && org.apache.commons.lang3.time.DateUtils.isSameDay(runDates.get(runIndex),ceilDate)) {
                runCount++;
                runIndex++;
            }
            
            // Add the run data for the day into the Executions array.
            LinkedHashMap<String, Object> runDataPoint = new LinkedHashMap<String, Object>();
            // startTime is the epoch milliseconds of the local midnight that opens the day.
            runDataPoint.put("startTime", ceilDate.getTime());
            runDataPoint.put("y", runCount);
            runs.add(runDataPoint);
            
            // Count the number of errors on this day.
            int errorCount = 0;
            while (errorIndex < errorDates.size() && org.apache.commons.lang3.time.DateUtils.isSameDay(errorDates.get(errorIndex), ceilDate)) {
                errorCount++;
                errorIndex++;
            }
            
            // Add the error data for the day into the Errors array.
            LinkedHashMap<String, Object> errorDataPoint = new LinkedHashMap<String, Object>();
            errorDataPoint.put("startTime", ceilDate.getTime());
            errorDataPoint.put("y", errorCount);
            errors.add(errorDataPoint);
            
            // Move to the next day.
            ceilDate = org.apache.commons.lang3.time.DateUtils.addDays(ceilDate,1);
        }
        
        // Wrap the runs data in a series.
        Map<String, Object> runSeries = new LinkedHashMap<String, Object>();
        runSeries.put("name", "Runs");
        runSeries.put("data", runs);
        ArrayList<Map<String, Object>> runsSeries = new ArrayList<Map<String, Object>>();
        runsSeries.add(runSeries);

        // Wrap the errors data in a series.
        Map<String, Object> errorSeries = new LinkedHashMap<String, Object>();
        errorSeries.put("name", "Errors");
        errorSeries.put("data", errors);
        ArrayList<Map<String, Object>> errorsSeries = new ArrayList<Map<String, Object>>();
        errorsSeries.add(errorSeries);
        
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
        String startDay = formatter.format(startDate);
        // endDate is exclusive, so the last reported day is the day before it; in the example
        // above endDay is day D.
        String endDay = formatter.format(org.apache.commons.lang3.time.DateUtils.addDays(endDate, -1));
            
        // Place the series inside container maps.
        results.put("startDay", startDay);
        results.put("endDay", endDay);
        results.put("days", days);
        results.put("activeErrorCount", activeErrorCount);
        results.put("errorsSeries", errorsSeries);
        results.put("runsSeries", runsSeries);
        
        return results;
    }
    
    // Private Tree Helper Methods.
    
    /**
     * Extract the value from the string based on the provided regex.
     * @param string
     * @param regex
     * @return the extracted value
     */
    private static String extract(String string, String regex) {
        // MULTILINE lets ^ anchor at each line start, and DOTALL lets .*? cross line breaks, which
        // the definition block needs. The regex must define capture group 1.
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(string);
        
        List<String> matches = new ArrayList<String>();
        while (matcher.find()) {
            matches.add(matcher.group(1));
        }
        
        // Zero matches return null. Two or more are an error, for example two lines that start
        // with name "...".
        if (matches.size() > 1) {
            throw new RuntimeException("Multiple matches found.");
        }
        
        return matches.isEmpty() ? null : matches.get(0);
    }
    
    /**
     * Creates a Tree model from a define tree file.
     * @param adapter the TaskAdapter used to access the sourceRoot.
     * @param treeFile the definition tree file.
     * @return the build Tree model
     * @throws AdapterException
     * @throws IOException
     */
    private static Tree buildTree(TaskAdapter adapter, File treeFile) 
        throws AdapterException, IOException, MissingSourceRootException, 
               UnsupportedEncodingException 
    {
        // Initialize variables.
        Tree result = new Tree();
        String content = FileUtils.getContentsAsString(treeFile, "UTF-8");
        
        // If the tree file is a ruby file, then convert it to a XML tree file.
        if (treeFile.getName().endsWith(".rb")) {
            // Each value is the text between the first pair of double quotes after the keyword;
            // status "Active" yields Active.
            String sourceName = extract(content, "^\\s*source_name\\s*\"(.*?)\"");
            String sourceGroup = extract(content, "^\\s*source_group\\s*\"(.*?)\"");
            String subtreeId = extract(content, "^\\s*subtree_id\\s*\"(.*?)\"");
            String status = extract(content, "^\\s*status\\s*\"(.*?)\"");
            String name = extract(content, "^\\s*name\\s*\"(.*?)\"");
            // Captures everything from the line after "definition <<-DEFINITION" up to the first
            // line that starts, after optional spaces, with DEFINITION. The newline must follow
            // the marker directly, so a file with \r\n line endings yields no definition. A
            // missing definition becomes an empty string, and each #{self.name} in it is replaced
            // by the XML-escaped name.
            String definition = extract(content, "^\\s*definition <<-DEFINITION\n(.*?)^\\s*DEFINITION");
            
            // now replace the name placeholder during ruby import
            definition = StringUtils.defaultString(definition).replace("#{self.name}", StringEscapeUtils.escapeXml10(StringUtils.defaultString(name)));

            // The ruby metadata is wrapped in the same <tree> layout an XML upload uses, so both
            // paths share the parsing below. Metadata values are escaped, but the definition is
            // inserted as raw XML and must hold the taskTree element. No definitionId or type
            // element is written, so ruby imports always take the subtreeId branch further down.
            StringBuilder buffer = new StringBuilder();
            buffer.append("<tree>\n");
            buffer.append("    <sourceName>").append(StringEscapeUtils.escapeXml10(sourceName)).append("</sourceName>\n");
            buffer.append("    <sourceGroup>").append(StringEscapeUtils.escapeXml10(sourceGroup)).append("</sourceGroup>\n");
            // A missing subtree_id yields an empty element. That reads as blank below, so no
            // definitionId is taken from it.
            if (subtreeId == null) {
                buffer.append("    <subtreeId/>\n");
            } else {
                buffer.append("    <subtreeId>").append(StringEscapeUtils.escapeXml10(subtreeId)).append("</subtreeId>\n");                
            }
            buffer.append("    <status>").append(StringEscapeUtils.escapeXml10(status)).append("</status>\n");
            buffer.append(definition);
            buffer.append("</tree>");
            
            content = buffer.toString();
        }
        
        // Build the XML document from the tree file.
        Document document = XmlUtils.buildDocument(content);
        // Update any references causing incompatibilities with newer trees.
        document = updateLegacyTree(document);
        
        // Save the definition without the Tree metadata.  This removes the 
        // subtreeId and status.
        String definition = XmlUtils.toString(
            (Node)XmlUtils.query(
                document, 
                "/tree/taskTree", 
                XPathConstants.NODE
            )
        );
        
        // Normalize all line endings to a newline character.
        StringBuilder definitionBuffer = new StringBuilder();
        // Scanner.nextLine accepts \n, \r\n and \r as line ends, and every line is re-ended with
        // \n. So "a\r\nb" is stored as "a\nb\n".
        Scanner scanner = new Scanner(definition);
        while (scanner.hasNextLine()) {
            definitionBuffer.append(scanner.nextLine())
                            .append("\n");
        }
        
        // Retrieve the tree's information.
        String definitionId = XmlUtils.query(document, "/tree/definitionId");
        String type = XmlUtils.query(document, "/tree/type");
        String sourceName = XmlUtils.query(document, "/tree/sourceName");
        String sourceGroup = XmlUtils.query(document, "/tree/sourceGroup");


        // For systems before the definitionId was added the subTreeId must 
        // be translated to a definitionId.
        if (StringUtils.isBlank(definitionId)) {
            // Files without a definitionId fall back to subtreeId. A non-blank subtreeId marks a
            // global routine, whose source and group are forced to "-". This matches what retrieve
            // assumes for a title without " :: ".
            definitionId = XmlUtils.query(document, "/tree/subtreeId");
            // This is a global routine so update the sourceName and sourceGroup.
            if (StringUtils.isNotBlank(definitionId)) {
                type = "Global Routine";
                sourceName = "-";
                sourceGroup = "-";
            }
        }
        
        // For systems before the type was added the tree must be set to a tree 
        // type.
        if (StringUtils.isBlank(type)) {
            // This runs after the subtreeId check, so a legacy routine keeps "Global Routine".
            // Only files with neither a type nor a subtreeId become "Tree".
            type = "Tree";
        }

        // Ensure the sourceRoot exists and if it doesn't throw an error.
        SourceRoot sourceRoot = adapter.retrieveSourceRoot(SourceRoot.NAME.equalTo(sourceName));
        // The lookup uses sourceName after the legacy override, so importing a global routine
        // requires a source root named "-".
        if (sourceRoot == null) {
            throw new MissingSourceRootException("Unable to import the " 
                + type + " because the associated source root named \"" 
                + sourceName + "\" is missing.");
        }
        result.setSourceRoot(sourceRoot);
        
        // Retrieve and store the information needed to build and save the new
        // tree from the document.
        result.setSourceGroup(sourceGroup);
        // The name comes from the taskTree element, not from the file's metadata.
        result.setName(XmlUtils.query(document, "/tree/taskTree/name/text()"));
        result.setDefinitionId(definitionId);
        result.setType(type);
        result.setStatus(XmlUtils.query(document, "/tree/status"));
        // The owner email is taken from the author element of the taskTree.
        result.setOwnerEmail(XmlUtils.query(document, "/tree/taskTree/author"));
        result.setXml(definitionBuffer.toString());
        
        return result;
    }
    
    /**
     * Updates the references to old trees definition id's to the new routine
     * id format.
     * @param treeDocument the Tree Document to update.
     * @return The updated Tree Document.
     */
    private static Document updateLegacyTree(Document treeDocument) {
        // Update the treeCall tasks with a taskDefinition tree_ id to have a 
        // new routine_ id.
        NodeList treeCallNodes = (NodeList)XmlUtils.query(
            treeDocument, 
            "/tree/taskTree/taskDefinition",
            XPathConstants.NODESET
        );
        if (treeCallNodes != null) {
            for (int i=0; i<treeCallNodes.getLength(); i++) {
                Element treeCallNode = (Element)treeCallNodes.item(i);
                if (treeCallNode != null) {
                    // Only a leading "tree_" is replaced: "tree_x" becomes "routine_x". Ids that
                    // already start with "routine_" are left as they are.
                    String idValue = treeCallNode.getAttribute("id");
                    // Verify that the id is not null and in the old format.
                    if (idValue != null && idValue.startsWith("tree_")) {
                        treeCallNode.setAttribute(
                            "id",
                            treeCallNode.getAttribute("id").replaceFirst("tree_","routine_")
                        );
                        treeCallNode.getParentNode().replaceChild(treeCallNode, treeCallNode);
                    }
                }
            }
        }
        
        
        // Update any task with a definition_id of old format to the new routine_ Id.
        NodeList subtreeNodes = (NodeList)XmlUtils.query(
            treeDocument, 
            "/tree/taskTree/request/task[starts-with(@definition_id, 'tree_')]",
            XPathConstants.NODESET
        );
        // The XPath already limits this to tasks whose definition_id starts with "tree_". Their id
        // and definition_id are each renamed only if they carry the old prefix.
        if (subtreeNodes != null) {
            for (int i=0; i<subtreeNodes.getLength(); i++) {
                Element subtreeNode = (Element)subtreeNodes.item(i);
                if (subtreeNode != null) {
                    String idValue = subtreeNode.getAttribute("id");
                    // Verify that the id is not null and of old format.
                    if (idValue != null && idValue.startsWith("tree_")) {
                        subtreeNode.setAttribute(
                            "id",
                            subtreeNode.getAttribute("id").replaceFirst("tree_","routine_")
                        );
                    }
                    
                    String definitionIdValue = subtreeNode.getAttribute("definition_id");
                    // Verify that the definition_id is not null and of old format.
                    if (definitionIdValue != null && definitionIdValue.startsWith("tree_")) {
                        subtreeNode.setAttribute(
                            "definition_id",
                            subtreeNode.getAttribute("definition_id").replaceFirst("tree_","routine_")
                        );
                    }
                    subtreeNode.getParentNode().replaceChild(subtreeNode, subtreeNode);
                }
            }
        }
        
        
        // Update any dependents that calls an old format definition_id to the 
        // new routine_ Id.
        NodeList dependentTaskNodes = (NodeList)XmlUtils.query(
            treeDocument, 
            "/tree/taskTree/request/task/dependents/task",
            XPathConstants.NODESET
        );
        if (dependentTaskNodes != null) {
            for (int i=0; i<dependentTaskNodes.getLength(); i++) {
                Element dependentTaskNode = (Element)dependentTaskNodes.item(i);
                if (dependentTaskNode != null) {
                    // Dependent entries hold a task id as text. They are renamed the same way as
                    // the task ids above, so a dependent that named a renamed task still names it.
                    String nodeTextContent = dependentTaskNode.getTextContent();
                    // Verify that the taskId is not null and of old format.
                    if (nodeTextContent != null && nodeTextContent.startsWith("tree_")) {
                        dependentTaskNode.setTextContent(
                            nodeTextContent.replaceFirst("tree_","routine_")
                        );
                    }
                    dependentTaskNode.getParentNode().replaceChild(dependentTaskNode, dependentTaskNode);
                }
            }
        }
        
        // Pattern for getting the node names of @results['...']['Execution Id']
        // references, one by one; a name holds no quote, so it stays inside
        // the quotes of the node queries below.
        String regex = "@results\\['([^']*)'\\]\\['Execution Id'\\]";
        // Compiled once and reused by both the parameter pass and the connector pass.
        Pattern pattern = Pattern.compile(
            regex, 
            Pattern.MULTILINE | Pattern.DOTALL
        );
        
        // Update the Task Parameters that have ['Execution Id'] to ['Run Id']
        NodeList nodeParameters = (NodeList)XmlUtils.query(
            treeDocument,
            "/tree/taskTree/request/task/parameters/parameter", 
            XPathConstants.NODESET
        );
        if (nodeParameters != null) {
            for (int i = 0; i < nodeParameters.getLength(); i++) {
                Element nodeParameter = (Element)nodeParameters.item(i);
                if (nodeParameter != null) {
                    // Only parameters mentioning ['Execution Id'] are examined. Each
                    // @results['node']['Execution Id'] reference yields one node name.
                    String nodeTextContent = nodeParameter.getTextContent();
                    // Parameter text contains ['Execution Id']
                    if (nodeTextContent != null 
                        && nodeTextContent.contains("['Execution Id']")) 
                    {
                        Matcher matcher = pattern.matcher(
                            nodeTextContent
                        );

                        // Get all node names referenced in the parameter text 
                        // content.
                        List<String> nodeNameMatches = new ArrayList<String>();
                        while (matcher.find()) {
                            nodeNameMatches.add(matcher.group(1));
                        }

                        // Update the parameter if one of the nodes reference
                        // a tree_ or routine_ definition_id.
                        for (String nodeName : nodeNameMatches) {
                            // Ids and definition_ids were renamed before this pass, so a routine
                            // call written as tree_ in the file now starts with routine_. The
                            // check accepts both prefixes for that reason.
                            Node systemTreeCallNode = (Node)XmlUtils.query(
                                treeDocument,
                                "/tree/taskTree/request/task[@name='" 
                                    + nodeName
                                    + "' and (starts-with(@definition_id, 'tree_') or starts-with(@definition_id, 'routine_'))]"
                                , XPathConstants.NODE
                            );
                            
                            if (systemTreeCallNode != null) {
                                // Both arguments of replaceAll are regex-based, and the
                                // backslashes keep the brackets literal in each. So
                                // @results['A']['Execution Id'] becomes @results['A']['Run Id'].
                                // The text is rebuilt from the original content each time, so
                                // repeated matches give the same result.
                                nodeParameter.setTextContent(nodeTextContent.replaceAll(
                                    "\\['Execution Id'\\]", "\\['Run Id'\\]")
                                );
                                nodeParameter.getParentNode().replaceChild(
                                    nodeParameter, 
                                    nodeParameter
                                );
                            }
                        }
                    } 
                }
            }
        }
        
        // Update the Connectors that reference ['Execution Id'] to ['Run Id']
        NodeList connectorParameters = (NodeList)XmlUtils.query(
            treeDocument,
            "/tree/taskTree/request/task/dependents/task", 
            XPathConstants.NODESET
        );
        if (connectorParameters != null) {
            for (int i = 0; i < connectorParameters.getLength(); i++) {
                Element connectorParameter = (Element)connectorParameters.item(i);
                if (connectorParameter != null) {
                    // DOM getAttribute returns "" for an absent attribute, so connectors without a
                    // value fail the contains test and are skipped.
                    String valueAttribute = connectorParameter.getAttribute("value");
                    // Parameter text contains ['Execution Id']
                    if (valueAttribute != null 
                        && valueAttribute.contains("['Execution Id']")) 
                    {
                        // Same handling as the parameters, but here the references sit in the
                        // connector's value attribute.
                        Matcher matcher = pattern.matcher(
                            valueAttribute
                        );

                        // Get all node names referenced in the connector 
                        // value attribute.
                        List<String> nodeNameMatches = new ArrayList<String>();
                        while (matcher.find()) {
                            nodeNameMatches.add(matcher.group(1));
                        }

                        // Update the connector if one of the nodes reference
                        // a tree_ or routine_ definition_id.
                        for (String nodeName : nodeNameMatches) {
                            Node systemTreeCallNode = (Node)XmlUtils.query(
                                treeDocument,
                                "/tree/taskTree/request/task[@name='" 
                                    + nodeName
                                    + "' and (starts-with(@definition_id, 'tree_') or starts-with(@definition_id, 'routine_'))]"
                                , XPathConstants.NODE
                            );
                            
                            if (systemTreeCallNode != null) {
                                connectorParameter.setAttribute(
                                    "value",
                                    valueAttribute.replaceAll(
                                        "\\['Execution Id'\\]",
                                        "\\['Run Id'\\]"
                                    )
                                );
                                connectorParameter.getParentNode().replaceChild(
                                    connectorParameter, 
                                    connectorParameter
                                );
                            }
                        }
                    } 
                }
            }
        }
        
        return treeDocument;
    }

    
    // Private Static Classes.
    /**
     * A custom Exception class for a missing source root.
     */
    private static class MissingSourceRootException extends Exception {
        /**
         * Thrown only by buildTree and turned into a BadRequestException in upload.
         */
        public MissingSourceRootException(String message) {
            super(message);
        }
    }

    /**
     * Custom exception class for reporting duplicate errors.
     */
    public static class DuplicateTreeException extends Exception {
        /**
         * The message is kept in this field rather than passed to the superclass. getMessage and
         * toString read it, so toString gives "DuplicateTreeException: " followed by the message.
         */
        private String message;
        public DuplicateTreeException(String message) {
            this.message = message;
        }
        @Override
        public String getMessage() {
            return message;
        }
        
        @Override
        public String toString() {
            return DuplicateTreeException.class.getSimpleName() + ": " + this.getMessage();
        }
    }
}
