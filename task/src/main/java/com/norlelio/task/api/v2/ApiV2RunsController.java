package com.norlelio.task.api.v2;

import com.google.common.base.Objects;
import com.norlelio.commons.util.InstantUtils;
import com.norlelio.core.v1.authentication.Authenticator;
import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Order;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.AwaitedRunCallback;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;
import com.norlelio.task.services.RunService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Dispatches the v2 "/runs" routes. Authorization is settled before any route is matched. Handlers
 * add fields to the shared response map and then render it.
 */
public class ApiV2RunsController extends TaskBaseServlet {

  public static final Logger LOGGER = LogManager.getLogger(ApiV2RunsController.class);

  public static final String RESOURCE_ROUTE = "/runs";
  public static final int DEFAULT_PAGE_LIMIT = 25;

  // Services taken from the current request
  private RunService runService;
  private ApiV2SerializationService serializationService;

  // Stores response data
  private final Map<String, Object> response = new LinkedHashMap<>();

  @Override
  public void process(TaskActionRequest request) throws Exception {
    // Cache the services from the request
    this.runService = request.getRunService();
    this.serializationService = request.getApiV2SerializationService();

    // By default anyone can use the callback route, regardless of Authentication Type
    final Authenticator authenticator = request.getConfiguration().getAuthenticator();
    List<String> reasonsForDenial;
    // The callback route skips the console check here because callback() does its own check: the
    // run's creator is allowed, and anyone else goes through the console rules.
    if (request.routeMatches("GET /runs/{ID}/callback")) {
      reasonsForDenial = Collections.EMPTY_LIST;
    }
    // All runs endpoints allow requests if the application Authenticator uses signature auth
    else if (Authenticator.Type.Signature.name().equals(authenticator.getType().name())) {
      reasonsForDenial = Collections.EMPTY_LIST;
    } else {
      reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
    }
    // Reject the request if it is forbidden
    if (reasonsForDenial.size() > 0) {
      throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
    }

    if (request.routeMatches("GET /runs")) {
      // Only the exact value "true" returns a bare count. Any other value, including "false",
      // lists runs; "false" also makes the listing report "more" instead of a total.
      if (request.getParameters().containsKey("count") && "true".equals(request.getParameter("count"))) {
        count(request);
      } else {
        list(request);
      }
    } else if (request.routeMatches("POST /runs")) {
      create(request);
    } else if (request.routeMatches("POST /runs/task/{TOKEN}")) {
      completeDeferredTask(request);
    } else if (request.routeMatches("PUT /runs/task/{TOKEN}")) {
      updateDeferredTask(request);
    } else if (request.routeMatches("GET /runs/{ID}")) {
      show(request);
    } else if (request.routeMatches("DELETE /runs/{ID}")) {
      delete(request);
    } else if (request.routeMatches("PUT /runs/{ID}")) {
      updateRun(request);
    } else if (request.routeMatches("GET /runs/{ID}/callback")) {
      callback(request);
    } else if (request.routeMatches("GET /runs/{ID}/tasks")) {
      listTasks(request);
    } else if (request.routeMatches("GET /runs/{ID}/tasks/{TASK_ID}")) {
      showTask(request);
    } else if (request.routeMatches("PUT /runs/{ID}/tasks/{TASK_ID}")) {
      updateTaskResults(request);
    } else if (request.routeMatches("POST /runs/{ID}/triggers")) {
      createRootNodeTrigger(request);
    } else {
      throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
    }
  }

  private void callback(TaskActionRequest request) throws AdapterException, BadRequestException,
      ResourceNotFoundException, ParseException, AuthenticatorException, ForbiddenException {
    // Validate required parameters exist
    String callbackId = request.getRouteParameter("ID");

    // Validate the specified run exists
    Long runId = Long.parseLong(callbackId);
    Execution execution = runService.retrieve(runId);
    if (execution == null) {
      throw new ResourceNotFoundException("Unable to retrieve the run with id \""+runId+"\"");
    }

    // Verify that the callback is authorized
    List<String> reasonsForDenial;
    // The creator of the run may fetch its stored response without passing the console rules.
    if (Objects.equal(request.getIdentity().getId(), execution.getCreatedBy())) {
      reasonsForDenial = Collections.EMPTY_LIST;
    } else {
      reasonsForDenial = evaluateKsl(Consoles.RUNS, request);
    }
    // Reject the request if it is forbidden
    if (reasonsForDenial.size() > 0) {
      throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
    }

    // The stored response is looked up without waiting. A null result gives a 500 with
    // "run_results_unavailable" rather than blocking.
    RestApiResponse result = runService.retrieveReturnResponse(execution.getId());
    if (result == null) {
      response.put("errorKey", "run_results_unavailable");
      response.put("messageType", "error");
      response.put("message", "The results for run #"+execution.getId()+" are unavailable.");
      response.put("runId", execution.getId().toString());
      request.renderJson(500, response);
    } else {
      // Set the appropriate http response code
      request.getServletResponse().setStatus(result.getResponseCode());

      // Set the appropriate response headers
      request.getServletResponse().setCharacterEncoding("UTF-8");
      if (result.getContentType() != null) {
        request.getServletResponse().setContentType(result.getContentType());
      }
      // Headers recorded with the run's response are copied onto this HTTP response, after the
      // status and content type.
      result.getHeaders().forEach((key, value) -> request.setHeader(key, value));

      // Renders the body as plain text
      try (
        PrintWriter out = request.getServletResponse().getWriter();
      ) {
        // println adds a line separator after the stored body.
        out.println(result.getBody());
      } catch (IOException e) {
        throw new RuntimeException("{API v2} Synchronous run #"+execution.getId()+" callback was unable to write body content.", e);
      }
    }
  }

