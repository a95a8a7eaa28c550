/*
 * Serves the JSON API for trees and routines under /trees. process first copies the category,
 * source, tree and serialization services from the request into fields, then rejects the caller if
 * the trees console check gives any reasons, and then sends the call to exactly one handler by
 * method and route. Each handler finds or builds a Tree, usually addressed by a title of the form
 * "source :: group :: name", works on it through TreeService, adds keys to the shared response map
 * and renders that map as JSON with status 200. A POST is routed again inside createOrUpload by
 * content type and body keys, to a file upload, a URL download, a copy of an existing tree or a
 * plain create.
 */
package com.norlelio.task.api.v2;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.RecordValidationException;
import com.norlelio.task.adapters.StaleRecordException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.TreeJsonFormat;
import com.norlelio.task.models.TreeXmlFormat;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.SourceRootService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Every handler reads the service fields and writes into the response map, so handlers are only
 * valid after process has filled those fields for the current request.
 */
public class ApiV2TreeController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2TreeController.class);

    /**
     * Route prefix that each route pattern in process is built from, with "{TITLE}" or
     * "{DEFINITION_ID}" placeholders appended.
     */
    public static final String RESOURCE_ROUTE = "/trees";

    /**
     * Set at the start of each process call from the request, not at construction, so they stay
     * null until process runs.
     */
    private CategoryService categoryService;
    private SourceRootService sourceRootService;
    private TreeService treeService;
    private ApiV2SerializationService serializationService;
    /**
     * A LinkedHashMap keeps insertion order, so the JSON keys come out in the order the handlers
     * put them, for example count, limit, offset, trees in list.
     */
    private final Map<String, Object> response = new LinkedHashMap<String, Object>();

    /**
     * Entry point for every request on this resource: load services, check access, then dispatch
     * on method and path.
     */
    @Override
    public void process(final TaskActionRequest request) throws Exception {
        // These assignments must come before dispatch because every handler below reaches the
        // services only through these fields.
        categoryService = request.getCategoryService();
        sourceRootService = request.getSourceRootService();
        treeService = request.getTreeService();
        serializationService = request.getApiV2SerializationService();

        // evaluateKsl checks the trees console for this request; any returned reason stops the
        // call with a forbidden error whose message is all the reasons joined by newlines, before
        // any route is looked at.
        List<String> reasonsForDenial = evaluateKsl(Consoles.TREES, request);
        if (reasonsForDenial.size() > 0) throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        
        // Routes are tested in order and the first match wins; the literal "/missing" route is
        // tested before the "{TITLE}" pattern, so if that pattern would also match the path, the
        // literal route is taken.
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            list(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/missing")) {
            listMissing(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            createOrUpload(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{TITLE}")) {
            show(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{TITLE}/export")) {
            export(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{TITLE}/clone")) {
            clone(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/{TITLE}/restore")) {
            restore(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{TITLE}")) {
            deactivate(request);
        } else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/{TITLE}")) {
            // This route's segment is named DEFINITION_ID, which is the name showUsage reads back
            // with getRouteParameter.
            update(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{DEFINITION_ID}/usage")) {
            showUsage(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{TITLE}/counts")) {
            showRunAndErrorCounts(request);
        }
        // Call not found
        else {
            // Any method and path pair not matched above ends here, and the error names both so
            // the caller sees which call was refused.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }
    
    /**
     * Copies the tree named by the TITLE route into a new record; the JSON body may give
     * sourceName, sourceGroup, name, status and definitionId, and each blank source, group or name
     * falls back to the original's value.
     */
    private void clone(final TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException {
        Tree tree = retrieve(request);
        LOGGER.info("{API v2} Cloning the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

        LinkedHashMap<String,Object> content = request.getBodyJsonContent();

        String newSource = (String)content.get("sourceName");
        if (StringUtils.isBlank(newSource)) {
            newSource = tree.getSourceRoot().getName();
        }
        
        String newGroup = (String)content.get("sourceGroup");
        if (StringUtils.isBlank(newGroup)) {
            newGroup = tree.getSourceGroup();
        }
        
        String newName = (String)content.get("name");
        if (StringUtils.isBlank(newName)) {
            newName = tree.getName();
        }

        // The new title is rebuilt in the "source :: group :: name" form and compared ignoring
        // case; for example, cloning "A :: g :: n" with only {"name":"N"} gives "A :: g :: N",
        // which equalsIgnoreCase treats as the same title and rejects.
        String newTitle = newSource + " :: " + newGroup + " :: " + newName;
        if (tree.getTitle().equalsIgnoreCase(newTitle)) {
            throw new BadRequestException("Cannot clone a tree to the same title.");
        }

        // The target source is resolved only after the title check, so a clone to an unknown
        // source name fails with not found and nothing is created.
        SourceRoot sourceRoot = sourceRootService.retrieve(newSource);
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the \"" + newSource + "\" source");
        }

        Tree clonedTree = tree.clone();
        // Presence of the key decides, not its value: a body with "status": null passes null to
        // setStatus, while a body without the key keeps the original status.
        if (content.containsKey("status")) {
            clonedTree.setStatus((String)content.get("status"));
        } else {
            clonedTree.setStatus(tree.getStatus());
        }
        clonedTree.setName(newName);
        clonedTree.setSourceGroup(newGroup);
        clonedTree.setSourceRoot(sourceRoot);
        // Keeps the name stored inside the tree's definition in step with the model name just set.
        clonedTree.updateNameInDefinition(newName);

        // Only routines get a definition id; for a plain tree a supplied definitionId is read but
        // not applied.
        String newDefinitionId = (String)content.get("definitionId");
        // When no id is supplied, the original id gets the current epoch milliseconds appended
        // with no separator, for example "routine_a" at 1234 ms gives "routine_a1234".
        if (tree.isRoutine()) {
            if (StringUtils.isBlank(newDefinitionId)) {
                // append epoch time to make the definition id unique
                newDefinitionId = tree.getDefinitionId() + System.currentTimeMillis();
            }
            clonedTree.setDefinitionId(newDefinitionId);
            // The routine task in the definition is rewritten with the new id while keeping the
            // clone's own inputs and outputs.
            clonedTree.setRoutineTaskInDefinition(
                newDefinitionId,
                clonedTree.getRoutineInputs(),
                clonedTree.getRoutineOutputs()
            );
        }

        // Saved through create, so the clone is a new record and the original tree is left as it
        // was.
        treeService.create(clonedTree);

        // The include parameter is wrapped in a one-element array; when the parameter is absent
        // that element is null.
        response.put("tree", serializationService.toJsonObject(
            clonedTree, request.getEngine(), new String[] { request.getParameter("include") }));
        response.put("messageType", "success");
        response.put("message", "Cloned " + tree.getType() + " \"" + tree.getTitle() + "\" to \"" + clonedTree.getTitle() + "\"");
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * Marks the tree named by TITLE inactive through the service; the log line and message use the
     * tree object read before the call.
     */
    private void deactivate(final TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        Tree tree = retrieve(request);
        treeService.deactivate(tree);
        LOGGER.info("{API v2} The \"" + tree.getTitle() + "\" " + tree.getType() + " was deactivated" + getOriginatorInfo(request));
        
        response.put("messageType", "success");
        response.put("message", "Deactivated " + tree.getType() + " \"" + tree.getTitle() + "\".");
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * Returns tree.toExportFormat() under the "tree" key, bypassing the serialization service, so
     * the include parameter has no effect here.
     */
    private void export(final TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException{
        Tree tree = retrieve(request);
        LOGGER.info("{API v2} Exporting the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));
        
        response.put("tree", tree.toExportFormat());
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * Turns query parameters into KQL clauses (limit, offset, one AND of filters, then ordering),
     * runs one search, and returns the count, paging values and serialized trees.
     */
    private void list(final TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        // limit stays null when not given and is echoed as null in the response; offset defaults
        // to 0.
        Integer limit = null;
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<Clause>();
        List<Expression> searchExpressions = new ArrayList<Expression>();
        List<String> errorMessages = new ArrayList<String>();
        
        // The parameter keys form a set, so repeating "group[]" counts once; a query such as
        // ?group=a&groupFragment=b gives an intersection of size 2 and is refused.
        Set<String> exclusiveGroupParameters = new HashSet<String>(
            Arrays.asList("group", "group[]", "groupFragment"));
        Set<String> exclusiveNameParameters = new HashSet<String>(
            Arrays.asList("name", "name[]", "nameFragment"));
            
        // verify 0 or 1 exclusive params provided for group
        if (Sets.intersection(request.getParameters().keySet(), exclusiveGroupParameters).size() > 1) {
            errorMessages.add("Only one of the \"group\", \"group[]\", or \"groupFragment\" parameters may be used. Note that multiple \"group[]\" parameters may be used.");
        }
        
        // verify 0 or 1 exclusive params provided for name
        if (Sets.intersection(request.getParameters().keySet(), exclusiveNameParameters).size() > 1) {
            errorMessages.add("Only one of the \"name\", \"name[]\", or \"nameFragment\" parameters may be used. Note that multiple \"name[]\" parameters may be used.");
        }

        // process limit parameter to an integer
        if (request.getParameter("limit") != null) {
            // A non-numeric value such as "ten" only records an error here; the limit clause is
            // added only when parsing succeeded.
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException nfe) {
                errorMessages.add("The limit parameter must be a positive whole number.");
            }
            if (limit != null) {
                kqlClauses.add(Clause.limit(limit));
            }
        }

        // process offset parameter to an integer
        if (request.getParameter("offset") != null) {
            // If parsing fails, offset keeps 0 and the clause is still added, but the error list
            // is non-empty, so the request is refused below before the clause is used.
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException nfe) {
                errorMessages.add("The offset parameter must be a positive whole number.");
            }
            kqlClauses.add(Clause.offset(offset));
        }
        
        // report any parameter errors
        if (!errorMessages.isEmpty()) {
            // All parameter errors found so far, up to four, are reported together, joined by
            // single spaces, before any filter is built.
            throw new BadRequestException(StringUtils.join(errorMessages, " "));
        }

        // build up our searching filters based on the parameters passed by the user
        if (request.getParameter("source") != null) {
            // Every filter is an exact match except the fragment parameters, which use like; the
            // exclusivity checks above leave at most one group and one name form to reach these
            // branches.
            searchExpressions.add(Tree.SOURCE_ROOT_NAME.equalTo(request.getParameter("source")));
        }
        
        if (request.getParameter("group") != null) {
            searchExpressions.add(Tree.SOURCE_GROUP.equalTo(request.getParameter("group")));
        }
        else if (request.getParameter("group[]") != null) {
            // Repeated "group[]" values become an equality test for one value or an in test for
            // several; an empty list adds no filter.
            List<String> groups = request.getParameters("group[]");
            if (groups.size() == 1) {
                searchExpressions.add(Tree.SOURCE_GROUP.equalTo(groups.get(0)));
            } 
            else if (groups.size() > 1) {
                searchExpressions.add(Tree.SOURCE_GROUP.in(groups));
            }
        }
        else if (request.getParameter("groupFragment") != null) {
            searchExpressions.add(Tree.SOURCE_GROUP.like(request.getParameter("groupFragment")));
        }
        
        if (request.getParameter("name") != null) {
            searchExpressions.add(Tree.NAME.equalTo(request.getParameter("name")));
        }
        else if (request.getParameter("name[]") != null) {
            // Same handling as "group[]": one value gives equalTo, several give in, none gives
            // nothing.
            List<String> names = request.getParameters("name[]");
            if (names.size() == 1) {
                searchExpressions.add(Tree.NAME.equalTo(names.get(0)));
            } 
            else if (names.size() > 1) {
                searchExpressions.add(Tree.NAME.in(names));
            }
        }
        else if (request.getParameter("nameFragment") != null) {
            searchExpressions.add(Tree.NAME.like(request.getParameter("nameFragment")));
        }

        if (request.getParameter("ownerEmail") != null) {
            searchExpressions.add(Tree.OWNER_EMAIL.equalTo(request.getParameter("ownerEmail")));
        }

        if (request.getParameter("status") != null) {
            searchExpressions.add(Tree.STATUS.equalTo(request.getParameter("status")));
        }

        if (request.getParameter("type") != null) {
            searchExpressions.add(Tree.TYPE.equalTo(request.getParameter("type")));
        }

        // if there are any filtering expressions, add to kql
        if (!searchExpressions.isEmpty()) {
            // All filters are combined into a single AND clause; with no filters no clause is
            // added and the search is not narrowed by parameters.
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }

        // build kql order fields clause
        Order order = new Order(Tree.DEFAULT_SORT_ORDER);
        if (request.getParameter("orderBy") != null) {
            String[] orderByFieldNames = request.getParameter("orderBy").split(",");
            if (orderByFieldNames.length > 0) {
                for (int i = (orderByFieldNames.length - 1); i >= 0 ; --i) {
                    String orderByFieldName = orderByFieldNames[i].trim();
                    // Unknown field names are logged as a warning and skipped instead of failing
                    // the request.
                    Field field = BaseModel.getField(Tree.class, orderByFieldName);
                    if (field == null) {
                        LOGGER.warn("Unknown {} field: {}", Tree.class.getSimpleName(), orderByFieldName);
                    } else {
                        // One direction value applies to every listed field; only "desc" in any
                        // case gives descending, anything else or no value gives ascending.
                        String direction = request.getParameter("direction");
                        order.prepend("desc".equalsIgnoreCase(direction) ? field.descending : field.ascending);
                    }
                }
            }
        }
        // The order clause is always added, so results are sorted by the default order even
        // without orderBy.
        kqlClauses.add(order);
        
        // Clauses go to the search in the order they were built: limit, offset, filter, order.
        RecordList<Tree> trees = treeService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        LOGGER.info("{API v2} Listing trees" + getOriginatorInfo(request));

        response.put("count", trees.count());
        // Echoes the limit and offset that were actually applied, so a caller can page with the
        // same values.
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("trees", serializationService.toJsonObject(
            trees, request.getEngine(), request.getParameter("include")));

        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Returns whatever treeService.listMissing gives for this request's adapter, under the
     * "missingRoutines" key.
     */
    private void listMissing(final TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} Listing missing routines" + getOriginatorInfo(request));

        response.put("missingRoutines", treeService.listMissing(request.getTaskAdapter()));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Reactivates the tree named by TITLE by searching on its title parts with the session's
     * "DeactivatedExclude" filter switched off, so that inactive records can be found.
     */
    private void restore(final TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException {
        
        String title = request.getRouteParameter("TITLE");
        LOGGER.info("{API v2} Restoring the \"" + title + "\" tree" + getOriginatorInfo(request));

        // The title must split on " :: " into exactly three parts; "A :: g :: n" gives source A,
        // group g and name n, while "A :: n" gives two parts and is refused as a bad request.
        List<String> titleParts = Splitter.on(" :: ").splitToList(title);
        if (titleParts != null && titleParts.size() == 3) {
            String sourceName = titleParts.get(0);
            String sourceGroup = titleParts.get(1);
            String treeName = titleParts.get(2);
            
            // The source name is resolved to a record because the search below matches on the
            // source id, not its name.
            SourceRoot sourceRoot = sourceRootService.retrieve(sourceName);
            if (sourceRoot == null) {
                throw new ResourceNotFoundException("Unable to retrieve the \"" + sourceName + "\" source");
            }
            
            // All three parts must match exactly: source id, group and name.
            Expression expression = Clause.and(
                Tree.SOURCE_ROOT_ID.equalTo(sourceRoot.getId()),
                Tree.SOURCE_GROUP.equalTo(sourceGroup),
                Tree.NAME.equalTo(treeName));
            // Newest by updated time with a limit of one, so if several records share the title,
            // the most recently updated one is restored.
            Clause orderBy = Clause.orderBy(Tree.UPDATED_AT.descending);
            Clause limit = Clause.limit(1);
            
            // The filter is turned off only for this search and turned back on with value true in
            // both outcomes below.
            request.getTaskAdapter().getSession().disableFilter("DeactivatedExclude");
            RecordList<Tree> trees = treeService.search(expression, orderBy, limit);
            if (trees.count() > 0) {
                Tree tree = trees.get(0);
                // An already active tree is left unchanged and still gets a success message, so
                // repeating the call is harmless.
                if (!tree.getActive()) {
                    tree.setActive(true);
                    treeService.update(tree);
                    response.put("messageType", "success");
                    response.put("message", "Restored " + tree.getType() + " \"" + tree.getTitle() + "\".");
                }
                else {
                    response.put("messageType", "success");
                    response.put("message", tree.getType() + " \"" + tree.getTitle() + "\" is already active.");
                }
                request.getTaskAdapter().getSession().enableFilter("DeactivatedExclude").setParameter("value", true);
                request.renderJson(HttpServletResponse.SC_OK, response);
                return;
            }
            // Reached when the title is well formed but nothing matched; the filter is restored
            // before the not found error below.
            request.getTaskAdapter().getSession().enableFilter("DeactivatedExclude").setParameter("value", true);
        }
        else {
            throw new BadRequestException("Invalid tree title: \"" + title + "\"");
        }
        // Only reached from the three-part branch with no matching record; a malformed title has
        // already thrown a bad request.
        throw new ResourceNotFoundException("Unable to retrieve the \"" + title + "\" tree");
    }

    /**
     * Unlike the create and update handlers, the serialized tree is merged at the top level of the
     * response with putAll rather than placed under a "tree" key.
     */
    private void show(final TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        Tree tree = retrieve(request);
        LOGGER.info("{API v2} Retrieving the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

        response.putAll(serializationService.toJsonObject(
            tree, request.getEngine(), new String[] { request.getParameter("include") }));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * The counts come from the service for the tree's id, measured relative to the current time;
     * the service's map is merged into the response as is.
     */
    private void showRunAndErrorCounts(final TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, BadRequestException {
        Tree tree = retrieve(request);
        LOGGER.info("{API v2} Retrieving run and error counts for the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

        response.putAll(treeService.generateRunsAndErrorsCounts(request.getTaskAdapter(), tree.getId(), new Date()));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * No tree lookup happens here: the route's definition id goes straight to the service, which
     * decides the result for unknown ids.
     */
    private void showUsage(final TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        LOGGER.info("{API v2} Showing usage for routine \"" + definitionId + "\"" + getOriginatorInfo(request));

        response.putAll(treeService.showUsage(request.getTaskAdapter(), definitionId));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Applies a JSON body to the tree named by TITLE; special keys are taken out first so that
     * only plain fields reach jsonHydrate, then definition XML, routine inputs and outputs, source
     * and categories are handled in turn and saved with one update.
     */
    private void update(final TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException, StaleRecordException {
        Tree tree = retrieve(request);

        Map<String, Object> content = request.getBodyJsonContent();
        // Each remove both reads and deletes a key, so jsonHydrate below never sees sourceName,
        // categories, inputs, outputs, treeXml, treeJson or versionId.
        String source = (String)content.remove("sourceName");
        List<String> categoryNames = (List)content.remove("categories");
        List<Map<String, Object>> inputs = (List)content.remove("inputs");
        List<Map<String, Object>> outputs = (List)content.remove("outputs");
        String treeXml = (String)content.remove("treeXml");
        Map<String, Object> treeJson = (Map)content.remove("treeJson");
        String versionId = (String) content.remove("versionId");
        
        // Ensure only one of the optional content parameters are provided
        if (treeXml != null && treeJson != null) {
            // Supplying both forms is refused before the tree object is changed.
            throw new IllegalArgumentException("Only one of the two parameters can be provided: treeJson, treeXml");
        }
        
        // Plain fields are applied first so that later steps use the new values, for example the
        // type checked at 467 and the name written into the definition at 522.
        treeService.jsonHydrate(tree, content);
        
        // Check to see if the tree had been modified since the commit index provided
        if (treeXml != null || treeJson != null) {
            validateCommitIndex(request.getTaskAdapter(), tree, versionId);
        }
        
        String updatedTreeXml = null;
        if (treeJson != null) {
            // Grab the current format of the tree so that we can merge possible routine changes
            Map<String, Object> existingJson = new TreeJsonFormat(tree).toJson();
            
            // If only inputs were provided in the json we need to provide the original tree definition
            if (
                !treeJson.containsKey("taskDefinition") &&
                existingJson.containsKey("taskDefinition")
            ) {
                treeJson.put("taskDefinition", existingJson.get("taskDefinition"));
            }
            
            TreeXmlFormat xmlFormat = new TreeXmlFormat(treeJson);
            // The JSON form is turned into XML so that both input forms end as one XML string for
            // setXml.
            updatedTreeXml = xmlFormat.toString();
        }
        // Set content to provided tree xml (this will override the treeJson parameter)
        if (treeXml != null) {
            // Raw XML passes through escapeConnectorExpressions; XML built from JSON above does
            // not, and since both forms cannot be given together only one of these branches runs.
            updatedTreeXml = Tree.escapeConnectorExpressions(treeXml);
        }
        // update the tree model with the (potential) new tree xml
        if (updatedTreeXml != null) {
            tree.setXml(updatedTreeXml);
        }

        // Only the exact type "Tree" drops the routine task from the definition; every other type
        // has it rebuilt with the parameters and results below.
        if (tree.getType().equals("Tree")) {
            tree.removeRoutineTaskFromDefinition();
        } else {
            String[] routineParameters = null;
            String[] routineResults = null;
            
            // When inputs are absent from the body the current subtree parameters are
            // re-serialized, so existing routine inputs survive; an explicit empty list instead
            // yields zero parameters.
            if (inputs == null) {
                List<Tree.SubtreeParameter> subtreeParameters = tree.getSubtreeParameters();
                routineParameters = new String[subtreeParameters.size()];
                int i = 0;
                for (Tree.SubtreeParameter subtreeParameter : subtreeParameters) {
                    routineParameters[i] = subtreeParameter.toXml();
                    i++;
                }
            } else {
                routineParameters = new String[inputs.size()];
                int i = 0;
                for (Map<String, Object> input : inputs) {
                    // Each field is cast directly, so "required" must be a JSON boolean or absent,
                    // which gives null.
                    routineParameters[i] = new Tree.SubtreeParameter(
                        (String)input.get("name"),
                        (String)input.get("description"),
                        (String)input.get("defaultValue"),
                        (Boolean)input.get("required")
                    ).toXml();
                    i++;
                }
            }
            
            // Same rule as inputs: absent outputs keep the current results, while a given list
            // replaces them fully.
            if (outputs == null) {
                List<Tree.SubtreeResult> subtreeResults = tree.getSubtreeResults();
                routineResults = new String[subtreeResults.size()];
                int i = 0;
                for (Tree.SubtreeResult subtreeResult : subtreeResults) {
                    routineResults[i] = subtreeResult.toXml();
                    i++;
                }
            } else {
                routineResults = new String[outputs.size()];
                int i = 0;
                for (Map<String, Object> output : outputs) {
                    routineResults[i] = new Tree.SubtreeResult(
                        (String)output.get("name"),
                        (String)output.get("description")
                    ).toXml();
                    i++;
                }
            }
            
            // The tree keeps its existing definition id; only the parameter and result XML are
            // replaced.
            tree.setRoutineTaskInDefinition(
                tree.getDefinitionId(),
                routineParameters,
                routineResults
            );
        }
        
        // Runs after any new XML is set, so the model's name and owner email overwrite whatever
        // the new XML carried.
        tree.updateNameInDefinition(tree.getName());
        tree.updateProcessOwnerEmailInDefinition(tree.getOwnerEmail());

        // A null sourceName keeps the current source; an unknown name stops the update with not
        // found before anything is saved.
        if (source != null) {
            SourceRoot sourceRoot = sourceRootService.retrieve(source);
            if (sourceRoot == null) {
                throw new ResourceNotFoundException("Unable to retrieve the \"" + source + "\" source");
            }
            tree.setSourceRoot(sourceRoot);
        }

        // The given names replace the whole category list: names already on the tree reuse those
        // objects, others are looked up by name, unknown names are dropped, an empty list clears
        // all, and a repeated name adds the category again.
        if (categoryNames != null) {
            List<Category> updatedCategoryList = new ArrayList<Category>();
            List<Category> existingCategories = tree.getCategories();
            
            for (String categoryName : categoryNames) {
                Category category = null;
                for (Category existingCategory : existingCategories) {
                    if (existingCategory.getName().equals(categoryName)) {
                        category = existingCategory;
                        break;
                    }
                }
                if (category == null) {
                    category = categoryService.retrieve(categoryName);
                }
                if (category != null) updatedCategoryList.add(category);
            }
            tree.setCategories(updatedCategoryList);
        }
        
        // All changes made above are saved in this single call.
        treeService.update(tree);

        LOGGER.info("{API v2} Updated the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

        response.put("tree", serializationService.toJsonObject(
            tree, request.getEngine(), new String[] { request.getParameter("include") }));
        response.put("messageType", "success");
        response.put("message", "Updated " + tree.getType() + " \"" + tree.getTitle() + "\".");
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Creates a new record from the existing tree whose full title is in the body, with a new
     * name, a new definition id for non-"Tree" types, and optional replacement XML or JSON.
     */
    private void updateToNew(final TaskActionRequest request, final Map<String,Object> bodyContent) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException, StaleRecordException {
        String title = (String) bodyContent.remove("title");
        String name = (String) bodyContent.get("name");
        String definitionId = (String) bodyContent.get("definitionId");
        String treeXml = (String)bodyContent.remove("treeXml");
        Map<String, Object> treeJson = (Map)bodyContent.remove("treeJson");
        
        // Ensure only one of the optional content parameters are provided
        if (treeXml != null && treeJson != null) {
            throw new IllegalArgumentException("Only one of the two parameters can be provided: treeJson, treeXml");
        }
        
        Tree existingTree = retrieve(title);
        if (existingTree == null) {
            throw new ResourceNotFoundException("The \"" + title + "\" tree could not be found.");
        } else {
            // clone the existing tree
            Tree newTree = existingTree.clone();
            if (bodyContent.containsKey("status")) {
                newTree.setStatus((String)bodyContent.get("status"));
            } else {
                newTree.setStatus(existingTree.getStatus());
            }
            // Since both forms were refused together above, at most one of these two branches
            // replaces the cloned XML.
            if (treeXml != null) {
                newTree.setXml(Tree.escapeConnectorExpressions(treeXml));
            } 
            if (treeJson != null) {
                TreeXmlFormat xmlFormat = new TreeXmlFormat(treeJson);
                newTree.setXml(xmlFormat.toString());
            }
            
            // get timestamp for new name and definition id 
            Long ts = System.currentTimeMillis();
            
            // no new name given, use existing name with timestamp postfix
            if (name == null || name.trim().equals("")) {
                name = newTree.getName() + " - " + ts;
            }
 
            newTree.setName(name);
            // The new name is also written into the definition so it matches the model.
            newTree.updateNameInDefinition(name);

            // new definitionId if the existing tree isn't a Tree
            // a blank definition id defaults from the existing one with a timestamp postfix
            if (!"Tree".equals(newTree.getType())) {
                if ((definitionId == null || definitionId.trim().equals(""))) {
                    definitionId = newTree.getDefinitionId() + "_v" + ts;
                }
                
                newTree.setDefinitionId(definitionId);
                newTree.setRoutineTaskInDefinition(
                    definitionId,
                    newTree.getRoutineInputs(),
                    newTree.getRoutineOutputs()
                );
            }
            
            // Saved through create, so the existing tree is left unchanged.
            treeService.create(newTree);

            LOGGER.info("{API v2} Created the \"" + newTree.getTitle() + "\" " + newTree.getType() + " from \"" + existingTree.getTitle() + "\"" + getOriginatorInfo(request));

            response.put("tree", serializationService.toJsonObject(
                newTree, request.getEngine(), new String[] { request.getParameter("include") }));
            response.put("messageType", "success");
            response.put("message", "Created " + newTree.getType() + " \"" + newTree.getTitle() + "\" from \"" + existingTree.getTitle() + "\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        }
    }

    /**
     * Multipart requests go to a file upload; JSON requests are sent on by body keys in this
     * priority: contentUrl, then title, then sourceName or name; any other content type is
     * refused.
     */
    private void createOrUpload(final TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, IOException, ResourceNotFoundException {
        if (ServletFileUpload.isMultipartContent(request.getServletRequest())) {
            uploadFromFile(request);
        } else if (request.getServletRequest().getContentType() != null
                && request.getServletRequest().getContentType().toLowerCase().contains(ContentType.APPLICATION_JSON.getMimeType())) {
            Map<String,Object> bodyContent = null;
            try {
                bodyContent = request.getBodyJsonContent();
            }
            catch (org.json.simple.parser.ParseException e) {
                // A body that cannot be parsed becomes a bad request, keeping the parse error as
                // its cause.
                throw new BadRequestException("The body content was not valid JSON.", e);
            }
            if (bodyContent.containsKey("contentUrl")) {
                uploadFromUrl(request, bodyContent);
            } else if (bodyContent.containsKey("title")) {
                updateToNew(request, bodyContent);
            } else if (bodyContent.containsKey("sourceName") || bodyContent.containsKey("name")) {
                create(request, bodyContent);
            } else {
                throw new BadRequestException("Invalid data, please read the API documentation and try again.");
            }
        } else {
            throw new BadRequestException("Must use either \"" + ContentType.MULTIPART_FORM_DATA.getMimeType() + "\" content type with a field named \"content\" to identity the tree file, or use the \"" + ContentType.APPLICATION_JSON.getMimeType() + "\" content type with a body property named \"contentUrl\" to identify the location of the tree URL.");
        }
    }

    /**
     * Builds and saves a new tree from the JSON body after validating name, source, status and
     * type; routines also need a definitionId and may carry inputs and outputs, and named
     * categories are attached when they exist.
     */
    @SuppressWarnings("unchecked")
    private void create(final TaskActionRequest request, final Map<String, Object> bodyContent) throws AdapterException, AuthenticatorException, BadRequestException {

        String sourceName = (String)bodyContent.get("sourceName");
        String sourceGroup = (String)bodyContent.get("sourceGroup");
        String name = (String)bodyContent.get("name");
        String notes = (String)bodyContent.get("notes");
        String status = (String)bodyContent.get("status");
        
        // A missing status defaults to "Active" before it is checked against Tree.Status values,
        // so the default itself must be one of them.
        if (status == null) status = "Active";
        
        if (name == null || name.trim().equals("")) {
            throw new BadRequestException("The name cannot be blank");
        }
        if (sourceName == null || sourceName.trim().equals("")) {
            throw new BadRequestException("The sourceName cannot be blank");
        }

        // Here an unknown source is a bad request, not a not found error as in clone and update.
        SourceRoot sourceRoot = request.getSourceRootService().retrieve(sourceName);
        if (sourceRoot == null) {
            throw new BadRequestException("\"" + sourceName + "\" is not a valid source name.");
        }

        if (!Tree.Status.getValues().contains(status)) {
            throw new BadRequestException("The status must be one of: " + Joiner.on(", ").join(Tree.Status.getValues()));
        }

        // default to Global Routine with - for source name/group, Local Routine with a source and - for group, or Tree
        String type = (String)bodyContent.get("type");
        // Without a type, the literal "-" decides: "-" for both source and group gives "Global
        // Routine", a real source with group "-" gives "Local Routine", and anything else, such as
        // source "-" with group "g", gives "Tree".
        if (type == null) {
            if ("-".equals(sourceName) && "-".equals(sourceGroup)) {
                type = "Global Routine";
            } else {
                if (!"-".equals(sourceName) && "-".equals(sourceGroup)) {
                    type = "Local Routine";
                } else {
                    type = "Tree";
                }
            }
        }
        // A given type and a defaulted type are both checked against Tree.Type values.
        if (!Tree.Type.getValues().contains(type)) {
            throw new BadRequestException("The type must be one of: " + Joiner.on(", ").join(Tree.Type.getValues()));
        }

        Tree tree = new Tree(sourceRoot, sourceGroup, name);
        tree.setOwnerEmail((String)bodyContent.get("ownerEmail"));
        tree.setNotes(notes);
        tree.setStatus(status);
        tree.setType(type);
        
        if ("Global Routine".equals(type) || 
            "Local Routine".equals(type)) {
            
            // Both routine types must name a definitionId; blank or whitespace-only ids are
            // refused.
            String definitionId = (String)bodyContent.get("definitionId");
            if (definitionId == null || definitionId.trim().equals("")) {
                throw new BadRequestException("The definitionId cannot be blank for a " + type);
            }
            
            // process the inputs into an array of strings
            List<String> inputsList = Collections.EMPTY_LIST;
            if (bodyContent.containsKey("inputs")) {
                inputsList = ((List<Map<String,Object>>)bodyContent.get("inputs")).stream().map(inputContentMap -> {
                    Object requiredValue = inputContentMap.get("required");
                    // A missing "required" means false; otherwise the value goes through
                    // String.valueOf and Boolean.valueOf, so true or "TRUE" gives true and values
                    // such as "yes" or 1 give false.
                    Boolean isRequired = requiredValue == null ? Boolean.FALSE : Boolean.valueOf(String.valueOf(requiredValue));
                    return tree.buildRoutineParameter(
                        inputContentMap.get("name"),
                        inputContentMap.get("description"),
                        isRequired,
                        inputContentMap.get("defaultValue")
                    );
                }).collect(Collectors.toCollection(ArrayList::new));
            }
            
            // process the outputs into an array of strings
            List<String> outputsList = Collections.EMPTY_LIST;
            if (bodyContent.containsKey("outputs")) {
                outputsList = ((List<Map<String,Object>>)bodyContent.get("outputs")).stream().map(outputContentMap -> {
                    return tree.buildRoutineResult(
                        outputContentMap.get("name"),
                        outputContentMap.get("description")
                    );
                }).collect(Collectors.toCollection(ArrayList::new));
            }
            
            // An empty list becomes null, so an explicit "inputs": [] is passed the same as no
            // inputs at all.
            String[] inputs = inputsList.isEmpty() ? null : inputsList.toArray(new String[0]);
            String[] outputs = outputsList.isEmpty() ? null : outputsList.toArray(new String[0]);
            
            tree.setDefinitionId(definitionId);
            tree.setRoutineTaskInDefinition(
                definitionId,
                inputs,
                outputs
            );
        }

        if (bodyContent.containsKey("categories")) {
            // All categories are read once and each requested name is matched exactly against
            // them; names with no match are dropped without an error.
            final List<Category> existingCategories = request.getCategoryService().search();
            final List<Category> categories = new ArrayList();
            
            ((List<String>)bodyContent.get("categories")).stream().forEach((categoryName) -> {
                Category category = existingCategories.stream().filter(cat -> cat.getName().equals(categoryName)).findFirst().orElse(null);
                if (category != null) categories.add(category);
            });

            tree.setCategories(categories);
        }
        
        // Saved as a new record; the response then serializes the tree as created.
        treeService.create(tree);

        LOGGER.info("{API v2} Created the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

        response.put("tree", serializationService.toJsonObject(
            tree, request.getEngine(), new String[] { request.getParameter("include") }));
        response.put("messageType", "success");
        response.put("message", "Created " + tree.getType() + " \"" + tree.getTitle() + "\".");
        request.renderJson(HttpServletResponse.SC_OK, response);
    }

    /**
     * Note that the <code>treeService.upload</code> method expects a form field
     * named <code>content</code>. The API documentation for this method should
     * always state that the parameter must be named <code>content</code>.
     */
    private void uploadFromFile(
        final TaskActionRequest request
    ) throws AdapterException, AuthenticatorException, BadRequestException, IOException {
        // The force parameter, "true" in any case, lets the upload overwrite a duplicate;
        // duplicates without it become a bad request tagged "uniqueness_violation" with a hint to
        // use force.
        Tree tree = null;
        try {
            tree = treeService.upload("content", "true".equalsIgnoreCase(request.getParameter("force")));

            LOGGER.info("{API v2} Uploaded the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

            response.put("tree", serializationService.toJsonObject(
                tree, request.getEngine(), new String[] { request.getParameter("include") }));
            response.put("messageType", "success");
            response.put("message", "Uploaded " + tree.getType() + " \"" + tree.getTitle() + "\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        } 
        catch (RecordValidationException e) {
            throw new BadRequestException("The content in tree file was invalid: " + e.getMessage(), e);
        } 
        catch (TreeService.DuplicateTreeException dte) {
            throw new BadRequestException(dte.getMessage() + " Use the 'force=true' parameter to update the tree.", dte, "uniqueness_violation");
        } catch (AdapterException | IOException e) {
            // Adapter and IO errors are rethrown unchanged so the catch-all below does not turn
            // them into bad requests; this clause must stay before catch (Exception).
            throw e;
        } catch (Exception e) {
            String message = "The \"content\" parameter must be used to identify the tree file.";
            // For any other failure the cause's message is preferred; only when there is no cause
            // does the caller get the hint about the "content" field.
            if (e.getCause() != null) {
                message = e.getCause().getMessage();
            }
            throw new BadRequestException(message, e);
        }
    }

    private void uploadFromUrl(
        final TaskActionRequest request,
        final Map<String, Object> bodyContent
    ) throws AdapterException, AuthenticatorException, BadRequestException, IOException {
        
        // createOrUpload only calls this when the key exists, so this catches a key whose value is
        // null.
        if (bodyContent.get("contentUrl") == null) {
            throw new BadRequestException("The \"contentUrl\" property must be used to identify the URL to the tree file.");
        }
        String url = (String) bodyContent.get("contentUrl");
        
        try {
            URL validUrl = new URL(url);
            // Only protocols starting with "http" pass, so http and https are accepted while
            // schemes such as ftp or file are handled as malformed and refused.
            if (!validUrl.getProtocol().startsWith("http")) {
                throw new MalformedURLException(url);
            }
            LOGGER.info("{API v2} Uploading tree/routine from URL: " + validUrl.toString());
        } catch (MalformedURLException error) {
            LOGGER.info("{API v2} Tried to upload a tree/routine from an invalid URL: " + url);
            throw new BadRequestException("Tried to upload a tree/routine from an invalid URL: " + url);
        }
        
        // On the error path the client is closed in the catch below; on success it is handed to
        // the try-with-resources at 859, which closes it.
        CloseableHttpClient proxyHttp = HttpClients.createDefault();
        HttpGet proxyRequest = new HttpGet(url);
        CloseableHttpResponse proxyResponse;
        HttpEntity treeEntity;
        
        try {
            proxyResponse = proxyHttp.execute(proxyRequest);
            treeEntity = proxyResponse.getEntity();
            // A status of 400 or more closes the response and throws an IOException whose message
            // is the status line, such as "HTTP/1.1 404 Not Found", which the catch below turns
            // into a bad request.
            if (proxyResponse.getStatusLine().getStatusCode() >= HttpServletResponse.SC_BAD_REQUEST) {
                proxyResponse.close();
                throw new IOException(proxyResponse.getStatusLine().toString());
            }
        } catch (IOException error) {
            proxyHttp.close();
            LOGGER.info("{API v2} Error uploading tree/routine from URL: " + error.getMessage());
            throw new BadRequestException("Error uploading tree/routine from URL: " + error.getMessage());
        }
        
        // A name of the server's own, ending with the file name of the URL's path (and so its extension)
        String fileName = UUID.randomUUID() + "-" + FilenameUtils.getName(new URL(url).getPath());
        // The download is written under the configured data directory, in its "work" subdirectory.
        String workPath = request.getConfiguration().getDataDirectory() + File.separator + "work";
        File treeFile = new File(workPath + File.separator + fileName);

        boolean forceOverwrite = "true".equalsIgnoreCase(request.getParameter("force"));
        
        // The existing client and response are listed as resources and closed in reverse order
        // after the file stream, whether or not the upload succeeds.
        try (proxyHttp; proxyResponse; FileOutputStream os = new FileOutputStream(treeFile)) {
            // The whole entity is written to the file before upload reads it back from disk.
            treeEntity.writeTo(os);
            Tree tree = treeService.upload(treeFile, forceOverwrite);

            LOGGER.info("{API v2} Uploaded the \"" + tree.getTitle() + "\" " + tree.getType() + getOriginatorInfo(request));

            response.put("tree", serializationService.toJsonObject(
                tree, request.getEngine(), new String[] { request.getParameter("include") }));
            response.put("messageType", "success");
            response.put("message", "Uploaded " + tree.getType() + " \"" + tree.getTitle() + "\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        } 
        catch (RecordValidationException e) {
            throw new BadRequestException("The content in tree file was invalid: " + e.getMessage(), e);
        } 
        catch (TreeService.DuplicateTreeException dte) {
            throw new BadRequestException(dte.getMessage() + " Use the 'force=true' parameter to update the tree.", dte, "uniqueness_violation");
        }
        
    }

    /**
     * Reads the TITLE route value and looks the tree up by that full title.
     */
    private Tree retrieve(final TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        String title = request.getRouteParameter("TITLE");
        return retrieve(title);
    }

    /**
     * Never returns null: a missing tree is reported as not found with the title in the message.
     */
    private Tree retrieve(final String title) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        Tree tree = treeService.retrieve(title);

        if (tree == null) {
            throw new ResourceNotFoundException("Unable to retrieve the \"" + title + "\" tree");
        }
        return tree;
    }

    /**
     * Compares the client's versionId with the tree's commit index and refuses the update when
     * they differ, naming how long ago and by whom the tree was last updated.
     */
    private void validateCommitIndex(final TaskAdapter adapter, final Tree tree, final String versionIdString) throws BadRequestException, StaleRecordException {
        // The versionId parameter is optional
        if (versionIdString == null) return;
        
        Long versionId;
        try {
            // A value that is not a whole number, such as "v3", is a bad request, unlike a missing
            // value, which skips the check.
            versionId = Long.valueOf(versionIdString);
        } catch(NumberFormatException nfe) {
            throw new BadRequestException("The versionId provided was not in the expected format.", nfe);
        }
        
        // Equal versions return quietly; any difference, higher or lower, counts as stale.
        if (!tree.getCommitIndex().equals(versionId)) {
            Long elapsedTime = new Date().getTime() - tree.getUpdatedAt().getTime();
            
            String duration;
            // Under one second the time is shown in milliseconds, so 250 becomes "250
            // milliseconds"; longer times use words with leading and trailing zero units dropped,
            // so 90000 becomes "1 minute 30 seconds".
            if (elapsedTime < 1000) {
                duration = DurationFormatUtils.formatDuration(elapsedTime, "S' milliseconds'");
            } else {
                duration = DurationFormatUtils.formatDurationWords(elapsedTime, true, true);
            }
            
            String message = "The " + tree.getTitle() + " " + tree.getType().toLowerCase(Locale.ENGLISH) + " was updated " + duration + " ago by " + tree.getUpdatedBy() + ".";
            // The log line also records the caller's identity id, which the client message leaves
            // out.
            LOGGER.info("Tree version mismatch. {} failed to update the {} {} because it was updated {} ago by {}.",
                adapter.getIdentityId(), tree.getTitle(), tree.getType().toLowerCase(Locale.ENGLISH), duration, tree.getUpdatedBy());
            throw new StaleRecordException(message);
        }
    }
}
