package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Controller for API calls dealing with Policy Rules. A policy rule is identified
 * by its type and name; its rule is the expression evaluated against the
 * identity and the request, and its message is the reason given when the rule
 * denies access. The consoles a rule guards are given as its console policy
 * rules ({@code "consolePolicyRules": ["Runs", ...]}).
 */
public class ApiV2PolicyRuleController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2PolicyRuleController.class);
    public static final String RESOURCE_ROUTE = "/policyRules";

    /** The type of the single rule managed through the /config/systemPolicyRule route. */
    private static final String SYSTEM_DEFAULT_TYPE = "System Default";

    /** The consoles a policy rule can guard. */
    private static final List<String> CONSOLE_NAMES = Arrays.asList(Consoles.CATEGORIES, Consoles.ENGINE,
        Consoles.ENVIRONMENT, Consoles.ERRORS, Consoles.GROUPS, Consoles.HANDLERS, Consoles.RUNS, Consoles.SETUP,
        Consoles.SOURCES, Consoles.TREES, Consoles.USERS);

    private PolicyRuleService policyRuleService;
    private ApiV2SerializationService serializationService;
    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        this.policyRuleService = request.getPolicyRuleService();
        this.serializationService = request.getApiV2SerializationService();

        // Check access with ksl
        List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
        // Every policy rule route needs access to the setup console. The check runs before
        // routing, so denied callers are refused even on unknown routes.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Route the request
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            list(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            create(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{POLICY_RULE_TYPE}")) {
            listByType(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            delete(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            show(request);
        } else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            update(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Retrieves a list of all Policy Rules, respecting a limit and offset if specified.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     */
    private void list(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        // limit stays null in the response when it is not given. offset is reported as 0 by
        // default, but a clause is added only when the parameter is present. A non-number such as
        // "ten" gives a 400.
        Integer limit = null;
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<>();
        // Ordering by type and then name gives paging a fixed order.
        kqlClauses.add(Clause.orderBy(PolicyRule.TYPE.ascending, PolicyRule.NAME.ascending));

        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.limit(limit));
        }
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        RecordList<PolicyRule> policyRules = policyRuleService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        LOGGER.info("{API v2} Listing policy rules" + getOriginatorInfo(request));

        response.put("count", policyRules.count());
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("policyRules", serializationService.toJsonObject(policyRules, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Retrieves the Policy Rules of the given type.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     */
    private void listByType(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        String type = request.getRouteParameter("POLICY_RULE_TYPE");
        RecordList<PolicyRule> policyRules = policyRuleService.search(type);
        LOGGER.info("{API v2} Listing \"" + type + "\" policy rules" + getOriginatorInfo(request));

        response.put("count", policyRules.count());
        response.put("policyRules", serializationService.toJsonObject(policyRules, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Retrieves the Policy Rule with the given type and name.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        PolicyRule policyRule = retrieve(request);

        LOGGER.info("{API v2} Retrieved policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\""
            + getOriginatorInfo(request));
        response.putAll(serializationService.toJsonObject(policyRule, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Creates a new Policy Rule, and a console policy rule for each console named
     * in the "consolePolicyRules" property of the body.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     */
    private void create(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException, ParseException
    {
        PolicyRule policyRule = new PolicyRule();

        Map<String, Object> content = request.getBodyJsonContent();
        // The property is removed so jsonHydrate never sees it. Console names are validated here,
        // before anything is saved, so an unknown console fails the request with nothing created.
        Set<String> consoleNames = consoleNames(content.remove("consolePolicyRules"));
        policyRuleService.jsonHydrate(policyRule, content);

        // The type check runs after hydration, on the type the body set.
        if (SYSTEM_DEFAULT_TYPE.equals(policyRule.getType())) {
            throw new BadRequestException("A \"" + SYSTEM_DEFAULT_TYPE + "\" policy rule cannot be created.");
        }
        // Type and name together identify a rule. An existing pair is reported with the
        // "uniqueness_violation" code.
        if (policyRuleService.retrieve(policyRule.getType(), policyRule.getName()) != null) {
            throw new BadRequestException("A \"" + policyRule.getType() + "\" policy rule named \""
                + policyRule.getName() + "\" already exists.", null, "uniqueness_violation");
        }

        // The rule is created first because each console policy rule refers to it.
        policyRuleService.create(policyRule);

        // A missing or empty list creates no console policy rules.
        if (consoleNames != null && !consoleNames.isEmpty()) {
            List<ConsolePolicyRule> consolePolicyRules = new ArrayList<>();
            for (String consoleName : consoleNames) {
                consolePolicyRules.add(consolePolicyRule(consoleName, policyRule));
            }
            policyRuleService.saveConsolePolicyRules(consolePolicyRules);
        }

        LOGGER.info("{API v2} Created policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\""
            + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Created policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Updates the Policy Rule with the given type and name. When the body has a
     * "consolePolicyRules" property, the rule guards exactly the consoles it names.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void update(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException
    {
        PolicyRule policyRule = retrieve(request);
        String originalType = policyRule.getType();
        String originalName = policyRule.getName();
        // This check uses the stored type, so the system default rule can never be edited through
        // this route, whatever the body says.
        if (SYSTEM_DEFAULT_TYPE.equals(originalType)) {
            throw new BadRequestException("The \"" + SYSTEM_DEFAULT_TYPE + "\" policy rule is changed through "
                + ApiV2ConfigController.RESOURCE_ROUTE + "/systemPolicyRule.");
        }

        Map<String, Object> content = request.getBodyJsonContent();
        Set<String> consoleNames = consoleNames(content.remove("consolePolicyRules"));

        // Check the type and name the rule is given before hydrating it (a query would save the hydrated rule)
        String type = content.containsKey("type") ? Objects.toString(content.get("type"), null) : originalType;
        String name = content.containsKey("name") ? Objects.toString(content.get("name"), null) : originalName;
        if (SYSTEM_DEFAULT_TYPE.equals(type)) {
            throw new BadRequestException("A policy rule cannot be changed to the \"" + SYSTEM_DEFAULT_TYPE + "\" type.");
        }
        // Uniqueness is checked only when the type or name changes. A match that carries this
        // rule's own id is not a conflict.
        if (!StringUtils.equals(originalType, type) || !StringUtils.equals(originalName, name)) {
            PolicyRule existing = policyRuleService.retrieve(type, name);
            if (existing != null && !existing.getId().equals(policyRule.getId())) {
                throw new BadRequestException("A \"" + type + "\" policy rule named \"" + name + "\" already exists.",
                    null, "uniqueness_violation");
            }
        }

        policyRuleService.jsonHydrate(policyRule, content);
        // originalName is passed because hydration may have replaced the name.
        policyRuleService.update(policyRule, originalName);

        // A null set means the body had no "consolePolicyRules", and the console links are left as
        // they are; an empty list removes them all. For example, if the rule guards Runs and Trees
        // and the body gives ["Runs", "Users"], Trees is deleted, Runs is kept and Users is
        // created.
        if (consoleNames != null) {
            // Remove the consoles the rule no longer guards, and keep track of the ones it still guards
            Set<String> existingConsoleNames = new LinkedHashSet<>();
            for (ConsolePolicyRule consolePolicyRule : consolePolicyRules(policyRule)) {
                if (consoleNames.contains(consolePolicyRule.getConsoleName())) {
                    existingConsoleNames.add(consolePolicyRule.getConsoleName());
                } else {
                    policyRuleService.deleteConsolePolicyRule(consolePolicyRule);
                }
            }
            // Add the consoles the rule did not guard yet
            for (String consoleName : consoleNames) {
                if (!existingConsoleNames.contains(consoleName)) {
                    policyRuleService.createConsolePolicyRule(consolePolicyRule(consoleName, policyRule));
                }
            }
        }

        LOGGER.info("{API v2} Updated policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\""
            + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Updated policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Deletes the Policy Rule with the given type and name, along with its console
     * policy rules and its links to categories and sources (the deletion cascades).
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ResourceNotFoundException
     */
    private void delete(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException, ResourceNotFoundException
    {
        PolicyRule policyRule = retrieve(request);
        // Deletion is refused before anything is removed.
        if (SYSTEM_DEFAULT_TYPE.equals(policyRule.getType())) {
            throw new BadRequestException("The \"" + SYSTEM_DEFAULT_TYPE + "\" policy rule cannot be deleted.");
        }

        policyRuleService.delete(policyRule);

        LOGGER.info("{API v2} Deleted policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\""
            + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Deleted policy rule \"" + policyRule.getType() + " :: " + policyRule.getName() + "\".");
        request.renderJson(200, response);
    }

    /*---------------------------------------------------------------------------------------------
     * Private Helper Methods
     *-------------------------------------------------------------------------------------------*/

    private PolicyRule retrieve(TaskActionRequest request) throws AdapterException, ResourceNotFoundException {
        // A missing rule becomes a ResourceNotFoundException, so callers never receive null.
        String type = request.getRouteParameter("POLICY_RULE_TYPE");
        String name = request.getRouteParameter("POLICY_RULE_NAME");
        PolicyRule policyRule = policyRuleService.retrieve(type, name);
        if (policyRule == null) {
            throw new ResourceNotFoundException("Unable to retrieve the \"" + type + "\" policy rule named \"" + name + "\"");
        }
        return policyRule;
    }

    /**
     * Builds an unsaved link between a console and the rule. Callers save it.
     */
    private ConsolePolicyRule consolePolicyRule(String consoleName, PolicyRule policyRule) {
        ConsolePolicyRule consolePolicyRule = new ConsolePolicyRule();
        consolePolicyRule.setConsoleName(consoleName);
        consolePolicyRule.setPolicyRule(policyRule);
        return consolePolicyRule;
    }

    /**
     * The console policy rules of the given rule (they are searched by rule name, which
     * rules of other types may share).
     */
    private List<ConsolePolicyRule> consolePolicyRules(PolicyRule policyRule) throws AdapterException {
        List<ConsolePolicyRule> result = new ArrayList<>();
        for (ConsolePolicyRule consolePolicyRule : policyRuleService.searchConsolePolicyRules(policyRule.getName())) {
            if (policyRule.getId().equals(consolePolicyRule.getPolicyRule().getId())) {
                result.add(consolePolicyRule);
            }
        }
        return result;
    }

    /**
     * Reads the "consolePolicyRules" property of a body: null when it is absent, otherwise
     * the console names it lists (each must be one of the Consoles).
     */
    private Set<String> consoleNames(Object consolePolicyRulesContent) throws BadRequestException {
        // An explicit JSON null is treated like an absent property, because remove returns null in
        // both cases.
        if (consolePolicyRulesContent == null) {
            return null;
        }
        if (!(consolePolicyRulesContent instanceof List)) {
            throw new BadRequestException("The \"consolePolicyRules\" property must be a list of console names.");
        }
        // A LinkedHashSet drops repeats and keeps the body's order, so ["Runs", "Errors", "Runs"]
        // gives Runs, Errors.
        Set<String> consoleNames = new LinkedHashSet<>();
        for (Object consoleName : (List<?>)consolePolicyRulesContent) {
            // A non-string entry such as 5 also fails here, and its value is named in the message.
            if (!(consoleName instanceof String) || !CONSOLE_NAMES.contains(consoleName)) {
                throw new BadRequestException("Unknown console \"" + consoleName + "\" in \"consolePolicyRules\"; "
                    + "the consoles are " + StringUtils.join(CONSOLE_NAMES, ", ") + ".");
            }
            consoleNames.add((String)consoleName);
        }
        return consoleNames;
    }
}
