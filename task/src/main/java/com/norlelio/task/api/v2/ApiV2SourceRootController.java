/*
 * Serves the v2 REST routes for source roots: listing, creating, showing, updating, deactivating,
 * validating, and attaching or detaching policy rules. process copies the policy rule, source root
 * and serialization services from the request into fields, runs the evaluateKsl access check, and
 * then dispatches to one handler by HTTP method and route. Each handler reads route parameters or
 * the JSON body, loads or builds a SourceRoot, calls SourceRootService, fills the shared response
 * map and renders it with status 200. Sensitive property values go through a StringEncrypter, so
 * handlers read existing values back through it and set them again through it before each save.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.task.SourceConsumer;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.SourceRootProperty;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.SourceRootService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Servlet for the RESOURCE_ROUTE paths. The three service fields are assigned only in process, so
 * every handler must be reached through process and not called directly.
 */
public class ApiV2SourceRootController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2SourceRootController.class);

    /**
     * Base path of the resource; every route pattern tested in process begins with it.
     */
    public static final String RESOURCE_ROUTE = "/sources";

    /**
     * Set from the request at the start of each process call and null before the first one; used
     * by create and update to look up rules by type and name.
     */
    private PolicyRuleService policyRuleService;
    private SourceRootService sourceRootService;
    private ApiV2SerializationService serializationService;

    /**
     * JSON body that handlers fill and pass to renderJson. Being a LinkedHashMap, it keeps keys in
     * insertion order, so messageType is emitted before message.
     */
    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // These assignments must come before dispatch, because every handler below reads the
        // fields rather than the request.
        policyRuleService = request.getPolicyRuleService();
        sourceRootService = request.getSourceRootService();
        serializationService = request.getApiV2SerializationService();

        // The access check runs before any routing, so a denied caller gets Forbidden even for an
        // unknown route; several denial reasons are joined with newlines into one message.
        List<String> reasonsForDenial = evaluateKsl(Consoles.SOURCES, request);
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Patterns are tried top to bottom and only the first match runs; braced segments such as
        // NAME become route parameters read later with getRouteParameter.
        if (request.routeMatches("GET /sources")) {
            list(request);
        } else if (request.routeMatches("POST /sources")) {
            create(request);
        } else if (request.routeMatches("DELETE /sources/{NAME}")) {
            deactivate(request);
        } else if (request.routeMatches("GET /sources/{NAME}")) {
            show(request);
        } else if (request.routeMatches("PUT /sources/{ORIGINAL_NAME}")) {
            update(request);
        } else if (request.routeMatches("POST /sources/{NAME}/policyRules")) {
            addPolicyRule(request);
        } else if (request.routeMatches("DELETE /sources/{NAME}/policyRules/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}")) {
            removePolicyRule(request);
        } else if (request.routeMatches("PUT /sources/{NAME}/validate")) {
            validate(request);
        } else {
            // Reached only when no pattern matched; the message echoes the method and URI.
            throw new NotFoundException("Unknown API call: " +
                request.getMethod() + " " + request.getRequestUri());
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Execute POST /sources
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     */
    private void create(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException {
        // New, unsaved entity; it is filled from the body and persisted by
        // sourceRootService.create below.
        SourceRoot sourceRoot = new SourceRoot();

        // Extract the policyRules and properties from the JSON representation
        // of the source before hydrating it, since they are handled separately
        Map<String, Object> content = request.getBodyJsonContent();
        // This is another reference to content, not a copy, so the removes below also change the
        // parsed body. Taking policyRules and properties out keeps them away from jsonHydrate; an
        // absent key simply yields null.
        Map<String, Object> sourceRootObject = content;
        List<Map<String,String>> policyRules = (List<Map<String,String>>) sourceRootObject.remove("policyRules");
        Map<String,String> propertyMap = (Map<String,String>) sourceRootObject.remove("properties");

        // Create a string encrypter
        StringEncrypter encrypter = ConfigurationManager.getConfiguration().getEncrypter();

        // Hydrate the source
        sourceRootService.jsonHydrate(sourceRoot, sourceRootObject);

        // Look up the policyRules and attach them
        List<PolicyRule> appliedPolicyRules = new ArrayList();
        // Each entry is resolved by its "type" and "name"; the first unknown rule aborts with
        // BadRequest before anything is saved. If the body has no policyRules, the source gets an
        // empty rule list.
        if (policyRules != null) {
            for (Map<String,String> appliedPolicyRule : policyRules) {
                PolicyRule policyRule = policyRuleService.retrieve(appliedPolicyRule.get("type"),appliedPolicyRule.get("name"));
                if (policyRule == null) {
                    throw new BadRequestException("A policy rule named \"" + appliedPolicyRule.get("name") + "\" was not found.");
                }
                appliedPolicyRules.add(policyRule);
            }
        }
        sourceRoot.setPolicyRules(appliedPolicyRules);

        // Configure the hydrated source's properties
        List<SourceRootProperty> sourceRootProperties = new ArrayList<>();
        // Properties are built from the configurable properties of the hydrated type, not from the
        // body, so body keys outside that set are ignored. Example: a type with plain "a" and
        // sensitive "b" and a body {"a":"x"} yield a="x" as Plaintext and b="" stored through the
        // encrypter as Encrypted.
        for (ConfigurableProperty configurableProperty : sourceRootService.getConfigurableProperties(sourceRoot.getType())) {
            // Build the base property
            SourceRootProperty sourceRootProperty = new SourceRootProperty();
            sourceRootProperty.setName(configurableProperty.getName());
            sourceRootProperty.setDescription(configurableProperty.getDescription());
            sourceRootProperty.setIsRequired(configurableProperty.isRequired());
            // Sensitivity alone decides whether the stored type is Encrypted or Plaintext.
            sourceRootProperty.setType(configurableProperty.isSensitive() ? "Encrypted" : "Plaintext");

            // Set the value
            if (propertyMap != null && propertyMap.containsKey(configurableProperty.getName())) {
                if (configurableProperty.isSensitive()) {
                    sourceRootProperty.setValue(propertyMap.get(configurableProperty.getName()),encrypter);
                } else {
                    sourceRootProperty.setValue(propertyMap.get(configurableProperty.getName()));
                }
            } else {
                if (configurableProperty.isSensitive()) {
                    sourceRootProperty.setValue("",encrypter);
                } else {
                    sourceRootProperty.setValue("");
                }
            }
            sourceRootProperties.add(sourceRootProperty);
        }
        sourceRoot.setProperties(sourceRootProperties);

        // Persisted only after both the policy rules and the full property list are attached.
        sourceRootService.create(sourceRoot);

        // Create the response object
        LOGGER.info("{API v2} Created the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));
        response.put("messageType","success");
        response.put("message","Created source \"" + sourceRoot.getName() + "\"");

        request.renderJson(200,response);
    }

    /**
     * Execute DELETE /sources/{NAME}
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void deactivate(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ParseException, ResourceNotFoundException {

        // The NAME segment of DELETE /sources/{NAME}.
        String name = request.getRouteParameter("NAME");

        // Retrieve the named source
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        // An unknown name raises ResourceNotFoundException before anything is changed.
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the source with name \"" + name + "\"");
        }

        List<SourceRootProperty> existingProperties = sourceRoot.getProperties();

        StringEncrypter encrypter = request.getEncrypter();
        // Encrypted values are read back through the request's encrypter and set again through it
        // before deactivate saves the source; plaintext values are left as they are.
        existingProperties.stream().forEach(property -> {
            if (property.isEncrypted()) {
                property.setValue(property.getValue(encrypter),encrypter);
            }
        });
        sourceRoot.setProperties(existingProperties);

        sourceRootService.deactivate(sourceRoot);

        // Create the response object
        LOGGER.info("{API v2} Deactivated the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));
        response.put("messageType","success");
        response.put("message","Deactivated source \"" + sourceRoot.getName() + "\".");

        request.renderJson(200,response);
    }

    /**
     * Execute GET /sources
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     */
    private void list(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException{

        // limit stays null when no parameter is given, so no limit clause is added and the
        // response reports null; offset is reported as 0 even when no offset clause is added.
        Integer limit = null;
        Integer offset = 0;

        // Fetch a list of all of the relevant sources.
        List<Clause> kqlClauses = new ArrayList<>();
        List<Expression> searchExpressions = new ArrayList<>();

        // The single search expression excludes the source named "-" from every listing.
        searchExpressions.add(SourceRoot.NAME.notEqualTo("-"));

        // All search expressions are ANDed into one clause; limit and offset are appended as
        // separate clauses.
        kqlClauses.add(Clause.and(searchExpressions.toArray(new Expression[searchExpressions.size()])));

        // Only text that Integer.parseInt rejects causes BadRequest here; the parsed number goes
        // to Clause.limit unchanged.
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.limit(limit));
        }

        // Same parsing rule as limit: non-numeric text gives BadRequest, and any parsed integer
        // becomes an offset clause.
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        RecordList<SourceRoot> sourceRoots = sourceRootService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));

        LOGGER.info("{API v2} Listing sources" + getOriginatorInfo(request));
        // count comes from the RecordList returned by the search with the clauses above.
        response.put("count", sourceRoots.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The list is nested under "sourceRoots"; the raw include parameter, which may be null, is
        // handed to the serializer unchanged.
        response.put("sourceRoots",serializationService.toJsonObject(sourceRoots,request.getEngine(),request.getParameter("include")));

        request.renderJson(200,response);
    }

    /**
     * Execute GET /sources/{NAME}
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     */
    private void show(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, ResourceNotFoundException {

        // The NAME segment of GET /sources/{NAME}.
        String name = request.getRouteParameter("NAME");

        // Retrieve the named source
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        // An unknown name raises ResourceNotFoundException, which process lets propagate.
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Unable to retrieve the source with name \"" + name + "\"");
        }

        // Create and fill response object.
        LOGGER.info("{API v2} Retrieved the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));
        // putAll merges the serialized source's keys straight into the response, so unlike list
        // there is no wrapping key.
        response.putAll(serializationService.toJsonObject(sourceRoot, request.getEngine(), request.getParameter("include")));

        request.renderJson(200,response);
    }

    /**
     * Execute PUT /sources/{ORIGINAL_NAME}
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    private void update(TaskActionRequest request)
        throws AdapterException, AuthenticatorException, BadRequestException, ParseException, ResourceNotFoundException {

        // The stored name used for lookup; the body may carry a different name to rename the
        // source.
        String originalName = request.getRouteParameter("ORIGINAL_NAME");

        // Retrieve the named source
        SourceRoot sourceRoot = sourceRootService.retrieve(originalName);

        // The source must exist before the body is read at all.
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + originalName + "\" was not found");
        }

        // Extract the policyRules and properties from the JSON representation
        // of the source before hydrating it, since they are handled separately
        Map<String, Object> content = request.getBodyJsonContent();
        // Another reference to content, as in create; removing the two keys keeps jsonHydrate from
        // seeing them and leaves them for the handling below.
        Map<String, Object> sourceRootObject = content;
        List<Map<String,String>> policyRules = (List<Map<String,String>>) sourceRootObject.remove("policyRules");
        Map<String,String> propertyMap = (Map<String,String>) sourceRootObject.remove("properties");

        // Create a string encrypter
        StringEncrypter encrypter = ConfigurationManager.getConfiguration().getEncrypter();

        // Check if the source name is being changed
        if (sourceRootObject.containsKey("name")) {
            String newName = (String)sourceRootObject.get("name");

            if (("-".equals(originalName)
                || "Kinetic Task".equals(originalName))
                && !StringUtils.equals(originalName, newName)) {
                throw new BadRequestException("The " + originalName + " source name cannot be changed.");
            }
        }

        // Prepare a list of policyRules that may need to be removed
        List<PolicyRule> existingPolicyRules = sourceRoot.getPolicyRules();
        List<PolicyRule> removedPolicyRules = new ArrayList<>();
        List<PolicyRule> addedPolicyRules = new ArrayList<>();

        // Prepare the existing properties and a map of the updated properties
        Map<String, SourceRootProperty> existingPropertiesMap = sourceRoot.getPropertiesMap();
        // Maps each changed property to its previous value (null for encrypted ones); only filled
        // for persisted sources and handed to sourceRootService.update.
        Map<SourceRootProperty, String> updatedProperties = new LinkedHashMap<>();

        // Hydrate the source
        sourceRootService.jsonHydrate(sourceRoot, sourceRootObject);


        // Look up the policyRules and attach them
        List<PolicyRule> appliedPolicyRules = new ArrayList<>();

        // An absent policyRules key keeps the existing rules; a present list, even an empty one,
        // replaces them, and any unknown rule aborts with BadRequest.
        if (policyRules == null) {
            appliedPolicyRules = existingPolicyRules;
        } else {
            for (Map<String,String> appliedPolicyRule : policyRules) {
                PolicyRule policyRule = policyRuleService.retrieve(appliedPolicyRule.get("type"), appliedPolicyRule.get("name"));
                if (policyRule == null) {
                    throw new BadRequestException("A policy rule named \"" + appliedPolicyRule.get("name") + "\" was not found.");
                }
                appliedPolicyRules.add(policyRule);
            }
        }
        sourceRoot.setPolicyRules(appliedPolicyRules);

        // Rules are compared by name only, ignoring type. Example: existing {A, B} and applied {B,
        // C} give added {C} here and removed {A} in the next loop. When policyRules was absent,
        // both lists are the same, so neither loop finds anything.
        for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
            boolean hasPolicyRule = false;
            for (PolicyRule existingPolicyRule : existingPolicyRules) {
                if (existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    hasPolicyRule = true;
                    break;
                }
            }
            if(!hasPolicyRule) {
                addedPolicyRules.add(appliedPolicyRule);
            }
        }

        // Mirror of the loop above: existing rules whose name is missing from the applied list are
        // queued for removal.
        for (PolicyRule existingPolicyRule : existingPolicyRules) {
            boolean hasPolicyRule = false;
            for (PolicyRule appliedPolicyRule : appliedPolicyRules) {
                if (existingPolicyRule.getName().equals(appliedPolicyRule.getName())) {
                    hasPolicyRule = true;
                    break;
                }
            }
            if(!hasPolicyRule) {
                removedPolicyRules.add(existingPolicyRule);
            }
        }


        // If the JSON representation's properties are null then preserve the
        // source's existing properties, otherwise configure the hydrated
        // source's properties.
        if (propertyMap == null) {
            // No properties in the body: every stored property is kept, and encrypted ones are
            // read and set again through the encrypter before saving.
            existingPropertiesMap.values().stream().forEach(property -> {
                if (property.isEncrypted()) {
                    property.setValue(property.getValue(encrypter),encrypter);
                }
            });
            sourceRoot.setProperties(new ArrayList(existingPropertiesMap.values()));
        } else {
            List<SourceRootProperty> appliedProperties = new ArrayList<>();
            // Driven by the configurable properties of the type after hydration, so stored
            // properties whose names are no longer configurable are left out of the saved list.
            for (ConfigurableProperty configurableProperty : sourceRootService.getConfigurableProperties(sourceRoot.getType())) {
                String name = configurableProperty.getName();
                String type = configurableProperty.isSensitive() ? "Encrypted" : "Plaintext";
                String oldValue = null;
                String newValue = null;

                // A stored property is reused; otherwise a new one is built with a null value, the
                // type computed above and the required flag.
                SourceRootProperty property = existingPropertiesMap.get(name);
                if (property != null) {
                    // Retrieve the value from the old property
                    oldValue = property.isEncrypted() ? property.getValue(encrypter) : property.getValue();
                    // Empty strings are normalized to null so that "" and null count as equal in
                    // the comparison below.
                    if ("".equals(oldValue)) {
                        oldValue = null;
                    }
                } else {
                    property = new SourceRootProperty(sourceRoot,name,oldValue,type,configurableProperty.isRequired(),encrypter);
                }

                // A key present in the body overrides the value, and an empty string there clears
                // it to null.
                if (propertyMap.containsKey(name)) {
                    newValue = propertyMap.get(name);

                    if ("".equals(newValue)) {
                        newValue = null;
                    }

                    if (property.isEncrypted()) {
                        property.setValue(newValue,encrypter);
                    } else {
                        property.setValue(newValue);
                    }

                    // Changes are recorded only when the source already has an id. Example:
                    // plaintext "a" to "b" records (property, "a"); "b" to "" records (property,
                    // "b"); an encrypted change always records null.
                    if (!StringUtils.equals(newValue,oldValue)) {
                        if (property.isEncrypted()) {
                            if (sourceRoot.getId() != null) {
                                updatedProperties.put(property,null);
                            }
                        } else {
                            if (sourceRoot.getId() != null) {
                                updatedProperties.put(property,oldValue);
                            }
                        }
                    }
                } else {
                    // get the current value of the property and re-store it
                    if (property.isEncrypted()) {
                        property.setValue(oldValue,encrypter);
                    } else {
                        property.setValue(oldValue);
                    }
                }

                appliedProperties.add(property);
            }
            sourceRoot.setProperties(appliedProperties);
        }

        // Update the source
        sourceRootService.update(sourceRoot,originalName,updatedProperties,addedPolicyRules,removedPolicyRules);

        // Create the response object
        LOGGER.info("{API v2} Updated the \"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));
        response.put("messageType","success");
        response.put("message","Updated source \"" + sourceRoot.getName() + "\"");

        request.renderJson(200,response);
    }

    /**
     * Execute POST /sources/{NAME}/policyRules
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ParseException
     * @throws ResourceNotFoundException
     * @throws NotFoundException
     */
    public void addPolicyRule(TaskActionRequest request)
        throws AdapterException,AuthenticatorException,ParseException,ResourceNotFoundException,NotFoundException {

        // The NAME segment of POST /sources/{NAME}/policyRules.
        String name = request.getRouteParameter("NAME");

        // Retrieve the named source
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + name + "\" was not found");
        }

        // Retrieve the policy rule type and name
        Map<String, Object> content = request.getBodyJsonContent();
        // Unlike removePolicyRule, the rule's type and name come from the JSON body rather than
        // the route.
        String policyRuleType = (String)content.get("type");
        String policyRuleName = (String)content.get("name");

        List<PolicyRule> policyRules = sourceRoot.getPolicyRules();
        boolean foundPolicyRule = false;

        // A rule matches only when both its type and its name are equal; a null type or name in
        // the body never matches.
        for (PolicyRule policyRule : policyRules) {
            if (policyRule.getType().equals(policyRuleType) && policyRule.getName().equals(policyRuleName)) {
                foundPolicyRule = true;
                break;
            }
        }

        // A rule already attached returns a 200 success message and nothing is saved.
        if (foundPolicyRule) {
            // Render a message indicating that the source already contains this policy rule
            response.put("messageType","success");
            response.put("message","Source \"" + sourceRoot.getName()
                               + "\" already contains the policy rule named \"" + policyRuleName
                               + "\" for the \"" + policyRuleType + "\" type.");

            request.renderJson(200,response);
        } else {
            // Retrieve the new policy rule
            PolicyRule addedPolicyRule = policyRuleService.retrieve(policyRuleType,policyRuleName);

            // Fail if the policy rule does not exist
            if (addedPolicyRule == null) {
                // An unknown rule is reported as NotFoundException, which process lets propagate.
                throw new NotFoundException("Source \"" + name + "\" does not contain a " +
                                   "policy rule named \"" + policyRuleName
                                   + "\" for the \"" + policyRuleType + "\" type.");
            }
            // Appended to the list returned by getPolicyRules, and then set back on the source.
            policyRules.add(addedPolicyRule);

            sourceRoot.setPolicyRules(policyRules);

            List<PolicyRule> addedPolicyRules = new ArrayList<>();
            addedPolicyRules.add(addedPolicyRule);
            // Every property value is read and set again (encrypted ones through the request's
            // encrypter), with "" normalized to null, before update saves the source.
            for (SourceRootProperty property : sourceRoot.getProperties()) {
                String oldValue = property.isEncrypted() ? property.getValue(request.getEncrypter()) : property.getValue();
                if ("".equals(oldValue)) {
                    oldValue = null;
                }

                if (property.isEncrypted()) {
                    property.setValue(oldValue,request.getEncrypter());
                } else {
                    property.setValue(oldValue);
                }
            }

            // The update carries no property changes, the one added rule and no removals, and the
            // current name as the original name.
            sourceRootService.update(sourceRoot, sourceRoot.getName(), new LinkedHashMap<>(), addedPolicyRules, new ArrayList<>());

            // Render a response indicating the the policy rule was added
            LOGGER.info("{API v2} Added the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule to the \""
                + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));
            response.put("messageType","success");
            response.put("message","Added the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule to the \"" + sourceRoot.getName() + "\" source");

            request.renderJson(200,response);
        }
    }

    /**
     * Execute DELETE /sources/{NAME}/policyRules/{POLICY_RULE_TYPE}/{POLICY_RULE_NAME}
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ParseException
     * @throws ResourceNotFoundException
     */
    public void removePolicyRule(TaskActionRequest request)
        throws AdapterException,AuthenticatorException,ParseException,ResourceNotFoundException {

        String name = request.getRouteParameter("NAME");

        // Retrieve the named source
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + name + "\" was not found");
        }

        // Retrieve the policy rule type and name
        String policyRuleType = request.getRouteParameter("POLICY_RULE_TYPE");
        String policyRuleName = request.getRouteParameter("POLICY_RULE_NAME");

        List<PolicyRule> policyRules = sourceRoot.getPolicyRules();
        PolicyRule removedPolicyRule = null;

        // Only the first rule matching both type and name is removed.
        for (PolicyRule policyRule : policyRules) {
            if (policyRule.getType().equals(policyRuleType) && policyRule.getName().equals(policyRuleName)) {
                removedPolicyRule = policyRule;
                break;
            }
        }

        if (removedPolicyRule != null) {
            // Removed by object reference from the list returned by getPolicyRules.
            policyRules.remove(removedPolicyRule);

            sourceRoot.setPolicyRules(policyRules);

            List<PolicyRule> removedPolicyRules = new ArrayList<>();
            removedPolicyRules.add(removedPolicyRule);

            // Same re-store of every property value as in addPolicyRule, needed before update
            // saves the source.
            for (SourceRootProperty property : sourceRoot.getProperties()) {
                String oldValue = property.isEncrypted() ? property.getValue(request.getEncrypter()) : property.getValue();
                if ("".equals(oldValue)) {
                    oldValue = null;
                }

                if (property.isEncrypted()) {
                    property.setValue(oldValue,request.getEncrypter());
                } else {
                    property.setValue(oldValue);
                }
            }

            // The update carries no property changes, no added rules and the single removed rule.
            sourceRootService.update(sourceRoot, sourceRoot.getName(), new LinkedHashMap<>(), new ArrayList<>(), removedPolicyRules);

            // Render a response indicating the the policy rule was removed
            LOGGER.info("{API v2} Removed the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule from the "
                + "\"" + sourceRoot.getName() + "\" source" + getOriginatorInfo(request));
            response.put("messageType","success");
            response.put("message","Removed the \"" + policyRuleType + " :: " + policyRuleName + "\" policy rule from the \"" + sourceRoot.getName() + "\" source");

            request.renderJson(200,response);
        } else {
            // Render a message indicating that the source does not contain
            // a policy rule with the specified name
            response.put("messageType","success");
            response.put("message","Source \"" + sourceRoot.getName()
                               + "\" does not contain a policy rule named \"" + policyRuleName
                               + "\" for the \"" + policyRuleType + "\" type.");

            request.renderJson(200,response);
        }
    }

    /**
     * Runs the service's validation on the named source. Success renders a 200 message; a
     * ConfigurationValidationException is logged at info and rethrown as BadRequest with the code
     * "invalid_source", and any other exception propagates.
     */
    private void validate(TaskActionRequest request)
        throws AdapterException, BadRequestException, ResourceNotFoundException {
        String name = request.getRouteParameter("NAME");

        // Retrieve the named source
        SourceRoot sourceRoot = sourceRootService.retrieve(name);

        // An unknown name raises ResourceNotFoundException before validation runs.
        if (sourceRoot == null) {
            throw new ResourceNotFoundException("Source \"" + name + "\" was not found");
        }

        try {
            sourceRootService.validate(sourceRoot);

            // Render a success message
            response.put("messageType","success");
            response.put("message","Source \"" + sourceRoot.getName() + "\" successful validation");

            request.renderJson(200,response);
        } catch (SourceConsumer.ConfigurationValidationException e) {
            LOGGER.info("{API v2} Failed to validate source \"" + sourceRoot.getName() + "\"",e);
            throw new BadRequestException(
                "Source \"" + sourceRoot.getName() + "\" source failed validation: " + e.getMessage(),
                e, "invalid_source");
        }
    }
}
