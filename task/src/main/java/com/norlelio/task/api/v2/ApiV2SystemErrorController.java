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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles the v2 system error routes: counting, listing and showing errors, plus dispatching
 * delete and resolve.
 */
public class ApiV2SystemErrorController extends ApiV2ErrorController {
    // Initialize the logger
    public static final Logger LOGGER = LogManager.getLogger(ApiV2SystemErrorController.class);
    public static final String RESOURCE_ROUTE = "/systemErrors";

    private ApiV2SerializationService serializationService;

    public ApiV2SystemErrorController() {}

    /**
     * Handles a task request.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Both services are reassigned from each request before any handler runs, because count,
        // list and show read them from fields instead of parameters.
        taskExceptionService = request.getTaskExceptionService();
        serializationService = request.getApiV2SerializationService();
        // Any denial reason from the ERRORS console check blocks every route below it, and all the
        // reasons are returned together as one newline-separated message.
        List<String> reasonsForDenial = this.evaluateKsl(Consoles.ERRORS, request);
        if(reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial,"\n"));
        } else if(request.routeMatches("GET /systemErrors")) {
            // Any value except the exact lowercase "false" selects counting, so "count=true",
            // "count=" and "count=False" all return a count rather than a list.
            if(request.getParameters().containsKey("count") &&
               !"false".equals(request.getParameter("count")))
            {
                this.count(request);
            } else {
                this.list(request);
            }
        } else if(request.routeMatches("GET /systemErrors/{ID}")) {
            this.show(request);
        } else if(request.routeMatches("DELETE /systemErrors/{ID}")) {
            this.delete(request);
        } else if(request.routeMatches("POST /systemErrors/resolve")) {
            this.resolve(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /************************************************************************************
     * PRIVATE METHODS
     ***********************************************************************************/

