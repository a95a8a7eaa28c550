/*
 * Serves the API v2 errors endpoints. After a security policy check, it sends GET /errors to a
 * count or a paged list and GET /errors/{ID} to a single record. DELETE /errors/{ID} and POST
 * /errors/resolve go to the delete and resolve handlers. Count and list both build their query
 * through searchClauses, which turns query parameters into one ordering clause and one AND-ed
 * where clause over task exception fields; list then appends limit and offset clauses. Each
 * handler fills the inherited response map and renders it as JSON with status 200. The services
 * the handlers use are copied from the request into fields at the start of process, so every
 * handler depends on process having run first.
 */
package com.norlelio.task.api.v2;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.norlelio.commons.util.InstantUtils;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskExceptionMessage;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The servlet creates a new instance for each request whose route starts with /errors, so the
 * per-request fields set in process are not shared between requests.
 */
public class ApiV2RunErrorController extends ApiV2ErrorController {
    public static final Logger LOGGER = LogManager.getLogger(ApiV2RunErrorController.class);
    
    /**
     * Route patterns below are built by prefixing this with the HTTP method, for example "GET
     * /errors/{ID}".
     */
    public static final String RESOURCE_ROUTE = "/errors";
    
    /**
     * Set from the request in process and read by list and show; it is null until process runs.
     */
    private ApiV2SerializationService serializationService;
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Both services must be assigned before any handler runs, because count, list and show
        // call them through these fields rather than through the request.
        taskExceptionService = request.getTaskExceptionService();
        serializationService = request.getApiV2SerializationService();
        
        /* Evaluate the security policy of the errors console */
        List<String> reasonsForDenial = evaluateKsl(Consoles.ERRORS, request);
        // Any reason returned by the errors console policy denies the whole call, whatever the
        // route. The reasons are joined one per line into the message, which the servlet renders
        // with status 403.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }
        