  private void count (TaskActionRequest request) throws AdapterException, BadRequestException, AuthenticatorException {
    List<Clause> kqlClauses = searchClauses(request);
    Integer count = runService.count(kqlClauses.toArray(new Clause[kqlClauses.size()]));
    LOGGER.info("{API v2} Counting runs"+getOriginatorInfo(request));
    response.put("count", count);
    request.renderJson(200, response);
  }

  private void create(TaskActionRequest request) throws AdapterException, AuthenticatorException,
      BadRequestException, ParseException, ResourceNotFoundException {
    Long start = System.currentTimeMillis();
    String sourceName = request.getParameter("sourceName");
    String sourceGroup = request.getParameter("sourceGroup");
    String treeName = request.getParameter("name");
    if (StringUtils.isBlank(sourceName)) {
      throw new BadRequestException("The \"sourceName\" parameter cannot be null");
    }
    if (StringUtils.isBlank(sourceGroup)) {
      throw new BadRequestException("The \"sourceGroup\" parameter cannot be null");
    }
    if (StringUtils.isBlank(treeName)) {
      throw new BadRequestException("The \"name\" parameter cannot be null");
    }
    // A timeout must parse as a number, for example "30" or "1.5". Its mere presence switches the
    // request into synchronous mode further down.
    if (request.getParameter("timeout") != null && !NumberUtils.isParsable(request.getParameter("timeout"))) {
      throw new BadRequestException("The \"timeout\" parameter must be a number");
    }

    // Attempt to retrieve the specified tree
    TaskAdapter adapter = request.getTaskAdapter();
    Tree tree = adapter.retrieveTree(Clause.and(
      Tree.SOURCE_ROOT_NAME.equalTo(sourceName),
      Tree.SOURCE_GROUP.equalTo(sourceGroup),
      Tree.NAME.equalTo(treeName)));
    if (tree == null ) {
      throw new ResourceNotFoundException("The \""+sourceName+" :: "+sourceGroup+" :: "+treeName+"\" tree does not exist.");
    } else if (tree.getStatus().equals("Inactive")) {
      throw new BadRequestException("The tree \""+tree.getTitle()+"\" is inactive.");
    }

    Execution execution = new Execution();
    execution.setTree(tree);

    // Trees and local routines take their source data and source id from the source consumer,
    // which receives the raw request body.
    if (tree.isTree() || tree.isLocalRoutine()) {
      SourceConsumer consumer = request.getEngine().getSourceConsumer(tree.getSourceRoot());
      Map<String,String> consumerInfo = consumer.runTreeHandler(request.getBodyStringContent(), request.getServletRequest());
      execution.setSourceData(new SourceData(consumerInfo.get("source_data")));
      execution.setSourceId(consumerInfo.get("source_id"));
    }

    if (tree.isRoutine()) {
      Map<String, String> inputsMap = null;
      try {
        // The body's "inputs" object supplies routine inputs. A body that cannot be read is logged
        // and treated as no inputs, so any required parameter is then reported as missing rather
        // than failing with a parse error.
        inputsMap = (Map<String, String>)request.getBodyJsonContent().get("inputs");
      } catch(Exception e) {
        LOGGER.warn("Failed to parse the request body as JSON", e);
      }
      if (inputsMap == null) {
        inputsMap = Collections.EMPTY_MAP;
      }
      
      List<String> missingInputs = new ArrayList<>();
      for (Tree.SubtreeParameter parameter : tree.getSubtreeParameters()) {
          String name = parameter.getName();
          // A present but blank value counts as missing, the same as an absent key.
          if (parameter.isRequired() && StringUtils.isBlank(inputsMap.get(name))) {
              missingInputs.add(name);
          }
      }

      if (!missingInputs.isEmpty()) {
        throw new BadRequestException("The following inputs are required to run this routine: " + StringUtils.join(missingInputs, ", "));
      }

      Document document = XmlUtils.newDocument();
      Element inputsElement = document.createElement("inputs");
      // Every entry is written, including keys that are not declared subtree parameters. Each
      // becomes an input element with the key as its "name" attribute and the value as its text.
      for (Map.Entry<String,String> entry : inputsMap.entrySet()) {
          Element inputElement = document.createElement("input");
          inputElement.setAttribute("name", entry.getKey());
          inputElement.setTextContent(entry.getValue());
          inputsElement.appendChild(inputElement);
      }
      execution.setInputs(XmlUtils.toString(inputsElement));
    }

    // The run is persisted before the trigger is built so it has an id. The trigger, the response
    // and the awaited-run cache key all rely on that id.
    runService.create(execution);

    // Create a new 'Root' trigger for the start node
    Trigger trigger = new Trigger();
    trigger.setAction("Root");
    trigger.setExecution(execution);
    // A new run always begins with a Root trigger on the node with id "start".
    trigger.setNodeId("start");
    trigger.setNodeName("Start");
    trigger.setOriginator("API v2 Run Tree"+getOriginatorInfo(request));
    trigger.setStatus("New");

    // Without a timeout the request is asynchronous: the trigger is submitted and the run id is
    // returned with 200, without waiting for any result.
    if (request.getParameter("timeout") == null) {
      // Submit the trigger
      runService.createTrigger(trigger);

      LOGGER.debug("{API v2} Run #"+execution.getId()+" was created for \""+tree.getTitle()+"\""+getOriginatorInfo(request)+
        " ("+(System.currentTimeMillis()-start)+"ms).");

      response.put("messageType", "success");
      response.put("message", "Initiated run #"+trigger.getExecution().getId()+".");
      response.put("runId", execution.getId().toString());
      request.renderJson(200, response);
    }
    // a timeout parameter was provided so the run is synchronous
    else {
      // Used by the thread initiating the HTTP request, which will wait for the
      // message received from the thread performing the run on the awaited
      // execution id
      AwaitedRunCallback awaitedRunCallback =
          request.getEngine().getAwaitedRunCache().await(execution.getId());
      // The await entry is registered before the trigger is created, so the run thread already has
      // a waiter to signal even if it finishes at once. The finally block removes the entry on
      // every path: result, error, timeout or a failed write.
      try {
        // Submit the trigger
        runService.createTrigger(trigger);

        LOGGER.debug("{API v2} Run #"+execution.getId()+" was created for \""+tree.getTitle()+"\""+getOriginatorInfo(request)+
          " ("+(System.currentTimeMillis()-start)+"ms).");

        // Wait up to the maximum length of time (in seconds) defined by
        // the timeout parameter for run thread to indicate that the
        // results are available
        Double timeoutInMilliseconds = Double.parseDouble(request.getParameter("timeout")) * 1000;
        // The timeout is in seconds and may be fractional. "1.5" becomes 1500.0 ms, and the
        // deadline is now + 1500; longValue() truncates any fraction of a millisecond.
        Long timeoutTimestamp = System.currentTimeMillis() + timeoutInMilliseconds.longValue();
        RestApiResponse result = null;
        Exception resultException = null;
        try {
          // A failure while waiting is caught and reported as a 500 with "run_results_error"
          // instead of propagating. The trigger is already submitted, so the run itself is not
          // undone.
          result = runService.retrieveReturnResponse(trigger, timeoutTimestamp, awaitedRunCallback);
        } catch(Exception e) {
          resultException = e;
        }
        if(resultException != null){
          String message = "There was a problem executing run #"+trigger.getExecution().getId()+".";
          LOGGER.warn(message, resultException);
          response.put("errorKey", "run_results_error");
          response.put("messageType", "error");
          response.put("message", message);
          response.put("runId", execution.getId().toString());
          request.renderJson(500, response);
        } else if(result == null){
          response.put("errorKey", "run_results_timeout");
          response.put("messageType", "error");
          response.put("message", "Timeout waiting for run #"+trigger.getExecution().getId()+" results.");
          response.put("runId", execution.getId().toString());
          request.renderJson(500, response);
        } else {
          // Set the appropriate http response code
          request.getServletResponse().setStatus(result.getResponseCode());

          // Set the appropriate response headers
          request.getServletResponse().setCharacterEncoding("UTF-8");
          if (result.getContentType() != null) {
            request.getServletResponse().setContentType(result.getContentType());
          }
          result.getHeaders().forEach((key, value) -> request.setHeader(key, value));

          // Render the body as plain text
          try (
            PrintWriter out = request.getServletResponse().getWriter();
          ) {
            out.println(result.getBody());
          } catch (IOException e) {
            throw new RuntimeException("{API v2} Synchronous run #"+execution.getId()+" was unable to write body content.", e);
          }
        }
      } finally {
        // Clear the synchronous execution from the cache no matter what
        request.getEngine().getAwaitedRunCache().unawait(execution.getId());
      }
    }
  }

