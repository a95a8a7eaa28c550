/*
 * Serves the triggers REST resource. process checks the caller against the runs console, then
 * dispatches on method and path to the list, backlog, paused, scheduled, show, update or delete
 * handler. The three special listings differ from the plain list only in the default parameters
 * they hand to buildSearchOptions, which lays request parameters over those defaults and turns
 * them into ordering, filter, limit and offset clauses for TriggerService.search. show, update and
 * delete all load their record through retrieveTrigger. Every handler writes into the shared
 * response field and renders it as JSON with status 200, and handlers rely on process having
 * already stored the services in fields.
 */
package com.norlelio.task.api.v2;

import com.norlelio.commons.util.InstantUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.services.TriggerService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * This controller handles the CRUD operations for the triggers API.
 * 
 * See the API specification for details about how to perform any of the
 * supported operations.
 */
public class ApiV2TriggerController extends TaskBaseServlet {
    // Public constants
    public static final Logger LOGGER = LogManager.getLogger(ApiV2TriggerController.class);
    /**
     * Base path for this resource; the route patterns in process spell it out literally rather
     * than building on this constant.
     */
    public static final String RESOURCE_ROUTE = "/triggers";
    
    // Instance variables
    private TriggerService triggerService;
    private ApiV2SerializationService serializationService;
    /**
     * A LinkedHashMap keeps keys in the order they are put, so a list response lays out count,
     * limit, offset, then triggers.
     */
    private final Map<String,Object> response = new LinkedHashMap<>();
    
    /**
     * The services are copied into fields before dispatch because every handler below reads those
     * fields, not the request.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Retrieve the services that are commonly used among requests
        triggerService = request.getTriggerService();
        serializationService = request.getApiV2SerializationService();
        
        // First confirm that the user has permission to view this console
        List<String> reasonsForDenial = evaluateKsl(Consoles.RUNS,request);
        
        // If we got back a list of reasons, then throw an exception
        if (reasonsForDenial.size() > 0) {
            // Any non-empty list of denial reasons stops the request here, before any route is
            // examined; the reasons are joined one per line into the error message.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial,"\n"));
        }
        
        // If we didn't deny the permission, then continue on processing the
        // resource request
        if (request.routeMatches("GET /triggers")) {
            list(request);
        } else if (request.routeMatches("GET /triggers/backlog")) {
            listBacklog(request);
        } else if (request.routeMatches("GET /triggers/paused")) {
            listPaused(request);
        } else if (request.routeMatches("GET /triggers/scheduled")) {
            listScheduled(request);
        } else if (request.routeMatches("GET /triggers/{ID}")) {
            // The placeholder route is tested only after the fixed sub-paths backlog, paused and
            // scheduled, so those paths reach their own handlers; putting this check first could
            // let {ID} claim them.
            show(request);
        } else if (request.routeMatches("PUT /triggers/{ID}")) {
            update(request);
        } else if (request.routeMatches("DELETE /triggers/{ID}")) {
            delete(request);
        } else {
            // Any method and path pair not matched above ends here, with the method and URI named
            // in the message.
            throw new NotFoundException(
                "Unknown API call: "+request.getMethod()+" "+request.getRequestUri()
            );
        }
    }
    
    /**
     * The trigger is loaded first, so a malformed or unknown ID fails with its own error before
     * anything is deleted.
     */
    private void delete(TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {
        Trigger trigger = retrieveTrigger(request);
        
        // Delete and render a response
        LOGGER.debug("Deleting trigger "+trigger.getId());
        triggerService.delete(trigger);
        response.put("messageType", "success");
        response.put("message", "Deleted trigger \""+trigger.getId()+"\".");
        request.renderJson(200, response);
    }
    
    private void list(TaskActionRequest request) throws AdapterException, BadRequestException {
        
        LOGGER.debug("Retrieving triggers");
        // An empty default map means only request parameters shape the search; with none at all it
        // orders by createdAt descending with limit 100 and offset 0.
        Map<String,Object> searchOptions = buildSearchOptions(request.getParameters(), 
                Collections.EMPTY_MAP);
        
        // The unchecked cast relies on buildSearchOptions always storing a List of Clause under
        // kqlClauses.
        List<Clause> kqlClauses = (List<Clause>)searchOptions.get("kqlClauses");
        
        // Retrieve based on search options
        RecordList<Trigger> triggers = triggerService.search(
                kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Set the values for the response
        response.put("count", triggers.count());
        // limit and offset echo the values actually applied, so defaults of 100 and 0 are reported
        // even when the caller sent neither.
        response.put("limit", (Integer)searchOptions.get("limit"));
        response.put("offset", (Integer)searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,request.getParameter("include")));
        
        // Ouput the results
        request.renderJson(200, response);
    }

    /**
     * With no request parameters the defaults select New or Unpaused triggers on active trees,
     * created before now and scheduled before now, newest first. Any default can be overridden by
     * a single-valued request parameter of the same name.
     */
    private void listBacklog(TaskActionRequest request) throws AdapterException, BadRequestException {
          
        LOGGER.debug("Retrieving backlogged triggers");
        
        // Define the default parameter values
        Map<String,String> defaults = new HashMap<String,String>() {{
            put("status", "New");
            put("orStatus", "Unpaused");
            put("treeIsActive", "true");
            // The cutoff is computed per request. Because end is always present here,
            // excludeFutureScheduled takes effect in the end branch of buildSearchOptions and adds
            // SCHEDULED_AT < end.
            put("end", InstantUtils.format(Instant.now()));
            put("excludeFutureScheduled", "true");
        }};
 
        Map<String,Object> searchOptions = buildSearchOptions(request.getParameters(), defaults);
        
        List<Clause> kqlClauses = (List<Clause>)searchOptions.get("kqlClauses");   
        
        // Retrieve based on search options
        RecordList<Trigger> triggers = triggerService.search(
                kqlClauses.toArray(new Clause[kqlClauses.size()]));        

        // Set the values for the response
        response.put("count", triggers.count());
        response.put("limit", (Integer)searchOptions.get("limit"));
        response.put("offset", (Integer)searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,request.getParameter("include")));

        // Ouput the results
        request.renderJson(200, response);
    }
    