        /* ----------------------------------------------------------------------
         * GET /errors
         * ---------------------------------------------------------------------- */
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            /* Determine which action to perform */
            if (request.getParameters().containsKey("count") && !"false".equals(request.getParameter("count"))) {
                // Counting is chosen whenever a count parameter is present and its value is not
                // exactly the lowercase string "false". For example, ?count=true, ?count= and
                // ?count=FALSE all count, while ?count=false lists.
                count(request);
            } else {
                list(request);
            }
        }
        /* ----------------------------------------------------------------------
         * GET /errors/{ID}
         * ---------------------------------------------------------------------- */
        else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{ID}")) show(request);
        /* ----------------------------------------------------------------------
         * DELETE /errors/{ID}
         * ---------------------------------------------------------------------- */
        else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{ID}")) delete(request);
        /* ----------------------------------------------------------------------
         * POST /errors/resolve
         * ---------------------------------------------------------------------- */
        else if (request.routeMatches("POST " + RESOURCE_ROUTE + "/resolve")) resolve(request);
        /* Throw a NotFoundException because the requested action was not found */
        else throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
    }
    
    /**
     * Uses the same filters and ordering as list but adds no limit or offset, so the count covers
     * every matching error. The result goes into the response under "count".
     */
    private void count(
            TaskActionRequest request
    ) throws AdapterException, BadRequestException, AuthenticatorException {
        /* Generate the KQL search clauses */
        List<Clause> kqlClauses = searchClauses(request);
        /* Make a request to the task exception service to get the count */
        Integer count = taskExceptionService
                .count(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        /* Log the count API request */
        LOGGER.info("{API v2} Counting task errors" + getOriginatorInfo(request));
        /* Put the count into the response */
        response.put("count", count);
        // The response map is inherited, so anything already placed in it is rendered along with
        // the count.
        request.renderJson(200, response);
    }

    /**
     * Returns one page of errors plus paging data. The filter clauses come from searchClauses;
     * limit and offset clauses are appended after them, and the serialized records are placed
     * under "errors".
     */
    private void list(
            TaskActionRequest request
    ) throws AdapterException, BadRequestException, AuthenticatorException {
        /* Generate the KQL search clauses */
        List<Clause> kqlClauses = searchClauses(request);
        // These defaults are only echoed back in the response; a limit or offset clause is added
        // to the query only when the matching parameter is supplied.
        Integer limit = 100;
        Integer offset = 0;
        if (request.getParameter("limit") != null) {
            try {
                // Only the parse is checked here, so a value such as "-5" passes this step and
                // becomes the limit clause as given.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                // A value such as "ten" fails parseInt and is reported as a bad request, with the
                // parse error kept as the cause.
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
            /* Add the limit clause to the KQL parts */
            kqlClauses.add(Clause.limit(limit));
        }
        if (request.getParameter("offset") != null) {
            try {
                // Parsed the same way as limit; for example, offset=200 with limit=100 asks for
                // the third page of 100.
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            /* Add the offset clause to the KQL parts */
            kqlClauses.add(Clause.offset(offset));
        }
        /* Make a request to the task exception service to get the errors */
        RecordList<TaskException> taskExceptions = taskExceptionService
                .search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        /* Log the list API request */
        LOGGER.info("{API v2} Listing task errors" + getOriginatorInfo(request));
        /* Serialize the record list with the proper serialization service */
        List<Map<String,Object>> serializedErrors = 
                serializationService.toJsonObject(taskExceptions, request.getParameter("include"));
        // The include parameter is passed through unchanged, so the serializer decides which
        // optional parts of each record appear.
        LOGGER.info("{API v2} Serialized list of task errors" + getOriginatorInfo(request));
        
        /* Place the paging information into the response */
        response.put("count", taskExceptions.count());
        // The response reports the parsed limit and offset, or the defaults of 100 and 0 when the
        // parameters are absent.
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("errors", serializedErrors);
        
        request.renderJson(200, response);
    }

    /**
     * Loads one error through findTaskException, serializes it with two extra parts always
     * included, and adds resolution data when the error belongs to a management trigger that has a
     * management action.
     */
    private void show(
            TaskActionRequest request
    ) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException {
        TaskException taskException = findTaskException(request);
        
        // Reached only after findTaskException returns, so taskException is used here without a
        // null check.
        LOGGER.info("{API v2} Retrieving task error id \"" + taskException.getId() + "\"" + getOriginatorInfo(request));
        
        /*----------------------------------------------------------------------------------------------
         * Always add engineIdentification and text to the include list, on top of whatever the
         * user asked to include.
         *--------------------------------------------------------------------------------------------*/
        String includeParameter = request.getParameter("include");
        // The include parameter is split on commas and each piece is trimmed into a set. For
        // example, "details, messages" becomes {details, messages} and "text,text" becomes {text};
        // a null or empty parameter gives an empty set.
        Set<String> includeList = Strings.isNullOrEmpty(includeParameter) ? new HashSet<>() : 
                Splitter.on(",")
                    .splitToList(includeParameter)
                    .stream()
                    .map(include -> include.trim())
                    .collect(Collectors.toSet());
        LOGGER.info("IncludeList: " + includeList);
        // Adding to a set keeps each name once. For example, an include of "text" ends up as
        // {text, engineIdentification}.
        if(!includeList.contains("engineIdentification")) includeList.add("engineIdentification");
        if(!includeList.contains("text")) includeList.add("text");
        // The set is a HashSet, so the order of names in the joined string is not guaranteed; the
        // serializer receives them as a comma-separated list.
        String includeString = Joiner.on(",").join(includeList);
        
        /*------------------------------------------------------------------------------------------
         * Convert the Task exception to the output json based on the serialization service.
         *-----------------------------------------------------------------------------------------*/
        Map<String,Object> jsonObject = serializationService.toJsonObject(taskException, includeString);

        /*------------------------------------------------------------------------------------------
         * If this task exception was caused by a management trigger, then add the resolution action
         * and resolution message.
         *-----------------------------------------------------------------------------------------*/
        if ("KineticTask::Models::ManagementTrigger".equals(taskException.getRelatedItem1Type())) {
            /* Try to parse the trigger id */
            Long managementTriggerId = null;
            // The related item id is stored as a string, so it must parse as a long before the
            // trigger can be looked up.
            try {
                managementTriggerId = Long.parseLong(taskException.getRelatedItem1Id());
            } catch(NumberFormatException e) {
                // A non-numeric id is only logged; the error is still returned, just without
                // resolution fields.
                LOGGER.info("The management trigger id {} is invalid for task exception {}", taskException.getRelatedItem1Id(), taskException.getId());
            }
            /* If a management trigger id is available, then lookup the trigger */
            if (managementTriggerId != null) {
                // A missing trigger comes back as null and is checked below, so a deleted trigger
                // does not fail the request.
                Trigger managementTrigger = request.getTriggerService().retrieve(managementTriggerId);
                
                /* Ensure that the management trigger exists */
                if (managementTrigger != null) {
                    /* get the management action */
                    String managementAction = managementTrigger.getManagementAction();
                    /* If a management action is available, then populate the resolution 
                     * action and resolution message. */
                    if (managementAction != null) {
                        // Stays null when the error has no messages, so resolutionMessage can be
                        // written as null while resolutionAction is set.
                        String managementMessage = null;
                        List<TaskExceptionMessage> messages = taskException.getMessages();
                        if (!messages.isEmpty()) { 
                            // The newest message is taken to be the last one in the list, and its
                            // text becomes the resolution message.
                            TaskExceptionMessage lastMessage = messages.get(messages.size() - 1); 
                            managementMessage = lastMessage.getText();
                        }
                        // These keys are added to the serialized map after serialization, so they
                        // appear only when a management action exists.
                        jsonObject.put("resolutionAction", managementAction);
                        jsonObject.put("resolutionMessage", managementMessage);
                    }
                }
            }
        }

        /*------------------------------------------------------------------------------------------
         * Build the response.
         *-----------------------------------------------------------------------------------------*/
        response.putAll(jsonObject);
        /* Render the response */
        request.renderJson(200, response);
    }

    /**
     * Builds the query for count and list. An id parameter selects one error and ignores every
     * other filter, including sorting. Otherwise the parameters are validated, one orderBy clause
     * is added, and each filter becomes an expression that is AND-ed with the others.
     */
    private List<Clause> searchClauses(
            TaskActionRequest request
    ) throws AdapterException, BadRequestException, AuthenticatorException {
        /* Build a list where the KQL paramaters will be added */
        List<Clause> kqlClauses = new ArrayList<Clause>();
        // Filter expressions are collected here and combined into a single AND clause at the end,
        // so every supplied filter must match.
        List<Expression> searchExpressions = new ArrayList<Expression>();
        
        // When id is present, the other parameters are not read at all, so a request with both id
        // and tree filters only by id.
        if (request.getParameter("id") != null) {
            try {
                Long id = Long.valueOf(request.getParameter("id"));
                searchExpressions.add(TaskException.ID.equalTo(id));
                // Even a lookup by id is limited to errors tied to a tree, matching the tree
                // restriction applied in the else branch.
                searchExpressions.add(TaskException.TREE_ID.notEqualTo(null));
            } catch (NumberFormatException e) {
                // For example, id=abc gives a 400 with this message.
                throw new BadRequestException("The Error ID parameter must be a positive whole number");
            }
        }
        /* Handle all other possible filter params. */
        else {
            // Validation problems are gathered first so one bad request can report all of them
            // together, joined by spaces.
            List<String> errorMessages = new ArrayList<>();
            /* -----------------------------------------------------------------
             * Validate the incoming parameters
             * ----------------------------------------------------------------- */
            if (request.getParameter("group") != null && request.getParameter("groupFragment") != null) {
                // The exact and fragment forms of the same field cannot be combined; supplying
                // both of either pair is rejected.
                errorMessages.add("Either the \"group\" parameter or the \"groupFragment\" parameter may be used, but not both.");
            }
            if (request.getParameter("tree") != null && request.getParameter("treeFragment") != null) {
                errorMessages.add("Either the \"tree\" parameter or the \"treeFragment\" parameter may be used, but not both.");
            }
            // runId is parsed here only to validate it, which is why the later parse of the same
            // value can assume it is numeric.
            if (request.getParameter("runId") != null) {
                try {
                    Long.parseLong(request.getParameter("runId"));
                } catch (NumberFormatException e) {
                    errorMessages.add("The run parameter must be a positive whole number.");
                }
            }
            // Thrown before any clause is built, so no partial query is returned for invalid
            // input.
            if (!errorMessages.isEmpty()) throw new BadRequestException(StringUtils.join(errorMessages," "));


            /* -----------------------------------------------------------------
             * Determine if the sorting is performed on the createdAt or
             * updatedAt attribute. Also, check if it should be ASC or DESC.
             * ----------------------------------------------------------------- */
            String timeline = "createdAt";
            // Unknown timeline or direction values are not rejected; they fall back to the
            // defaults of createdAt and DESC.
            List<String> timelines = new ArrayList<String>(Arrays.asList("createdAt","updatedAt"));
            String direction = "DESC";
            // The membership check is case-sensitive, so direction=asc is not accepted and the
            // sort stays DESC.
            List<String> directions = new ArrayList<String>(Arrays.asList("ASC","DESC"));
            /* Check for a specific sort-by attribute timestamp to sort off of */
            if ((request.getParameter("timeline") != null) && 
                    (timelines.contains(request.getParameter("timeline")))) {
                // The chosen timeline also decides which timestamp the start and end filters
                // compare against below.
                timeline = request.getParameter("timeline");
            }
            /* Check for the sort order for the datetime stamp */
            if ((request.getParameter("direction") != null) && 
                    (directions.contains(request.getParameter("direction")))) {
                // Only "ASC" or "DESC" can reach this point, so the equalsIgnoreCase checks below
                // see exactly one of them.
                direction = request.getParameter("direction");
            }
            /* Add the related orderBy clauses to the KQL parts */
            if ("updatedAt".equals(timeline)) {
                if ("DESC".equalsIgnoreCase(direction)) {
                    // Exactly one orderBy clause is added on this path, placed before the where
                    // clause in the returned list.
                    kqlClauses.add(Clause.orderBy(TaskException.UPDATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskException.UPDATED_AT.ascending));
                }
            } else {
                if ("DESC".equalsIgnoreCase(direction)) {
                    kqlClauses.add(Clause.orderBy(TaskException.CREATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(TaskException.CREATED_AT.ascending));
                }
            }
            
            /* -----------------------------------------------------------------
             * If a start or end date was specified we will use the sort-by
             * attribute timestamp to compare the start/end value against.
             * ----------------------------------------------------------------- */
            if (request.getParameter("start") != null) {
                // start is inclusive on the chosen timeline; for example, start with
                // timeline=updatedAt keeps errors updated at or after that instant.
                Date startDate = Date.from(InstantUtils.parse(request.getParameter("start")));
                if ("updatedAt".equals(timeline)) {
                    searchExpressions.add(TaskException.UPDATED_AT.greaterThanOrEqualTo(startDate));
                } else {
                    searchExpressions.add(TaskException.CREATED_AT.greaterThanOrEqualTo(startDate));
                }
            }
            if (request.getParameter("end") != null) {
                // end is exclusive, so consecutive ranges that share a boundary instant do not
                // return the same error twice.
                Date endDate = Date.from(InstantUtils.parse(request.getParameter("end")));
                if ("updatedAt".equals(timeline)) {
                    // Same column as the start filter, so start and end together define a
                    // half-open range on one timestamp.
                    searchExpressions.add(TaskException.UPDATED_AT.lessThan(endDate));
                } else {
                    searchExpressions.add(TaskException.CREATED_AT.lessThan(endDate));
                }
            }

            /* -----------------------------------------------------------------
             * Handle all other possible filter params.
             * ----------------------------------------------------------------- */
            if (request.getParameter("handlerId") != null) {
                // handlerId filters on the related item 2 id; nodeId uses the same column, so
                // giving both adds two equality checks that must both match.
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("handlerId")));
            }
            if (request.getParameter("runId") != null) {
                // Safe to parse here because the validation step above already rejected
                // non-numeric runId values.
                searchExpressions.add(TaskException.EXECUTION_ID.equalTo(Long.parseLong(request.getParameter("runId"))));
            }
            if (request.getParameter("source") != null) {
                // source is matched by equality on the source root name, sourceId on the execution
                // source id.
                searchExpressions.add(TaskException.SOURCE_ROOT_NAME.equalTo(request.getParameter("source")));
            }
            if (request.getParameter("sourceId") != null) {
                searchExpressions.add(TaskException.EXECUTION_SOURCE_ID.equalTo(request.getParameter("sourceId")));
            }
            if (request.getParameter("group") != null) {
                // Because both are allowed only one at a time, the group is matched either exactly
                // or with like, never both.
                searchExpressions.add(TaskException.TREE_SOURCE_GROUP.equalTo(request.getParameter("group")));
            }
            if (request.getParameter("groupFragment") != null) {
                // The fragment is passed to like as given; any wildcard handling is left to the
                // like expression.
                searchExpressions.add(TaskException.TREE_SOURCE_GROUP.like(request.getParameter("groupFragment")));
            }
            // Any tree filter replaces the tree id check added in the else branch, since a tree
            // name match already implies a tree.
            if (request.getParameter("tree") != null || request.getParameter("treeFragment") != null) {
                if (request.getParameter("tree") != null) {
                    searchExpressions.add(TaskException.TREE_NAME.equalTo(request.getParameter("tree")));
                }
                if (request.getParameter("treeFragment") != null) {
                    searchExpressions.add(TaskException.TREE_NAME.like(request.getParameter("treeFragment")));
                }
            } else {
                /* ----------------------------------------------------------------------------- 
                 * If there is no tree filter, then ensure that only tree related errors
                 * are returned.
                 * ----------------------------------------------------------------------------- */
                searchExpressions.add(TaskException.TREE_ID.notEqualTo(null));
            }
            if (request.getParameter("nodeId") != null) {
                // nodeId also requires the related item 2 type to be a tree node, so a handler
                // with the same id does not match.
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("nodeId")));
                // The type string must equal the stored related item type exactly for the node
                // filter to match.
                searchExpressions.add(TaskException.RELATED_ITEM2_TYPE.equalTo("KineticTask::Models::Tree::Node"));
            }
            if (request.getParameter("status") != null) {
                // status is compared by equality with no check against allowed values, unlike type
                // below.
                searchExpressions.add(TaskException.STATUS.equalTo(request.getParameter("status")));
            }
            String type = request.getParameter("type");
            // A type that is not one of the known exception types is dropped silently instead of
            // giving a 400.
            if (type != null && TaskException.Type.getValues().contains(type)) {
                searchExpressions.add(TaskException.TYPE.equalTo(type));
            }
            if (request.getParameter("relatedItem1Id") != null) {
                // The related item filters below compare the raw parameter strings with the stored
                // id and type columns.
                searchExpressions.add(TaskException.RELATED_ITEM1_ID.equalTo(request.getParameter("relatedItem1Id")));
            }
            if (request.getParameter("relatedItem1Type") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM1_TYPE.equalTo(request.getParameter("relatedItem1Type")));
            }
            if (request.getParameter("relatedItem2Id") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("relatedItem2Id")));
            }
            if (request.getParameter("relatedItem2Type") != null) {
                searchExpressions.add(TaskException.RELATED_ITEM2_TYPE.equalTo(request.getParameter("relatedItem2Type")));
            }
        }
        /* Add the related where clauses to the KQL parts */
        if (!searchExpressions.isEmpty()) {
            // Checked case by case, the list is never empty here, since both the id branch and the
            // tree handling always add at least one expression; the guard keeps an empty AND
            // clause from being built.
            kqlClauses.add(Clause.and(
                searchExpressions.toArray(new Expression[searchExpressions.size()])
            ));
        }
        
        // For non-id queries the list holds the orderBy clause followed by the where clause; list
        // may append limit and offset to this same list.
        return kqlClauses;
    }

}