  private void delete(TaskActionRequest request)
    throws AdapterException, BadRequestException, ResourceNotFoundException {

    Execution run = retrieveRun(request);

    // Delete the run
    runService.delete(run);

    response.put("messageType", "success");
    response.put("message", "Deleted run \""+run.getId()+"\".");
    request.renderJson(200, response);
  }

  private void list(TaskActionRequest request)
      throws AdapterException, BadRequestException, AuthenticatorException {
    LOGGER.info("{API v2} Listing runs"+getOriginatorInfo(request));

    List<Clause> kqlClauses = searchClauses(request);

    // Initialize limit and offset values
    Integer limit = 100;
    // Offset is reported as 0 when no offset parameter is given, and no offset clause is added in
    // that case.
    Integer offset = 0;

    // Determine whether or not to fuzzy count
    boolean withFuzzyCount = request.getParameters().containsKey("count") && request.getParameter("count").equals("false");

    // If a limit parameter was provided parse and validate it
    if (request.getParameter("limit") != null) {
      try {
        limit = Integer.parseInt(request.getParameter("limit"));
      } catch (NumberFormatException e) {
        throw new BadRequestException("The limit parameter must be a positive whole number", e);
      }
    }

    // Set the limit
    kqlClauses.add(Clause.limit(limit));

    // If an offset parameter was provided parse and validate it
    if (request.getParameter("offset") != null) {
      try {
        offset = Integer.parseInt(request.getParameter("offset"));
      } catch (NumberFormatException e) {
        throw new BadRequestException("The offset parameter must be a positive whole number", e);
      }

      // Set the offset
      kqlClauses.add(Clause.offset(offset));
    }

    RecordList<Execution> runs =
        runService.search(withFuzzyCount, kqlClauses.toArray(new Clause[kqlClauses.size()]));

    // A fuzzy count reports only whether more records exist, which the search is asked for via
    // withFuzzyCount. Otherwise the total count is reported.
    if (withFuzzyCount) {
      response.put("more", runs.more());
    } else {
      response.put("count", runs.count());
    }
    response.put("limit", limit);
    response.put("offset", offset);
    response.put("runs", serializationService.toJsonObject(runs, request.getParameter("include")));

    request.renderJson(200, response);
  }

  private void show(TaskActionRequest request)
    throws AdapterException, BadRequestException, ResourceNotFoundException {

    Execution run = retrieveRun(request);

    // Render the run
    response.putAll(serializationService.toJsonObject(run,
      request.getParameter("include")));
    request.renderJson(200, response);
  }