    /**
     * The defaults carry no time bounds, so this returns paused triggers on active trees ordered
     * by createdAt, descending unless direction=ASC is sent.
     */
    private void listPaused(TaskActionRequest request) throws AdapterException, BadRequestException {
          
        LOGGER.debug("Retrieving paused triggers");
        
        // Define the default parameter values
        Map<String,String> defaults = new HashMap<String,String>() {{
            put("status", "Paused");
            put("treeIsActive", "true");
        }};
        
        Map<String,Object> searchOptions = buildSearchOptions(request.getParameters(), defaults);
        
        List<Clause> kqlClauses = (List<Clause>)searchOptions.get("kqlClauses");   
        
        // Retrieve based on search options
        RecordList<Trigger> triggers = triggerService.search(
                kqlClauses.toArray(new Clause[kqlClauses.size()]));        

        // Set the values for the response
        response.put("count", triggers.count());
        response.put("limit", (Integer)searchOptions.get("limit"));
        response.put("offset", (Integer)searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,request.getParameter("include")));

        // Ouput the results
        request.renderJson(200, response);
    }

    /**
     * The defaults select New triggers on active trees whose scheduledAt is at or after now,
     * ordered by scheduledAt, descending unless direction=ASC is sent.
     */
    private void listScheduled(TaskActionRequest request) throws AdapterException, BadRequestException {
          
        LOGGER.debug("Retrieving triggers scheduled after "+InstantUtils.format(Instant.now()));
        
        // Define the default parameter values
        Map<String,String> defaults = new HashMap<String,String>() {{
            put("status", "New");
            put("start", InstantUtils.format(Instant.now()));
            // Setting the timeline makes both the start bound and the ordering use SCHEDULED_AT
            // instead of CREATED_AT.
            put("timeline", "scheduledAt");
            put("treeIsActive", "true");
        }};
        
        Map<String,Object> searchOptions = buildSearchOptions(request.getParameters(), defaults);
        
        List<Clause> kqlClauses = (List<Clause>)searchOptions.get("kqlClauses");
        
        // Retrieve based on search options
        RecordList<Trigger> triggers = triggerService.search(
                kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Set the values for the response
        response.put("count", triggers.count());
        response.put("limit", (Integer)searchOptions.get("limit"));
        response.put("offset", (Integer)searchOptions.get("offset"));
        response.put("triggers", serializationService.toJsonObject(triggers,request.getParameter("include")));

        // Ouput the results
        request.renderJson(200, response);
    }
    
    /**
     * putAll places the serialized trigger's properties at the top level of the response rather
     * than under a wrapper key.
     */
    private void show(TaskActionRequest request) throws AdapterException, BadRequestException,
        ResourceNotFoundException 
    {     
        Trigger trigger = retrieveTrigger(request);
        
        LOGGER.debug("Retrieving trigger "+trigger.getId());
        response.putAll(serializationService.toJsonObject(trigger,request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void update(TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException
    {        
        // Loading happens before the body is read, so a bad ID is reported even when the body is
        // also invalid.
        Trigger trigger = retrieveTrigger(request);
        LOGGER.debug("Updating trigger "+trigger.getId());
        
        // We only support unpausing triggers
        Map<String,Object> bodyContent;
        try {
            bodyContent = request.getBodyJsonContent();
        } catch (ParseException e) {
            // An unparseable body becomes a bad request instead of letting ParseException escape
            // to the caller.
            throw new BadRequestException("The body content must be provided as JSON");
        }
        
        String updatedStatus = (String)bodyContent.get("status");
        // A body with no status key changes nothing and just returns the trigger as it stands.
        if (updatedStatus != null) {
            // The only accepted change is Paused to Unpaused. For example, status Unpaused on a
            // New trigger is rejected, and a value such as Paused is rejected before the trigger's
            // own status is checked.
            if ("Unpaused".equals(updatedStatus)) {
                if (trigger.getStatus().equals("Paused")) {
                    trigger.setStatus("Unpaused");
                    triggerService.update(trigger);
                } else {
                    throw new BadRequestException("Attempted to unpause a trigger that was not in a paused status #"+trigger.getId());
                }
            } else {
                throw new BadRequestException("The \"status\" property may only be set to \"Unpaused\"");
            }
        }
            
        // Render a response
        response.putAll(serializationService.toJsonObject(trigger,request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    
    // Utility Methods
    
    private Trigger retrieveTrigger(TaskActionRequest request) 
            throws AdapterException, BadRequestException, ResourceNotFoundException {
        // Ensure that the supplied id is valid
        Long triggerId;
        try {
            // A missing or non-numeric ID, for example "abc", becomes a bad request. Text such as
            // "-5" parses and is passed on to retrieve.
            triggerId = Long.parseLong(request.getRouteParameter("ID"));
        } catch (NumberFormatException exception) {
            throw new BadRequestException("The id parameter must be a positive whole number",exception);
        }
        
        // Try to retrieve the desired Trigger
        Trigger trigger = triggerService.retrieve(triggerId);
        // Turning null into ResourceNotFoundException means callers of this method never have to
        // handle a null trigger.
        if (trigger == null) {
            throw new ResourceNotFoundException("Unable to retrieve the trigger with id \""+triggerId+"\"");
        }
        
        return trigger;
    }

    
    /**
     * This method builds the search options using the supplied parameters and
     * default values.  If a request parameter is not supplied, and a default
     * value is provided, then that default value will be used.
     * 
     * @param requestParameters The parameter Map provided in the request
     * @param defaults A Map of default values
     * @return A Map of options, suitable for use in the call to search
     * @throws BadRequestException
     */
    private Map<String, Object> buildSearchOptions(
        Map<String,String[]> requestParameters, 
        Map<String,String> defaults
    ) throws BadRequestException {
        // The result map holds kqlClauses, a List of Clause, plus the Integer limit and offset
        // that the callers cast back out.
        Map<String, Object> results = new HashMap<>();
        Integer limit, offset;       
        
        // Build up our array of Clause objects
        List<Clause> kqlClauses = new ArrayList<>();
        // These defaults apply whenever the merged parameters carry no limit or offset.
        limit = 100;
        offset = 0;

        // Build up array of searchExpressions based on any search terms
        List<Expression> searchExpressions = new ArrayList<>();
        
        // We will fold supplied parameters on top of the defined defaults
        Map<String,String[]> multiValueParameters = new HashMap<>();
        Map<String,String> parameters = new HashMap<>();
        
        // Defaults are copied in first so that request values written afterwards replace them;
        // defaults with null values are skipped.
        if (defaults != null) {
            defaults.entrySet().forEach(defaultEntry -> {
                if (defaultEntry.getValue() != null) {
                    // The defaults are single value
                    parameters.put(defaultEntry.getKey(), defaultEntry.getValue());
                }
            });
        }
        
        if (requestParameters != null) {
            requestParameters.entrySet().forEach(parameter -> {
                String[] value = parameter.getValue();
                // Only parameters with exactly one value enter the map that drives the search. So
                // status=New&status=Paused on the backlog route leaves status at its default of
                // New.
                if (value != null && value.length == 1) {
                    parameters.put(parameter.getKey(), value[0]);
                } else if (value != null) {
                    multiValueParameters.put(parameter.getKey(), value);
                }
            });
        }
        
        // Verify that we have a known timeline
        String timeline = "createdAt";
        // A timeline outside this list is ignored and createdAt is used. direction must be exactly
        // "ASC" or "DESC", case included, or it stays DESC.
        List<String>timelines = new ArrayList<>(Arrays.asList("createdAt","updatedAt","scheduledAt"));
        
        // Default to descending
        String direction = "DESC";
        List<String>directions = new ArrayList<>(Arrays.asList("ASC","DESC"));
        
        if ((parameters.get("timeline") != null) && (timelines.contains(parameters.get("timeline")))) {
          timeline = parameters.get("timeline");
        }
        
        if ((parameters.get("direction") != null) && (directions.contains(parameters.get("direction")))) {
          direction = parameters.get("direction");
        }
        
        //Add the request ordering clause
        //The ordering clause needs to match the timeline used with start/end requests
        switch(timeline) {
            // For example, timeline=scheduledAt&direction=ASC adds orderBy SCHEDULED_AT ascending,
            // matching the column the start and end bounds filter on.
            case "scheduledAt": {
                if ("DESC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(Trigger.SCHEDULED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(Trigger.SCHEDULED_AT.ascending));
                }
                break;
            }
            case "updatedAt": {
                if ("DESC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(Trigger.UPDATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(Trigger.UPDATED_AT.ascending));
                }
                break;
            }
            // Covers createdAt, which is also what any unrecognised timeline has already been
            // reduced to.
            default: {
                if ("DESC".equals(direction)) {
                    kqlClauses.add(Clause.orderBy(Trigger.CREATED_AT.descending));
                } else {
                    kqlClauses.add(Clause.orderBy(Trigger.CREATED_AT.ascending));
                }
                break;
            }
        }
        
        // We need to identify the start/end DateTime and then apply whichever timeline setting
        // wants use (updatedAt/createdAt/scheduledAt)
        
        if (parameters.get("start") != null) {
            
            // Build up the start parameters
            Date startDate = Date.from(
                InstantUtils.parse(parameters.get("start")));
            
            // The start bound is inclusive (>=) and the end bound below is exclusive (<). So
            // start=T1 with end=T2 selects records in the range [T1, T2) on the chosen timeline.
            switch(timeline) {
                case "scheduledAt": {
                    searchExpressions.add(
                        Trigger.SCHEDULED_AT.greaterThanOrEqualTo(startDate));
                    break;
                }
                case "updatedAt": {
                    searchExpressions.add(
                        Trigger.UPDATED_AT.greaterThanOrEqualTo(startDate));
                    
                    // Without an end, excludeFutureScheduled adds scheduledAt before now. With an
                    // end, the end branch adds scheduledAt before end instead. The scheduledAt
                    // timeline never consults this flag.
                    if (("true".equals(parameters.get("excludeFutureScheduled"))) && (parameters.get("end") == null)) {
                      searchExpressions.add(
                        Trigger.SCHEDULED_AT.lessThan(InstantUtils.format(Instant.now())));
                    }      
                    break;
                }
                // Handles createdAt, the fallback timeline, in the same way as the updatedAt case.
                default: {
                    searchExpressions.add(
                        Trigger.CREATED_AT.greaterThanOrEqualTo(startDate));
                    
                    if (("true".equals(parameters.get("excludeFutureScheduled"))) && (parameters.get("end") == null)) {
                      searchExpressions.add(
                        Trigger.SCHEDULED_AT.lessThan(InstantUtils.format(Instant.now())));
                    }       
                    break;
                }
            }
        }

        if (parameters.get("end") != null) {
            
            // Build up the end parameters
            Date endDate = Date.from(
                InstantUtils.parse(parameters.get("end")));
            
            switch(timeline) {
                case "scheduledAt": {
                    searchExpressions.add(
                            Trigger.SCHEDULED_AT.lessThan(endDate));
                    break;
                }
                case "updatedAt": {
                  searchExpressions.add(
                      Trigger.UPDATED_AT.lessThan(endDate));
                  // With the flag set, scheduledAt must also fall before the end. The backlog
                  // defaults therefore yield CREATED_AT < now and SCHEDULED_AT < now.
                  if (("true".equals(parameters.get("excludeFutureScheduled")))) {
                    searchExpressions.add(
                        Trigger.SCHEDULED_AT.lessThan(endDate));
                  }       
                  break;
                }
                default: {
                    searchExpressions.add(
                            Trigger.CREATED_AT.lessThan(endDate));
                    if (("true".equals(parameters.get("excludeFutureScheduled")))) {
                      searchExpressions.add(
                          Trigger.SCHEDULED_AT.lessThan(endDate));
                    }       
                    break;
                }
            }
        }
        
        // Handle source/sourceId/group/tree
        if (parameters.get("source") != null) {
            // sourceId, group and tree are applied only inside this block, so they filter nothing
            // unless source is also given; tree=X alone has no effect.
            searchExpressions.add(Trigger.SOURCE_ROOT_NAME.equalTo(parameters.get("source")));
            if (parameters.get("sourceId") != null) {
                searchExpressions.add(Trigger.EXECUTION_SOURCE_ID.equalTo(parameters.get("sourceId")));
            }
            if (parameters.get("group") != null) {
                searchExpressions.add(Trigger.TREE_SOURCE_GROUP.equalTo(parameters.get("group")));
            }
            if (parameters.get("tree") != null) {
                searchExpressions.add(Trigger.TREE_NAME.equalTo(parameters.get("tree")));
            }
        }
        
        if (parameters.get("action") != null) {
            searchExpressions.add(Trigger.ACTION.equalTo(parameters.get("action")));
        }
        
        if (parameters.get("branchId") != null) {
            Long branchId = Long.valueOf(parameters.get("branchId"));
            searchExpressions.add(Trigger.BRANCH_ID.equalTo(branchId));
        }
        
        if (parameters.get("managementAction") != null) {
            searchExpressions.add(Trigger.MANAGEMENT_ACTION.equalTo(parameters.get("managementAction")));
        }
        
        if (parameters.get("runId") != null) {
            Long runId = Long.valueOf(parameters.get("runId"));
            searchExpressions.add(Trigger.EXECUTION_ID.equalTo(runId));
        }
        
        if (parameters.get("selectionCriterion") != null) {
            searchExpressions.add(Trigger.SELECTION_CRITERION.equalTo(parameters.get("selectionCriterion")));
        }
        
        if (parameters.get("status") != null) {
            // orStatus only matters alongside status, and the two are ORed inside the overall AND.
            // Because backlog's orStatus default survives a caller's status, status=Paused on that
            // route matches Paused or Unpaused.
            if (parameters.get("orStatus") != null) {
                searchExpressions.add(Clause.or(
                    Trigger.STATUS.equalTo(parameters.get("status")),
                    Trigger.STATUS.equalTo(parameters.get("orStatus"))
                ));
            } else {
                searchExpressions.add(Trigger.STATUS.equalTo(parameters.get("status")));
            }
        }
          
        if (parameters.get("token") != null) {
            searchExpressions.add(Trigger.TOKEN.equalTo(parameters.get("token")));
        }
    
        if (parameters.get("treeId") != null) {
            Long treeId = Long.valueOf(parameters.get("treeId"));
            searchExpressions.add(Trigger.TREE_ID.equalTo(treeId));
        }
        
        // Handle treeIsActive
        if (parameters.get("treeIsActive") != null) {
            // Boolean.valueOf yields true only for "true", ignoring case. Any other text, such as
            // "yes", filters for inactive trees.
            searchExpressions.add(Trigger.TREE_IS_ACTIVE.equalTo(Boolean.valueOf(parameters.get("treeIsActive"))));
        }
        
        if (parameters.get("treeType") != null) {
            searchExpressions.add(Trigger.TREE_TYPE.equalTo(parameters.get("treeType")));
        }
        
        // Add the expression that was built up above
        if (!(searchExpressions.isEmpty())) {
          // Every filter is ANDed into a single clause, and it is added only when at least one
          // filter exists. Otherwise the search carries just ordering, limit and offset.
          kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }
        
        // Handle limiting the result count
        if (parameters.get("limit") != null) {
            try {
                // A non-numeric value such as "ten" becomes a bad request; any integer that parses
                // is used as given.
                limit = Integer.parseInt(parameters.get("limit"));
            } catch (NumberFormatException exception) {
                throw new BadRequestException("The limit parameter must be a whole number",exception);
            }
        }
        // The clauses always run in this order: ordering, then the optional AND filter, then
        // limit, then offset.
        kqlClauses.add(Clause.limit(limit));
        
        // Handle result set offset
        if (parameters.get("offset") != null) {
            try {
                offset = Integer.parseInt(parameters.get("offset"));
            } catch (NumberFormatException exception) {
                throw new BadRequestException("The offset parameter must be a whole number",exception);
            }
        }
        kqlClauses.add(Clause.offset(offset));
        
        // Callers read these keys back by name, so renaming any of them here means changing every
        // listing handler.
        results.put("kqlClauses", kqlClauses);
        results.put("limit", limit);
        results.put("offset", offset);
        
        return results;
    }
}
