package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.TaskHandlerService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Controller that handles all requests for the CategoryService service.  The request path must
 * begin with "/categories" for this controller to receive the request.
 */
public class ApiV2CategoryController extends TaskBaseServlet  {
    // Instance fields
    private CategoryService categoryService;
    private PolicyRuleService policyRuleService;
    private TaskHandlerService handlerService;
    private TreeService treeService;
    private ApiV2SerializationService serializationService;
    private final Map<String,Object> response;

    // Constants
    public static final Logger LOGGER = LogManager.getLogger(ApiV2CategoryController.class);
    public static final String RESOURCE_ROUTE = "/categories";

    // Constructor
    public ApiV2CategoryController() {
        // A LinkedHashMap keeps insertion order, so the rendered JSON lists keys in the order the
        // handlers put them.
        this.response = new LinkedHashMap<>();
    }

    /**
     * Routes the request to the handler method matching its method and path.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Initialize reused services for the ApiV2CategoryController
        categoryService = request.getCategoryService();
        // These fields are refreshed from every request before routing. Every handler method reads
        // them, so they must be assigned before the route dispatch below.
        policyRuleService = request.getPolicyRuleService();
        handlerService = request.getTaskHandlerService();
        treeService = request.getTreeService();
        serializationService = request.getApiV2SerializationService();

        // Evaluate the KSL policy rules
        List<String> reasonsForDenial = evaluateKsl(Consoles.CATEGORIES, request);
        // Policy rules are evaluated before any routing, so a denied caller gets
        // ForbiddenException even for an unknown route. All denial reasons are joined with
        // newlines into one message.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Handle mapping for the category resource
        if (request.routeMatches("GET /categories")) {
            // The first matching route wins. If two patterns could match one request, their order
            // here decides which handler runs.
            list(request);

        } else if (request.routeMatches("POST /categories")) {
            create(request);
            
        } else if (request.routeMatches("DELETE /categories/{NAME}")) {
            delete(request);
            
        } else if (request.routeMatches("GET /categories/{NAME}")) {
            show(request);
            
        } else if (request.routeMatches("PUT /categories/{ORIGINAL_NAME}")) {
            update(request);

        } else if (request.routeMatches("POST /categories/{NAME}/handlers")) {
            addHandler(request);

        } else if (request.routeMatches("DELETE /categories/{NAME}/handlers/{DEFINITION_ID}")) {
            removeHandler(request);

        } else if (request.routeMatches("POST /categories/{NAME}/routines")) {
            addRoutine(request);

        } else if (request.routeMatches("DELETE /categories/{NAME}/routines/{DEFINITION_ID}")) {
            removeRoutine(request);

        } else if (request.routeMatches("POST /categories/{NAME}/policyRules")) {
            addPolicyRule(request);

        } else if (request.routeMatches("DELETE /categories/{NAME}/policyRules/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            removePolicyRule(request);

        } else {
            // Any method and path pair not listed above ends here, after the policy check has
            // already passed.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Handles creating a new Category when the request route matches {@code POST /categories}.
     * @param request the TaskActionRequest, request body must include a valid Category JSON object
     * @throws AuthenticatorException if there is an authentication error
     * @throws AdapterException if there is an adapter error
     * @throws ParseException if there is an error parsing the request body
     */
    private void create(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ParseException, NotFoundException {
        // Initialize a new Category
        Category category = new Category();

        // Deserialize the incoming request
        Map<String,Object> content = request.getBodyJsonContent();

        // Pull off the handlers, trees and policy rules to look them up separately
        Map<String,Object> categoryObject = content;
        // categoryObject is the same map as content, so remove() takes these keys out of the
        // parsed body itself. That keeps jsonHydrate from seeing them. Each value is cast to
        // List<String>, so a value that is not a list throws ClassCastException here.
        List<String> handlerContent = (List<String>)categoryObject.remove("handlers");
        List<String> routineContent = (List<String>)categoryObject.remove("trees");
        List<String> policyRuleContent = (List<String>)categoryObject.remove("policyRules");

        // Jsonhydrate the Category content into the newly instantiated Category
        categoryService.jsonHydrate(category, categoryObject);

        // Set task handlers
        List<TaskHandler> appliedHandlers = new ArrayList<>();
        // An absent "handlers" key leaves the new category's handlers untouched, while an empty
        // list sets none. Ids that match no handler are logged and skipped instead of failing the
        // request.
        if (handlerContent != null) {
            for(String definitionId : handlerContent) {
                TaskHandler handler = handlerService.retrieve(definitionId);
                if (handler == null) {
                    LOGGER.warn("Task Handler with definitionId \""+definitionId+"\" could not be found.");
                } else {
                    appliedHandlers.add(handler);
                }
            }
            category.setTaskHandlers(appliedHandlers);
        }

        // Set routines
        List<Tree> appliedRoutines = new ArrayList();
        if (routineContent != null) {
            for(String definitionId : routineContent) {
                Tree routine = treeService.retrieveRoutine(definitionId);
                if (routine == null) {
                    LOGGER.warn("Routine with defintiionId \""+definitionId+"\" could not be found.");
                } else {
                    appliedRoutines.add(routine);
                }
            }
            // The LinkedHashSet keeps request order and drops any routine equal to one already
            // added.
            category.setTrees(new LinkedHashSet(appliedRoutines));
        }

        // Look up policy rules
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();
        if (policyRuleContent != null) {
            for(String policyRuleName : policyRuleContent) {
                // The type is fixed, so only "Category Access" rules can be attached on create.
                // The body lists rule names only.
                String policyRuleType = "Category Access";
                PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
                if (policyRule == null) {
                    LOGGER.warn("Policy Rule with type \""+policyRuleType+"\" and name \""+policyRuleName+"\" could not be found.");
                } else {
                    appliedPolicyRules.add(policyRule);
                }
            }
            category.setPolicyRules(appliedPolicyRules);
        }

        // Create the Category using the CategoryService
        categoryService.create(category);
        LOGGER.info("{API v2} Created category \"" + category.getName() + "\"" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Created category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void delete(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        // Only stored categories can be deleted. Integrated categories shown by list and show are
        // not found by this lookup.
        if (category == null) {
            throw new ResourceNotFoundException("Unable to retrieve the category with name \""+name+"\"");
        }

        // Delete the Category
        categoryService.delete(category);
        LOGGER.info("{API v2} Deleted category \"" + category.getName() + "\"" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Deleted category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void list(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException {
        // Initialize limit and offset parameters to default values
        RecordList<Category> categories = new RecordList<>();
        // A null limit means no limit clause is sent to the search, and null is echoed back as the
        // limit.
        Integer limit = null;
        // The offset defaults to 0 without adding a clause, so a request with no offset still gets
        // the integrated categories below.
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<>();

        // Check to see if a limit has been passed in
        if (request.getParameter("limit") != null) {
            try {
                // Any text that Integer.parseInt rejects, including an empty string or a value
                // outside the int range, becomes a BadRequestException.
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("The limit parameter must be a positive whole number", nfe);
            }
            kqlClauses.add(Clause.limit(limit));
        }

        // Check to see if an offset has been passed in
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("The offset parameter must be a positive whole number", nfe);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        // Query for Categories
        categories.addAll(categoryService.search(kqlClauses.toArray(new Clause[kqlClauses.size()])));
        // Integrated categories are prepended only on the first page (offset 0). Any nonzero
        // offset returns stored categories alone. The limit clause goes only to the stored search,
        // so integrated categories are never cut by it.
        if (offset.equals(0)) {
            // Get all integratedCategories
            List<Category> integratedCategories = new ArrayList<>();
            request.getEngine().getIntegratedCategories().forEach(category -> {
                // Build a list of task handlers without the system and eval handlers
                List<TaskHandler> filteredTaskHandlers = category.getTaskHandlers().stream()
                    .filter(taskHandler -> !taskHandler.getDefinitionId().startsWith("system_start_"))
                    .filter(taskHandler -> !taskHandler.getDefinitionId().startsWith("system_tree_call_"))
                    .filter(taskHandler -> !taskHandler.getDefinitionId().startsWith("system_tree_return_"))
                    .filter(taskHandler -> !taskHandler.getDefinitionId().startsWith("utilities_eval_"))
                    .collect(Collectors.toCollection(ArrayList::new)).stream()
                    .sorted((taskHandler1, taskHandler2) -> {
                        // Sort Task Handlers by name and then definition id
                        int result = taskHandler1.getName().compareTo(taskHandler2.getName());
                        // Ties on name fall back to definitionId, so handlers with the same name
                        // still come out in a fixed order. Both getters must return non-null
                        // values, or compareTo throws NullPointerException.
                        if (result == 0) {
                            result = taskHandler1.getDefinitionId().compareTo(taskHandler2.getDefinitionId());
                        }
                        return result;
                    })
                    .collect(Collectors.toCollection(ArrayList::new));

                // Copy the integrated category and give the copy the filtered task handlers
                Category simulatedIntegratedCategory = category.copy();
                simulatedIntegratedCategory.setTaskHandlers(new ArrayList(filteredTaskHandlers));

                // Finally, add the category to the list
                integratedCategories.add(simulatedIntegratedCategory);
            });

            // Add them at the beginning of the list
            categories.addAll(0, integratedCategories);
        }
        // The count is taken after integrated categories are prepended, so it is the size of this
        // page, not a total. With limit 5 and two integrated categories on offset 0, five stored
        // rows plus two integrated ones give a count of 7, which is more than the limit.
        categories.setCount(categories.size());
        
        // Render the response
        LOGGER.info("{API v2} Listing categories" + getOriginatorInfo(request));
        response.put("count", categories.count());
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("categories", serializationService.toJsonObject(categories, request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void show(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        Category category;

        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        category = categoryService.retrieve(name);

        // Try to retrieve integrated category if we cannot find a real category 
        if (category == null) {
            // Search integrated categories for a matching name
            Optional<Category> optional = request.getEngine().getIntegratedCategories().stream()
                            .filter(integratedCategory -> integratedCategory.getName().equals(name))
                            .findFirst();

            // If we found an integrated category that matches, use that as the category to return
            if (optional.isPresent()) {
                category = optional.get();
            } else {
                throw new ResourceNotFoundException("Unable to retrieve the category named \"" + name + "\"");
            }
        }

        // Render the response
        LOGGER.info("{API v2} Retrieved the \""+category.getName()+"\" category" + getOriginatorInfo(request));
        response.putAll(serializationService.toJsonObject(category, request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void update(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException, NotFoundException {
        // Get the original NAME route parameter
        String originalName = request.getRouteParameter("ORIGINAL_NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(originalName);
        // Only stored categories can be updated. A name that matches only an integrated category
        // from the engine ends here with ResourceNotFoundException.
        if (category == null) {
            throw new ResourceNotFoundException("Category \"" + originalName + "\" was not found");
        }

        // Deserialize the incoming request
        Map<String,Object> content = request.getBodyJsonContent();

        // Pull off the handlers, trees and policy rules to look them up separately
        Map<String,Object> categoryObject = content;
        // The same removal as in create: jsonHydrate below only sees the remaining properties, and
        // a value that is not a list fails the cast.
        List<String> handlerContent = (List<String>)categoryObject.remove("handlers");
        List<String> routineContent = (List<String>)categoryObject.remove("trees");
        List<String> policyRuleContent = (List<String>)categoryObject.remove("policyRules");

        // Get a list of the trees, policy rules, and handlers prior to jsonHydrating
        List<TaskHandler> existingHandlers = category.getTaskHandlers();
        List<TaskHandler> addedHandlers = new ArrayList();
        List<TaskHandler> removedHandlers = new ArrayList();
        List<Tree> existingRoutines = new ArrayList(category.getTrees());
        List<Tree> addedRoutines = new ArrayList();
        List<Tree> removedRoutines = new ArrayList();
        List<PolicyRule> existingPolicyRules = category.getPolicyRules();
        List<PolicyRule> addedPolicyRules = new ArrayList();
        List<PolicyRule> removedPolicyRules = new ArrayList();

        // JsonHydrate the Category content into the retrieved Category
        categoryService.jsonHydrate(category,categoryObject);

        // Set task handlers
        List<TaskHandler> appliedHandlers = new ArrayList<>();
        // If "handlers" is absent, the category keeps its current handlers. If it is present, the
        // list replaces them entirely, and unknown ids are logged and dropped.
        if (handlerContent != null) {
            for(String definitionId : handlerContent) {
                TaskHandler handler = handlerService.retrieve(definitionId);
                if (handler == null) {
                    LOGGER.warn("Task Handler with definitionId \""+definitionId+"\" could not be found.");
                } else {
                    appliedHandlers.add(handler);
                }
            }
            category.setTaskHandlers(appliedHandlers);
        }

        // Set added/removed handlers
        for (TaskHandler appliedHandler : appliedHandlers) {
            boolean member = false;
            for (TaskHandler existingHandler : existingHandlers) {
                if (existingHandler.getDefinitionId().equals(appliedHandler.getDefinitionId())) {
                    member = true;
                    break;
                }
            }

            if (member == false) {
                addedHandlers.add(appliedHandler);
            }
        }
        for (TaskHandler existingHandler : existingHandlers) {
            boolean member = false;
            for (TaskHandler appliedHandler : appliedHandlers) {
                if (existingHandler.getDefinitionId().equals(appliedHandler.getDefinitionId())) {
                    member = true;
                    break;
                }
            }
            
            if (member == false) {
                removedHandlers.add(existingHandler);
            }
        }
        
        // Set routines
        List<Tree> appliedRoutines = new ArrayList();
        // If "trees" is absent, the current routines stay. If it is present, the found routines
        // replace them, with duplicates collapsed by the set.
        if (routineContent != null) {
            for(String definitionId : routineContent) {
                Tree routine = treeService.retrieveRoutine(definitionId);
                if (routine == null) {
                    LOGGER.warn("Routine with defintiionId \""+definitionId+"\" could not be found.");
                } else {
                    appliedRoutines.add(routine);
                }
            }
            category.setTrees(new LinkedHashSet(appliedRoutines));
        }

        // Set added/removed routines
        for (Tree appliedRoutine : appliedRoutines) {
            boolean member = false;
            for (Tree existingRoutine : existingRoutines) {
                if (existingRoutine.getDefinitionId().equals(appliedRoutine.getDefinitionId())) {
                    member = true;
                    break;
                }
            }

            if (member == false) {
                addedRoutines.add(appliedRoutine);
            }
        }
        for (Tree existingRoutine : existingRoutines) {
            boolean member = false;
            for (Tree appliedRoutine : appliedRoutines) {
                if (existingRoutine.getDefinitionId().equals(appliedRoutine.getDefinitionId())) {
                    member = true;
                    break;
                }
            }
            
            if (member == false) {
                removedRoutines.add(existingRoutine);
            }
        }

        // Look up policy rules
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();
        // As in create, names are looked up only under the "Category Access" type. A present list
        // replaces the current rules, and an absent key keeps them.
        if (policyRuleContent != null) {
            for(String policyRuleName : policyRuleContent) {
                String policyRuleType = "Category Access";
                PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
                if (policyRule == null) {
                    LOGGER.warn("Policy Rule with type \""+policyRuleType+"\" and name \""+policyRuleName+"\" could not be found.");
                } else {
                    appliedPolicyRules.add(policyRule);
                }
            }
            category.setPolicyRules(appliedPolicyRules);
        }

        // Set added/removed policy rules
        for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
            boolean member = false;
            for (PolicyRule existingPolicyRule : existingPolicyRules) {
                if (existingPolicyRule.getType().equals(appliedPolicyRule.getType())
                    && existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    member = true;
                    break;
                }
            }

            if (member == false) {
                addedPolicyRules.add(appliedPolicyRule);
            }
        }
        for (PolicyRule existingPolicyRule : existingPolicyRules) {
            boolean member = false;
            for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
                if (existingPolicyRule.getType().equals(appliedPolicyRule.getType())
                    && existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    member = true;
                    break;
                }
            }
            
            if (member == false) {
                removedPolicyRules.add(existingPolicyRule);
            }
        }

        // Update the Category using the CategoryService
        categoryService.update(category, originalName);
        LOGGER.info("{API v2} Updated category \"" + category.getName() + "\"" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Updated category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void addHandler(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \""+name+"\" was not found");
        }

        // Deserialize the incoming request
        Map<String,Object> content = request.getBodyJsonContent();

        // Retrieve the definition id for the Task Handler
        String definitionId = (String)content.get("definitionId");
        if (definitionId == null) {
            throw new ResourceNotFoundException("Handler definitionId must be provided");
        }

        // Retrieve the Handler
        TaskHandler handler = handlerService.retrieve(definitionId);
        if (handler == null) {
            throw new ResourceNotFoundException("Task handler \""+definitionId+"\" was not found");
        }

        // Uses the CategoryService to add the Handler to the Category
        categoryService.addHandler(category, handler);
        LOGGER.info("{API v2} Added handler \"" + handler.getName() + "\" to the \""+category.getName()+"\" category" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Added task handler \""+handler.getDefinitionId()+"\" to category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void removeHandler(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \""+name+"\" was not found");
        }

        // Retrieve the definition id of the Handler that should be removed
        String definitionId = request.getRouteParameter("DEFINITION_ID");

        // Retrieve the Handler
        TaskHandler handler = handlerService.retrieve(definitionId);
        if (handler == null) {
            throw new ResourceNotFoundException("Task handler \""+definitionId+"\" was not found");
        }

        // Uses the CategoryService to remove the Handler from the Category
        categoryService.removeHandler(category, handler);
        LOGGER.info("{API v2} Removed handler \"" + handler.getName() + "\" from the \""+category.getName()+"\" category" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Removed task handler \""+handler.getDefinitionId()+"\" from category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void addRoutine(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \""+name+"\" was not found");
        }

        // Deserialize the incoming request
        Map<String,Object> content = request.getBodyJsonContent();

        // Retrieve the definition id for the Routine
        String definitionId = (String)content.get("definitionId");
        if (definitionId == null) {
            throw new ResourceNotFoundException("Routine definitionId must be provided");
        }

        // Retrieve the Routine
        Tree routine = treeService.retrieveRoutine(definitionId);
        if (routine == null) {
            throw new ResourceNotFoundException("Routine \""+definitionId+"\" was not found");
        }

        // Uses the CategoryService to add the Routine to the Category
        categoryService.addTree(category, routine);
        LOGGER.info("{API v2} Added routine \"" + routine.getName() + "\" to the \""+category.getName()+"\" category" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Added routine \""+routine.getDefinitionId()+"\" to category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void removeRoutine(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \""+name+"\" was not found");
        }

        // Retrieve the definition id of the Routine that should be removed
        String definitionId = request.getRouteParameter("DEFINITION_ID");

        // Retrieve the Routine
        Tree routine = treeService.retrieveRoutine(definitionId);
        if (routine == null) {
            throw new ResourceNotFoundException("Routine \""+definitionId+"\" was not found");
        }

        // Uses the CategoryService to remove the Routine from the Category
        categoryService.removeTree(category, routine);
        LOGGER.info("{API v2} Removed routine \"" + routine.getName() + "\" from the \""+category.getName()+"\" category" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Removed routine \""+routine.getDefinitionId()+"\" from category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void addPolicyRule(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \""+name+"\" was not found");
        }

        // Deserialize the incoming request
        Map<String,Object> content = request.getBodyJsonContent();

        // Retrieve the type of the PolicyRule
        String policyRuleType = (String)content.get("type");
        if (policyRuleType == null) {
            throw new ResourceNotFoundException("Policy Rule type must be provided");
        }

        // Retrieve the name of the PolicyRule
        String policyRuleName = (String)content.get("name");
        if (policyRuleName == null) {
            throw new ResourceNotFoundException("Policy Rule name must be provided");
        }

        // Retrieve the PolicyRule
        PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Policy Rule \""+policyRuleType+" :: "+policyRuleName+"\" was not found");
        }

        // Uses the CategoryService to add the PolicyRule to the Category
        categoryService.addPolicyRule(category, policyRule);
        LOGGER.info("{API v2} Added policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" to the \""+category.getName()+"\" category" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Added policy rule \""+policyRule.getType()+" :: "+policyRule.getName()+"\" to category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }

    private void removePolicyRule(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Get the NAME route parameter
        String name = request.getRouteParameter("NAME");

        // Retrieve the Category by name
        Category category = categoryService.retrieve(name);
        if (category == null) {
            throw new ResourceNotFoundException("Category \""+name+"\" was not found");
        }

        // Retrieve the type of the PolicyRule that should be removed
        String policyRuleType = request.getRouteParameter("POLICY_RULE_TYPE");

        // Retrieve the name of the PolicyRule that should be removed
        String policyRuleName = request.getRouteParameter("POLICY_RULE_NAME");

        // Retrieve the PolicyRule
        PolicyRule policyRule = policyRuleService.retrieve(policyRuleType, policyRuleName);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Policy Rule \""+policyRuleType+" :: "+policyRuleName+"\" was not found");
        }

        // Uses the CategoryService to remove the PolicyRule from the Category
        categoryService.removePolicyRule(category, policyRule);
        LOGGER.info("{API v2} Removed policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\" from the \""+category.getName()+"\" category" + getOriginatorInfo(request));

        // Render the response
        response.put("messageType", "success");
        response.put("message", "Removed policy rule \""+policyRule.getType()+" :: "+policyRule.getName()+"\" from category \""+category.getName()+"\".");
        request.renderJson(200, response);
    }
}