  private void updateRun(TaskActionRequest request)
      throws AdapterException, BadRequestException, ParseException,
      ResourceNotFoundException {

    Execution run = retrieveRun(request);
    Map<String,Object> content = request.getBodyJsonContent();

    // Extract attributes so that they won't be set
    Map<String,String> inputs = (Map<String, String>) content.remove("inputs");
    String sourceDataContent = (String) content.remove("sourceData");
    String message = (String) content.remove("message");

    // Previous values are captured before any change so the audits below can detect a change and
    // record the old value.
    String previousInputs = run.getInputs();
    String previousSourceData = run.getSourceDataContent();
    Date previousUpdatedAt = run.getUpdatedAt();
    String previousUpdatedBy = run.getUpdatedBy();

    // A missing "sourceData" leaves the existing content untouched.
    if (sourceDataContent != null) {
      // Set the new source data content
      run.getSourceData().setContent(sourceDataContent);
    }
    // if this is a Tree, don't expect there to be inputs written on the run
    if (run.getTree().getType().equals("Tree")) {
      if (inputs != null) {
        throw new BadRequestException("Inputs cannot be set on a tree");
      }
    }
    // otherwise set the inputs content
    else {
      // Provided inputs replace the stored inputs entirely rather than merging. An empty object
      // stores an empty inputs element.
      if (inputs != null) {
        Document document = XmlUtils.newDocument();
        Element inputsElement = document.createElement("inputs");
        for (Map.Entry<String,String> input : inputs.entrySet()) {
          Element inputElement = document.createElement("input");
          inputElement.setAttribute("name", input.getKey());
          inputElement.setTextContent(input.getValue());
          inputsElement.appendChild(inputElement);
        }
        run.setInputs(XmlUtils.toString(inputsElement));
      }
    }

    // Update the run with the provided attributes
    runService.update(run);

    // Use the previous values to determine whether we need to audit the change
    // in run inputs

    if (!Objects.equal(previousInputs, run.getInputs())) {
      // An audit is written only when the stored inputs string actually changed, so resending
      // identical inputs leaves no audit. The body's "message" is recorded and may be null.
      ExecutionAudit audit = new ExecutionAudit(run);
      audit.setIdentifier(run.getId().toString());
      audit.setMessage(message);
      audit.setPreviousUpdatedAt(previousUpdatedAt);
      audit.setPreviousUpdatedBy(previousUpdatedBy);
      audit.setPreviousValue(previousInputs);
      audit.setType("Run Inputs");
      runService.createAudit(audit);
    }

    // Use the previous values to determine whether we need to audit the change
    // in source data
    if (!Objects.equal(previousSourceData, run.getSourceDataContent())) {
      ExecutionAudit audit = new ExecutionAudit(run);
      audit.setIdentifier(run.getId().toString());
      audit.setMessage(message);
      audit.setPreviousUpdatedAt(previousUpdatedAt);
      audit.setPreviousUpdatedBy(previousUpdatedBy);
      audit.setPreviousValue(previousSourceData);
      audit.setType("Run Source Data");
      runService.createAudit(audit);
    }

    response.put("messageType", "success");
    response.put("message", "Updated run \""+run.getId()+"\".");
    request.renderJson(200, response);
  }

  private void listTasks(TaskActionRequest request)
      throws AdapterException, ResourceNotFoundException, BadRequestException {
    Execution run = retrieveRun(request);
    response.put("tasks", serializationService.toJsonObject(run.getTasks(),
      request.getParameter("include")));
    request.renderJson(200, response);
  }

  private void showTask(TaskActionRequest request)
      throws AdapterException, BadRequestException, ResourceNotFoundException {

    Execution run = retrieveRun(request);
    Task task = retrieveTask(run, Long.valueOf(request.getRouteParameter("TASK_ID")));

    response.putAll(
        serializationService.toJsonObject(task, request.getParameter("include")));
    request.renderJson(200, response);
  }

  private void updateTaskResults(TaskActionRequest request) throws AdapterException, BadRequestException, ParseException, ResourceNotFoundException {
    Execution run = retrieveRun(request);
    Task task = retrieveTask(run, Long.valueOf(request.getRouteParameter("TASK_ID")));
    Map<String,Object> content = request.getBodyJsonContent();

    // Extract attributes so that they won't be set
    Map<String,String> taskResults = (LinkedHashMap<String, String>) content.remove("results");
    Map<String,String> taskDeferredResults = (LinkedHashMap<String, String>) content.remove("deferredResults");
    String message = (String) content.remove("message");

    String previousResults = task.getResults();
    String previousDeferredResults = task.getDeferredResults();
    Date previousUpdatedAt = task.getUpdatedAt();
    String previousUpdatedBy = task.getUpdatedBy();

    // Set the provided results
    if (taskResults != null) {
      // The copy preserves the body's key order in the stored results string.
      Map<String,String> resultsMap = new LinkedHashMap<>();
      for (Map.Entry<String,String> resultEntry : taskResults.entrySet()) {
        resultsMap.put(resultEntry.getKey(), resultEntry.getValue());
      }
      task.setResults(task.toResultsString(resultsMap));
    }

    // Set the provided deferred results
    if (taskDeferredResults != null) {
      Map<String,String> deferredResultsMap = new LinkedHashMap<>();
      for (Map.Entry<String,String> deferredResultEntry : taskDeferredResults.entrySet()) {
        deferredResultsMap.put(deferredResultEntry.getKey(), deferredResultEntry.getValue());
      }
      task.setDeferredResults(task.toResultsString(deferredResultsMap));
    }

    // Update the task with the provided attributes
    runService.updateTask(task);

    // Use the previous values to determine whether we need to audit the change
    // in the task results
    if (!Objects.equal(previousResults, task.getResults())) {
      ExecutionAudit audit = new ExecutionAudit(run);
      audit.setIdentifier(task.getId().toString());
      audit.setMessage(message);
      audit.setPreviousUpdatedAt(previousUpdatedAt);
      audit.setPreviousUpdatedBy(previousUpdatedBy);
      audit.setPreviousValue(previousResults);
      audit.setType("Task Results");
      runService.createAudit(audit);

      // If this is a return node of a subtree push the results up to the
      // caller of that subtree so that the caller has access to values that
      // were set on return nodes of the called subtree.
      if (task.getNodeId().startsWith("system_tree_return_")) {
        // Pull remote task from parent execution of this execution and update
        // the results so that callers of this subtree can see the return values
        String treeCallTaskToken = task.getExecution().getToken();
        // For a subtree run, the execution token identifies the "Call Tree" task in the calling
        // run. A run without a token has no caller to update.
        if(treeCallTaskToken != null){
          Task treeCallTask =
              runService.retrieveDeferredTask(treeCallTaskToken);
          if(treeCallTask != null){
            Date previousTreeCallTaskUpdatedAt = treeCallTask.getUpdatedAt();
            String previousTreeCallTaskUpdatedBy = treeCallTask.getUpdatedBy();
            String previousTreeCallTaskDeferredResults = treeCallTask.getDeferredResults();
            // The caller's deferred results are replaced wholesale with this return node's
            // results, not merged. This only happens when this task's results actually changed.
            treeCallTask.setDeferredResults(task.getResults());
            runService.updateTask(treeCallTask);

            // Audit the change in results for the "Call Tree" task of the
            // original run that created this execution
            if (!Objects.equal(previousTreeCallTaskDeferredResults, treeCallTask.getDeferredResults())) {
              ExecutionAudit treeCallTaskAudit = new ExecutionAudit(treeCallTask.getExecution());
              treeCallTaskAudit.setIdentifier(treeCallTask.getId().toString());
              treeCallTaskAudit.setMessage(message);
              treeCallTaskAudit.setPreviousUpdatedAt(previousTreeCallTaskUpdatedAt);
              treeCallTaskAudit.setPreviousUpdatedBy(previousTreeCallTaskUpdatedBy);
              treeCallTaskAudit.setPreviousValue(previousTreeCallTaskDeferredResults);
              treeCallTaskAudit.setType("Task Deferred Results");
              runService.createAudit(treeCallTaskAudit);
            }
          }
        }
      }
    }

    // Deferred results are audited independently of results, so one update can write two audits,
    // plus one for the caller's task.
    if (!Objects.equal(previousDeferredResults, task.getDeferredResults())) {
      ExecutionAudit audit = new ExecutionAudit(run);
      audit.setIdentifier(task.getId().toString());
      audit.setMessage(message);
      audit.setPreviousUpdatedAt(previousUpdatedAt);
      audit.setPreviousUpdatedBy(previousUpdatedBy);
      audit.setPreviousValue(previousDeferredResults);
      audit.setType("Task Deferred Results");
      runService.createAudit(audit);
    }

    response.put("messageType", "success");
    response.put("message", "Updated task \""+task.getId()+"\".");
    request.renderJson(200, response);
  }