    /**
     * Counts the task system errors resulting from a KQL query performed against
     * the task system error's data.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws AuthenticatorException
     */
    private void count(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException{
        List<Clause> kqlClauses = searchClauses(request);
        // Counting uses the same filters as listing but never gets limit or offset clauses, so it
        // reflects every matching record.
        Integer count = taskExceptionService.count(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        // Write log statement.
        LOGGER.info("{API v2} Counting task system errors" + this.getOriginatorInfo(request));
        // Render the response.
        response.put("count", count);
        request.renderJson(200, response);
    }

    /**
     * Lists the task system errors resulting from a KQL query performed against
     * the task system error's data.
     * @param request
     * @throws AdapterException
     * @throws BadRequestException
     * @throws AuthenticatorException
     */
    private void list(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
        List<Clause> kqlClauses = searchClauses(request);
        // Limit and offset are endpoint parameters that allow task to be used
        // in a paginated search. Take the input of those parameters
        // and set them as the limit and offset in the Clause search. They're stored
        // here to set in the rendered response.
        Integer limit = 100;
        // These defaults are only echoed back in the response; a limit or offset clause is added
        // to the search only when that parameter is present.
        Integer offset = 0;
        if (request.getParameter("limit") != null) {
            try {
                // Decimals such as "12.5" and values beyond the int range such as "3000000000"
                // fail to parse and become a 400 response.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (java.lang.NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.limit(limit));
        }
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (java.lang.NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        // Perform the task system error query.
        RecordList<TaskException> taskExceptions = taskExceptionService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        // Write log statement.
        LOGGER.info("{API v2} Listing task system errors" + this.getOriginatorInfo(request));
        // Render the response.
        response.put("count",taskExceptions.count());
        response.put("limit",limit);
        response.put("offset",offset);
        response.put("errors", serializationService.toJsonObject(taskExceptions, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Render the JSON for a specific task system error record.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException {
        // Retrieve and validate the task system error's information.
        TaskException taskException = this.findTaskException(request);
        // Write log statement.
        LOGGER.info("{API v2} Retrieving task error id \"" + taskException.getId() + "\"" + this.getOriginatorInfo(request));

        /* There are a couple of task system error details that are critical in the
         * event processing flow. This method handles processing these errors
         * and calculating these extra details for the system console, including
         * any potential end-user action and the associated details.
         */

        // Ensure the engine identification and text are included in the response.
        final String includeParameter = request.getParameter("include");
        // Entries are trimmed so that "details, text" still matches "text"; a missing or empty
        // parameter starts from an empty list that the checks below can add to.
        final List<String> includeList = Strings.isNullOrEmpty(includeParameter) ? new ArrayList<>() : Splitter.on(",")
                .splitToList(includeParameter)
                .stream()
                .map(include -> include.trim())
                .collect(Collectors.toList());
        
        // The contains checks keep engineIdentification and text from appearing twice when the
        // caller already asked for them.
        if (!includeList.contains("engineIdentification")) {
            includeList.add("engineIdentification");
        }
        if (!includeList.contains("text")) {
            includeList.add("text");
        }

        final String includeString = Joiner.on(",").join(includeList);
        final Map<String, Object> jsonObject = serializationService.toJsonObject(taskException, includeString);

        /* If the task exception has a management trigger related with it the we
         * know the task engine originally received an event to manage this error
         * in the console. We need to retrieve key details from that event and
         * surface them in the task system console.
         */
        if ("KineticTask::Models::ManagementTrigger".equals(taskException.getRelatedItem1Type())) {
            Long managementTriggerId = null;

            // Check for management trigger id parsing problems.
            try {
                // A non-numeric related id is logged and the resolution fields are left out, so
                // the error is still shown instead of failing the request.
                managementTriggerId = Long.parseLong(taskException.getRelatedItem1Id());
            } catch (NumberFormatException e) {
                LOGGER.info("The management trigger id {} is invalid for task exception {}",
                        taskException.getRelatedItem1Id(),
                        taskException.getId());
            }

            if(managementTriggerId != null) {
                // Obtain the managementAction from the associated trigger.
                Trigger managementTrigger = request.getTriggerService().retrieve(managementTriggerId);
                // A missing trigger or a trigger with no management action also leaves out both
                // resolution fields.
                if(managementTrigger != null) {
                    String managementAction = managementTrigger.getManagementAction();
                    if(managementAction != null) {
                        String managementMessage = null;
                        // Obtain the managementMessage from the message history
                        final List<TaskExceptionMessage> messages = taskException.getMessages();
                        if(!messages.isEmpty()){
                            // The last message in the list is taken as the resolution message;
                            // with no messages, resolutionAction is still set and
                            // resolutionMessage is null.
                            TaskExceptionMessage lastMessage = messages.get(messages.size()-1);
                            managementMessage = lastMessage.getText();
                        }

                        // Add the management trigger details to the rendered json.
                        jsonObject.put("resolutionAction",managementAction);
                        jsonObject.put("resolutionMessage",managementMessage);
                    }
                }
            }
        }

        // The serialized error is merged into the response map, which may already hold other
        // entries.
        response.putAll(jsonObject);
        request.renderJson(200, response);
    }

    /**
     * Creates KQL clause collection to be able to search task system errors
     * for the specified parameters in the request.
     * @param request
     * @return KQL clauses for the search
     * @throws AdapterException
     * @throws BadRequestException
     * @throws AuthenticatorException
     */
    private List<Clause> searchClauses(TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException{
        List<Clause> kqlClauses = new ArrayList<>();
        List<Expression> searchExpressions = new ArrayList<>();

        // Exclude "continuing" errors that occur during a flow.
        searchExpressions.add(TaskException.TREE_ID.equalTo(null));

        // If a task error id input has been provided do a direct query for
        // that record. At the same time do not add any other another clause.
        if(request.getParameter("id") != null){
            try {
                // With an id, ordering and all other filters are skipped, so at most the one
                // matching record is found; a non-numeric id gives a 400.
                Long id = Long.valueOf(request.getParameter("id"));
                searchExpressions.add(TaskException.ID.equalTo(id));

                searchExpressions.add(TaskException.TREE_ID.equalTo(null));
            } catch (java.lang.NumberFormatException e){
                throw new BadRequestException("The Error ID parameter must be a positive whole number");
            }
        }
        else{
            // Add all the query clauses into a singled KQL query.
            String timeline = "createdAt";
            List<String> timelines = new ArrayList<String>(Arrays.asList("createdAt","updatedAt"));
            String direction = "DESC";
            List<String> directions = new ArrayList<String>(Arrays.asList("ASC","DESC"));

            // Use the timeline input if it is valid.
            // If invalid timeline input, createdAt is used as the base value.
            if (request.getParameter("timeline") != null && timelines.contains(request.getParameter("timeline")))
            {
                timeline = request.getParameter("timeline");
            }

            // Use the direction input if it is valid.
            // If invalid direction input, DESC is used as the base value.
            if (request.getParameter("direction") != null && directions.contains(request.getParameter("direction")))
            {
                direction = request.getParameter("direction");
            }

            if("updatedAt".equals(timeline)){
                if("DESC".equalsIgnoreCase(direction)){
                    kqlClauses.add(Clause.orderBy(TaskException.UPDATED_AT.descending));
                }
                else{
                    kqlClauses.add(Clause.orderBy(TaskException.UPDATED_AT.ascending));
                }
            }
            else{
                if("DESC".equalsIgnoreCase(direction)){
                    kqlClauses.add(Clause.orderBy(TaskException.CREATED_AT.descending));
                }
                else{
                    kqlClauses.add(Clause.orderBy(TaskException.CREATED_AT.ascending));
                }
            }

            // The start and end bounds use the same field chosen for ordering and form a half-open
            // range, with start included and end excluded. For example, start=2020-01-01T00:00:00Z
            // and end=2020-01-02T00:00:00Z cover exactly one day.
            if(request.getParameter("start") != null){
                Date startDate = Date.from(InstantUtils.parse(request.getParameter("start")));
                if("updatedAt".equals(timeline)){
                    searchExpressions.add(TaskException.UPDATED_AT.greaterThanOrEqualTo(startDate));
                }
                else{
                    searchExpressions.add(TaskException.CREATED_AT.greaterThanOrEqualTo(startDate));
                }
            }

            if(request.getParameter("end") != null){
                Date endDate = Date.from(InstantUtils.parse(request.getParameter("end")));
                if("updatedAt".equals(timeline)){
                    searchExpressions.add(TaskException.UPDATED_AT.lessThan(endDate));
                }
                else{
                    searchExpressions.add(TaskException.CREATED_AT.lessThan(endDate));
                }
            }

            // Status is matched exactly and is not checked against a list of known values.
            if(request.getParameter("status") != null){
                searchExpressions.add(TaskException.STATUS.equalTo(request.getParameter("status")));
            }

            // An unknown type is ignored rather than rejected, so the search runs with no type
            // filter.
            List<String> types = new ArrayList<String>(Arrays.asList("Missing Tree Error","Polling Error","Processing Error"));
            String type = request.getParameter("type");
            if(type != null && types.contains(type)){
                searchExpressions.add(TaskException.TYPE.equalTo(type));
            }

            // The related item filters are plain equality matches on the stored strings, and any
            // combination of them is joined with AND.
            if(request.getParameter("relatedItem1Id") != null){
                searchExpressions.add(TaskException.RELATED_ITEM1_ID.equalTo(request.getParameter("relatedItem1Id")));
            }

            if(request.getParameter("relatedItem1Type") != null){
                searchExpressions.add(TaskException.RELATED_ITEM1_TYPE.equalTo(request.getParameter("relatedItem1Type")));
            }

            if(request.getParameter("relatedItem2Id") != null){
                searchExpressions.add(TaskException.RELATED_ITEM2_ID.equalTo(request.getParameter("relatedItem2Id")));
            }

            if(request.getParameter("relatedItem2Type") != null){
                searchExpressions.add(TaskException.RELATED_ITEM2_TYPE.equalTo(request.getParameter("relatedItem2Type")));
            }
        }

        if(!searchExpressions.isEmpty()){
            // All filters are combined into one AND clause, so a record must match every given
            // parameter.
            kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
        }

        return kqlClauses;
    }
}