  /**
   * Creates a new root node trigger for a specified task. More aptly, this
   * route allows for callers to execute a particular node, however, it requires
   * that the caller already has some knownledge of, or access to, the tree
   * definition during the construction of the request.
   */
  private void createRootNodeTrigger(TaskActionRequest request)
    throws AdapterException, AuthenticatorException, BadRequestException,
    ParseException, ResourceNotFoundException {

    Execution run = retrieveRun(request);
    Map<String,Object> content = request.getBodyJsonContent();

    // Validate the loop index
    String loopIndex;
    // A missing or blank loopIndex defaults to "/", the only index accepted for nodes outside a
    // loop.
    if (content.containsKey("loopIndex") && !StringUtils.isBlank((String)content.get("loopIndex"))) {
      loopIndex = (String)content.get("loopIndex");
    } else {
      loopIndex = "/";
    }

    // Validate the branch id
    Long branchId = (Long)content.get("branchId");

    // Validate the node id
    String nodeId = (String)content.get("nodeId");
    // branchId may be absent. It is only required to be non-null when the node is on an update
    // branch.
    if (nodeId == null) {
      throw new BadRequestException("A nodeId is required to create a root trigger.");
    }

    // Verify that the specified node is contained by the task's tree
    Tree.Node node = run.getTree().getNodeMap().get(nodeId);
    if (node == null) {
      throw new BadRequestException("The \""+nodeId+"\" node could not be found in the \""
        +run.getTree().getTitle()+"\" "+run.getTree().getType()+".");
    }

    // Verify that the specified loop index and branch id are valid and that the
    // specified node does not exist for the specified loop index and branch id
    wrapVerification(verifyLoopIndex(run, nodeId, loopIndex));
    // The loop index is verified first because the branch and existence checks both filter by it.
    wrapVerification(verifyBranchId(run, nodeId, loopIndex, branchId));
    wrapVerification(verifyNotExists(run, nodeId, loopIndex, branchId));

    // Verify that the specified node is ready to be triggered
    wrapVerification(verifyBarrierNodes(run, nodeId, loopIndex));

    // Create a new 'Root' trigger for the specified node
    Trigger trigger = new Trigger();
    trigger.setAction("Root");
    trigger.setExecution(run);
    trigger.setNodeId(node.getId());
    trigger.setNodeName(node.getName());
    trigger.setLoopIndex(loopIndex);
    trigger.setBranchId(branchId);
    trigger.setOriginator("API v2 Create Node Trigger"+getOriginatorInfo(request));
    trigger.setStatus("New");

    // Submit the trigger
    runService.createTrigger(trigger);

    response.put("messageType", "success");
    response.put("message", "Created manual trigger #"+trigger.getId()+".");

    request.renderJson(200, response);
  }

  private void completeDeferredTask(TaskActionRequest request)
    throws AdapterException, AuthenticatorException, BadRequestException,
    ParseException, ResourceNotFoundException {

    String token = request.getRouteParameter("TOKEN");
    Task task = runService.retrieveDeferredTask(token);

    if (task == null) {
      throw new ResourceNotFoundException("Unable to find a deferred task identified by token \""+token+"\".");
    }
    // A Closed deferred task cannot be completed again. The update route has no such status check.
    if ("Closed".equals(task.getStatus())) {
      throw new BadRequestException("The deferred task identified by token \""+token+"\" is already complete.");
    }

    SourceRoot source = task.getSourceRoot();
    if (source == null) {
      throw new ResourceNotFoundException("Unable to find the source for the deferred task identified by token \""+token+"\".");
    }

    // Place the token from the route in the request content under the field
    // "token", replacing any value given in the body
    Map<String,Object> bodyContent = request.getBodyJsonContent();
    // The route token overwrites any "token" field in the body, so the consumer always sees the
    // token that located the task.
    bodyContent.put("token", token);

    // Process the deferred task complete request
    SourceConsumer consumer = request.getEngine().getSourceConsumer(source);
    Map<String,String> consumerInfo = consumer.completeDeferredTaskHandler(
      JsonUtils.toJsonString(bodyContent), request.getServletRequest());

    // Create a new 'Complete' trigger for the deferred task
    Trigger trigger = new Trigger();
    trigger.setAction("Complete");
    trigger.setExecution(task.getExecution());
    trigger.setLoopIndex(task.getLoopIndex());
    trigger.setMessage(consumerInfo.get("message"));
    trigger.setNodeId(task.getNodeId());
    trigger.setNodeName(task.getNodeName());
    trigger.setOriginator("API v2 Complete Deferred Task"+getOriginatorInfo(request));
    trigger.setResults(consumerInfo.get("results"));
    trigger.setStatus("New");
    // The trigger token comes from the consumer's returned info, not directly from the route.
    trigger.setToken(consumerInfo.get("token"));

    // Submit the trigger
    runService.createTrigger(trigger);

    LOGGER.debug("{API v2} A Trigger to complete the \""+task.getNodeName()+"\" deferred task on run #"
      +task.getExecution().getId()+" of \""+task.getTree().getTitle()+"\" was created"+getOriginatorInfo(request));

    response.put("messageType", "success");
    response.put("message", "Completed deferred task for token \""+token+"\".");

    request.renderJson(200, response);
  }

  private void updateDeferredTask(TaskActionRequest request)
      throws AdapterException, AuthenticatorException, BadRequestException,
      ParseException, ResourceNotFoundException {

    String token = request.getRouteParameter("TOKEN");
    Task task = runService.retrieveDeferredTask(token);

    if (task == null) {
      throw new ResourceNotFoundException("Unable to find a deferred task identified by token \""+token+"\".");
    }

    SourceRoot source = task.getSourceRoot();
    if (source == null) {
      throw new ResourceNotFoundException("Unable to find the source for the deferred task identified by token \""+token+"\".");
    }

    // Place the token from the route in the request content under the field
    // "token", replacing any value given in the body
    Map<String,Object> bodyContent = request.getBodyJsonContent();
    // As with completion, the route token replaces any "token" given in the body before the
    // consumer sees it.
    bodyContent.put("token", token);

    // Process the deferred task update request
    SourceConsumer consumer = request.getEngine().getSourceConsumer(source);
    Map<String,String> consumerInfo = consumer.updateDeferredTaskHandler(
      JsonUtils.toJsonString(bodyContent), request.getServletRequest());

    // Create a new 'Update' trigger for the deferred task
    Trigger trigger = new Trigger();
    trigger.setAction("Update");
    trigger.setExecution(task.getExecution());
    trigger.setLoopIndex(task.getLoopIndex());
    trigger.setMessage(consumerInfo.get("message"));
    trigger.setNodeId(task.getNodeId());
    trigger.setNodeName(task.getNodeName());
    trigger.setOriginator("API v2 Update Deferred Task"+getOriginatorInfo(request));
    trigger.setStatus("New");
    trigger.setToken(consumerInfo.get("token"));

    // Submit the trigger
    runService.createTrigger(trigger);

    LOGGER.debug("{API v2} A Trigger to update the \""+task.getNodeName()+"\" deferred task on run #"
      +task.getExecution().getId()+" of \""+task.getTree().getTitle()+"\" was created"+getOriginatorInfo(request));

    response.put("messageType", "success");
    response.put("message", "Updated deferred task for token \""+token+"\".");

    request.renderJson(200, response);
  }

  private List<Clause> searchClauses(TaskActionRequest request) throws AdapterException, BadRequestException {
    List<Clause> kqlClauses = new ArrayList<>();
    List<Expression> searchExpressions = new ArrayList<>();

    // Always filter out runs associated with inactive task trees
    searchExpressions.add(Execution.TREE_IS_ACTIVE.equalTo(true));

    // An id lookup ignores every other filter parameter, including the group/tree exclusivity
    // checks. Only the active-tree filter and the ordering still apply.
    if (request.getParameter("id") != null) {
      try {
        Long id = Long.valueOf(request.getParameter("id"));
        searchExpressions.add(Execution.ID.equalTo(id));
      } catch (NumberFormatException e) {
        throw new BadRequestException("The Run ID parameter must be a positive whole number");
      }
    } else {
      // Ensure mutually exclusive parameters are not used together
      List<String> errorMessages = new ArrayList<>();
      // "group" with "groupFragment", or "tree" with "treeFragment", is rejected. All such
      // conflicts are reported in one message.
      if (request.getParameter("group") != null && request.getParameter("groupFragment") != null) {
        errorMessages.add("Either the \"group\" parameter or the \"groupFragment\" parameter "
            + "may be used, but not both.");
      }
      if (request.getParameter("tree") != null && request.getParameter("treeFragment") != null) {
        errorMessages.add("Either the \"tree\" parameter or the \"treeFragment\" parameter "
            + "may be used, but not both.");
      }
      if (!errorMessages.isEmpty()) {
        throw new BadRequestException(StringUtils.join(errorMessages, " "));
      }

      // If the source root was specified add the filter
      if (request.getParameter("source") != null) {
        searchExpressions.add(Execution.SOURCE_ROOT_NAME.equalTo(
          request.getParameter("source")));
      }
      // Otherwise hide runs of the "Kinetic Task" source unless system runs are requested
      else if (!request.getParameters().containsKey("includeSystemRuns")) {
        // Runs whose source root has this name are hidden unless a source is named explicitly or
        // "includeSystemRuns" is present with any value.
        searchExpressions.add(Execution.SOURCE_ROOT_NAME.notEqualTo("Kinetic Task"));
      }

      // If the source id was specified add the filter
      if (request.getParameter("sourceId") != null) {
        searchExpressions.add(Execution.SOURCE_ID.equalTo(request.getParameter("sourceId")));
      }

      // If the group was specified add the filter
      if (request.getParameter("group") != null) {
        searchExpressions.add(Execution.TREE_SOURCE_GROUP.equalTo(request.getParameter("group")));
      }
      // If the group fragment was specified add the filter
      if (request.getParameter("groupFragment") != null) {
        searchExpressions.add(Execution.TREE_SOURCE_GROUP.like(request.getParameter("groupFragment")));
      }

      // If the tree was specified add the filter
      if (request.getParameter("tree") != null) {
        searchExpressions.add(Execution.TREE_NAME.equalTo(request.getParameter("tree")));
      }
      // If the tree name fragment was specified add the filter
      if (request.getParameter("treeFragment") != null) {
        searchExpressions.add(Execution.TREE_NAME.like(request.getParameter("treeFragment")));
      }

      // If the originating execution was specified add the filter
      if (request.getParameter("originatingId") != null) {
        Long originatingId = Long.valueOf(request.getParameter("originatingId"));
        searchExpressions.add(Execution.ORIGINATING_EXECUTION_ID.equalTo(originatingId));
      }

      // If the parent execution was specified add the filter
      if (request.getParameter("parentId") != null) {
        Long parentId = Long.valueOf(request.getParameter("parentId"));
        searchExpressions.add(Execution.PARENT_EXECUTION_ID.equalTo(parentId));
      }

      // If the status was specified add the filter
      if (request.getParameter("status") != null) {
        searchExpressions.add(Execution.STATUS.equalTo(request.getParameter("status")));
      }

      // If the tree id was specified add the filter
      if (request.getParameter("treeId") != null) {
        Long treeId = Long.valueOf(request.getParameter("treeId"));
        searchExpressions.add(Execution.TREE_ID.equalTo(treeId));
      }

      // If the tree type was specified add the filter
      if (request.getParameter("treeType") != null) {
        searchExpressions.add(Execution.TREE_TYPE.equalTo(request.getParameter("treeType")));
      }

      // If the start date was specified add the filter
      if (request.getParameter("start") != null) {
        Date startDate = Date.from(InstantUtils.parse(request.getParameter("start")));
        // Together with the "end" filter this forms a half-open range: created at or after start
        // and strictly before end.
        searchExpressions.add(Execution.CREATED_AT.greaterThanOrEqualTo(startDate));
      }

      // If the end date was specified add the filter
      if (request.getParameter("end") != null) {
        Date endDate = Date.from(InstantUtils.parse(request.getParameter("end")));
        searchExpressions.add(Execution.CREATED_AT.lessThan(endDate));
      }

      // If the starting id was specified add the filter
      if (request.getParameter("afterId") != null) {
        Long afterId = Long.valueOf(request.getParameter("afterId"));
        // afterId and beforeId are exclusive bounds. afterId=10 with beforeId=13 returns ids 11
        // and 12.
        searchExpressions.add(Execution.ID.greaterThan(afterId));
      }

      // If the ending id was specified add the filter
      if (request.getParameter("beforeId") != null) {
        Long beforeId = Long.valueOf(request.getParameter("beforeId"));
        searchExpressions.add(Execution.ID.lessThan(beforeId));
      }
    }

    // Prepend Clauses so that orderBy takes precedence
    Order order = new Order(Execution.DEFAULT_SORT_ORDER);
    // The order starts from the default sort, and requested fields go in front of it, so the
    // default still breaks ties. Unknown field names are logged and skipped rather than rejected.
    if (request.getParameter("orderBy") != null) {
      // Split the orderBy string by commas append each orderBy by preference
      final String[] orderByFieldNames = request.getParameter("orderBy").split(",");
      if (orderByFieldNames.length > 0) {
        // Walks the field names backwards because each one is prepended. For "a,b", b is prepended
        // first and then a, giving [a, b, default], so the first listed field sorts first. The
        // single "direction" value applies to every listed field.
        for (int i = orderByFieldNames.length - 1; i >= 0; i--) {
          final String orderByFieldName = orderByFieldNames[i].trim();
          final Field field = BaseModel.getField(Execution.class, orderByFieldName);
          if (field == null) {
            LOGGER.warn("Unknown {} field: {}", Execution.class.getSimpleName(), orderByFieldName);
          } else {
            String direction = request.getParameter("direction");
            order.prepend(
                ("desc".equalsIgnoreCase(direction)) ? field.descending : field.ascending);
          }
        }
      }
    }
    // The order clause is added before the filter expressions so it takes precedence.
    kqlClauses.add(order);

    if (!searchExpressions.isEmpty()) {
      kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));
    }

    return kqlClauses;
  }

  /**
   * Throws Bad Request only if the passed verification has an error, otherwise do nothing.
   *
   * @param message the error message
   * @throws BadRequestException
   */
  private void wrapVerification(String message) throws BadRequestException {
    if (message != null) {
      throw new BadRequestException(message);
    }
  }

  /**
   * Verifies that the specified loop index is valid for the node and run
   * provided.
   */
  private String verifyLoopIndex(Execution run, String nodeId, String loopIndex) {
    String error = null;
    String errorPrefix = "The loop index \""+loopIndex+"\" is not valid for the node \""+nodeId+"\"";

    Tree.Node loopHeadNode = run.getTree().getLoopHeadNode(nodeId);
    if (loopHeadNode == null) {
      // If the node isn't in a loop, only allow the default loop index of '/'
      if (!"/".equals(loopIndex)) {
        error = errorPrefix+" because it is not in a loop.";
      }
    } else {
      // Get a list of all currently existing loop indices for the current loop
      List<String> loopIndices = new ArrayList<>();
      for (Task task : run.getTasks()) {
        if (task.getNodeId().equals(loopHeadNode.getId())) {
          loopIndices.add(task.getLoopIndex());
        }
      }
      // Remove the loop index of the parent
      loopIndices.remove(parentLoopIndex(loopIndices));
      // If the provided index is not contained by the list of loop indices,
      // return the error message
      if (!loopIndices.contains(loopIndex)) {
        error = errorPrefix+", valid loop indices include: "+loopIndices;
      }
    }

    return error;
  }

  /**
   * Verifies that the specified branch id is valid for the node and run
   * provided.
   *
   * A node can only have a branch id if it is on an update branch.
   */
  private String verifyBranchId(Execution run, String nodeId, String loopIndex, Long branchId) {
    String error = null;
    String errorPrefix = "The branch id "+branchId+" is not valid for the node \""+nodeId+"\"";

    Tree.Node updateBranchNode = run.getTree().getUpdateBranchNode(nodeId);
    if (updateBranchNode == null) {
      // If the node isn't in an update branch only allow the branch id to be
      // null
      if (branchId != null) {
        error = errorPrefix+" because it is not on an update branch.";
      }
    } else {
      // Get a list of all currently existing branch ids for the current update
      // branch and loop index
      List<Long> branchIds = new ArrayList<>();
      for (Trigger trigger : run.getTriggers()) {
        if (trigger.getNodeId().equals(updateBranchNode.getId())
          && trigger.getLoopIndex().equals(loopIndex)
          && trigger.getAction().equals("Update")) {
          // Valid branch ids are the ids of "Update" triggers on the enclosing update-branch node
          // at the same loop index. A null branchId is therefore rejected on an update branch.
          branchIds.add(trigger.getId());
        }
      }
      // If the provided branch id is not contained by the list of branch ids,
      // return the error message
      if (!branchIds.contains(branchId)) {
        error = errorPrefix+", valid branch ids include: "+branchIds;
      }
    }

    return error;
  }

  /**
   * Verifies that the specified node is ready to run. Goes through all the
   * barrier nodes for the specified node and returns an error message if a
   * barrier node is found that is either missing or not 'Closed'.
   */
  private String verifyBarrierNodes(Execution run, String nodeId, String loopIndex) {
    String error = null;

    // Get all of the barrier nodes for the specified node
    List<Tree.Node> barrierNodes = run.getTree().getBarrierNodes(nodeId);

    // Keep track of which barrier nodes are incomplete
    List<String> incompleteBarrierNodes = new ArrayList<>();

    // Loop through the barrier nodes and find any that are not completed
    for (Tree.Node barrierNode : barrierNodes) {
      // Lookup the task for the barrier node on the execution
      Task barrierTask = null;
      for (Task task : run.getTasks()) {
        // Barrier tasks are matched by node id and loop index only. If several match, the last one
        // in the run's task list decides.
        if (task.getNodeId().equals(barrierNode.getId())
            && task.getLoopIndex().equals(loopIndex)) {
          barrierTask = task;
        }
      }

      // If either the barrierTask was not found or is not "Closed" add the
      // barrier node to the array of incomplete nodes
      if (barrierTask == null || !barrierTask.getStatus().equals("Closed")) {
        incompleteBarrierNodes.add(barrierNode.getId());
      }
    }

    if (!incompleteBarrierNodes.isEmpty()) {
      error = "Cannot create trigger because the following nodes are incomplete:"
          + incompleteBarrierNodes;
    }

    return error;
  }

  /**
   * Verifies that the specified node does not already exist for the provided
   * loop index and branch id.
   */
  private String verifyNotExists(Execution run, String nodeId, String loopIndex, Long branchId) {
    // Returns the first match found. The message shows that task's own branch id, which can differ
    // from a null branchId that was passed in.
    for (Task task : run.getTasks()) {
      if (task.getNodeId().equals(nodeId)
        && task.getLoopIndex().equals(loopIndex)
        && (branchId == null || Objects.equal(task.getBranchId(), branchId))) {
        return "A task for the node \""+nodeId+"\" with loop index \""+loopIndex+"\" and branch id "+task.getBranchId()+" already exists.";
      }
    }
    return null;
  }

  /**
   * Helper method used to find the parent loop index (the shortest one).
   */
  private String parentLoopIndex(List<String> loopIndices) {
    String result = null;
    for (String loopIndex : loopIndices) {
      // The strict "<" keeps the first of several equally short indices. An empty list returns
      // null.
      if (result == null || loopIndex.length() < result.length()) {
        result = loopIndex;
      }
    }
    return result;
  }

  private Execution retrieveRun(TaskActionRequest request)
    throws AdapterException, BadRequestException, ResourceNotFoundException {
    // Parse id so we can throw a Bad Request exception if it is not provided or not an integer.
    Long runId;
    try {
      // A missing or non-numeric id becomes a 400. Any value that parses, including a negative
      // one, goes on to the lookup and a possible 404.
      runId = Long.parseLong(request.getRouteParameter("ID"));
    } catch (NumberFormatException e) {
      throw new BadRequestException("The id parameter must be a positive whole number", e);
    }

    // Validate the specified run exists
    Execution run = runService.retrieve(runId);
    if (run == null) {
      throw new ResourceNotFoundException("Unable to retrieve the run with id \""+runId+"\"");
    }
    return run;
  }

  private Task retrieveTask(Execution run, Long taskId)
    throws AdapterException, ResourceNotFoundException {
    Task task = null;

    // Validate the run has the task
    for (Task runTask : run.getTasks()) {
      // Only tasks belonging to this run match, so a task id from another run gives a 404.
      if (runTask.getId().equals(taskId)) {
        task = runTask;
        break;
      }
    }

    if (task == null) {
      throw new ResourceNotFoundException("Unable to retrieve the task with id \""+taskId+"\"");
    }
    return task;
  }
}
