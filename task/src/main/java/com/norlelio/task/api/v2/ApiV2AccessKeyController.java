package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

/**
 * Controller for API calls dealing with Access Keys. An access key is an
 * identifier/secret pair that can be given as the login and password of a Basic
 * Authorization header; the call then acts as the identity that created the key.
 * The secret is stored encrypted and is returned in plaintext only when the key
 * is created.
 */
public class ApiV2AccessKeyController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2AccessKeyController.class);
    public static final String RESOURCE_ROUTE = "/access-keys";

    /**
     * One generator serves every generated secret across calls.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private TaskAdapter adapter;
    private ApiV2SerializationService serializationService;
    /**
     * Each handler adds its fields here and renders the whole map as the JSON body.
     */
    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        this.adapter = request.getTaskAdapter();
        this.serializationService = request.getApiV2SerializationService();

        // Check access with ksl
        List<String> reasonsForDenial = evaluateKsl(Consoles.SETUP, request);
        // Access is checked before routing, so a caller without setup console access gets 403 even
        // for an unknown route. All denial reasons are joined, one per line.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Route the request
        if (request.routeMatches("GET " + RESOURCE_ROUTE)) {
            list(request);
        } else if (request.routeMatches("POST " + RESOURCE_ROUTE)) {
            create(request);
        } else if (request.routeMatches("DELETE " + RESOURCE_ROUTE + "/{IDENTIFIER}")) {
            delete(request);
        } else if (request.routeMatches("GET " + RESOURCE_ROUTE + "/{IDENTIFIER}")) {
            show(request);
        } else if (request.routeMatches("PUT " + RESOURCE_ROUTE + "/{IDENTIFIER}")) {
            update(request);
        } else {
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Retrieves a list of all Access Keys, respecting a limit and offset if specified.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     */
    private void list(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        Integer limit = null;
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<>();
        // Ordering by identifier gives limit and offset a fixed sequence to page through.
        kqlClauses.add(Clause.orderBy(AccessKey.IDENTIFIER.ascending));

        // A limit clause is added only when the parameter is given; otherwise none is sent and the
        // response reports limit as null. A value such as "ten" or "1.5" gives 400.
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The limit parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.limit(limit));
        }
        // Without the parameter no offset clause is sent, yet the response still reports offset 0.
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException e) {
                throw new BadRequestException("The offset parameter must be a positive whole number", e);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        RecordList<AccessKey> accessKeys = adapter.retrieveList(AccessKey.class, kqlClauses.toArray(new Clause[kqlClauses.size()]));
        LOGGER.info("{API v2} Listing access keys" + getOriginatorInfo(request));

        response.put("count", accessKeys.count());
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("accessKeys", serializationService.toJsonObject(accessKeys, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Retrieves the Access Key with the given identifier (never its secret).
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        AccessKey accessKey = retrieve(request.getRouteParameter("IDENTIFIER"));

        LOGGER.info("{API v2} Retrieved access key \"" + accessKey.getIdentifier() + "\"" + getOriginatorInfo(request));
        response.putAll(serializationService.toJsonObject(accessKey, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Creates a new Access Key from the "identifier", "secret" and "description"
     * properties of the body. A missing identifier or secret is generated. The
     * response holds the secret in plaintext; it cannot be retrieved afterwards.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     * @throws ParseException
     */
    private void create(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException, ParseException
    {
        Map<String, Object> content = request.getBodyJsonContent();

        String identifier = (String)content.get("identifier");
        // A blank or absent identifier is replaced by a random UUID, which still goes through the
        // same validation as a supplied one.
        if (StringUtils.isBlank(identifier)) {
            identifier = UUID.randomUUID().toString();
        }
        validateIdentifier(identifier);

        String secret = (String)content.get("secret");
        // A blank or absent secret becomes 32 random bytes in URL-safe Base64 without padding: 256
        // bits at 6 bits per character gives 43 characters.
        if (StringUtils.isBlank(secret)) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }

        AccessKey accessKey = new AccessKey();
        accessKey.setIdentifier(identifier);
        accessKey.setDescription((String)content.get("description"));
        // The secret is handed over with the request's encrypter; the plaintext stays in this
        // local variable only for the response below.
        accessKey.setSecret(secret, request.getEncrypter());

        adapter.save(accessKey);
        LOGGER.info("{API v2} Created access key \"" + accessKey.getIdentifier() + "\"" + getOriginatorInfo(request));

        Map<String, Object> accessKeyObject = serializationService.toJsonObject(accessKey, request.getParameter("include"));
        // The plaintext secret is put into the serialized map by hand here; show and list never
        // add it.
        accessKeyObject.put("secret", secret);
        response.put("accessKey", accessKeyObject);
        response.put("messageType", "success");
        response.put("message", "Created access key \"" + accessKey.getIdentifier() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Updates the identifier and/or the description of the Access Key with the
     * given identifier. The secret cannot be changed (a new key must be created).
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
        String originalIdentifier = request.getRouteParameter("IDENTIFIER");
        AccessKey accessKey = retrieve(originalIdentifier);

        Map<String, Object> content = request.getBodyJsonContent();
        if (content.containsKey("identifier")) {
            String identifier = (String)content.get("identifier");
            // Validation runs only when the identifier changes, since re-sending the current
            // identifier would otherwise fail the uniqueness check against the key itself. A
            // present null or blank identifier counts as a change and is rejected as blank.
            if (!StringUtils.equals(identifier, accessKey.getIdentifier())) {
                validateIdentifier(identifier);
                accessKey.setIdentifier(identifier);
            }
        }
        // A present description key replaces the value, so an explicit null clears it; an absent
        // key leaves it as is.
        if (content.containsKey("description")) {
            accessKey.setDescription((String)content.get("description"));
        }

        adapter.save(accessKey);
        LOGGER.info("{API v2} Updated access key \"" + accessKey.getIdentifier() + "\"" + getOriginatorInfo(request));
        // The route identifier is the old one, so a second line records a rename.
        if (!StringUtils.equals(originalIdentifier, accessKey.getIdentifier())) {
            LOGGER.info("{API v2} The access key identifier was changed from \"" + originalIdentifier
                + "\" to \"" + accessKey.getIdentifier() + "\"" + getOriginatorInfo(request));
        }
        response.put("messageType", "success");
        response.put("message", "Updated access key \"" + accessKey.getIdentifier() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Deletes the Access Key with the given identifier.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     */
    private void delete(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        // Looking the key up by identifier first turns an unknown identifier into 404 before the
        // delete, which goes by internal id.
        AccessKey accessKey = retrieve(request.getRouteParameter("IDENTIFIER"));

        adapter.delete(AccessKey.class, accessKey.getId());
        LOGGER.info("{API v2} Deleted access key \"" + accessKey.getIdentifier() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Deleted access key \"" + accessKey.getIdentifier() + "\".");
        request.renderJson(200, response);
    }

    private AccessKey retrieve(String identifier) throws AdapterException, ResourceNotFoundException {
        AccessKey accessKey = adapter.retrieve(AccessKey.class, AccessKey.IDENTIFIER.equalTo(identifier));
        if (accessKey == null) {
            throw new ResourceNotFoundException("Unable to retrieve the access key with identifier \"" + identifier + "\"");
        }
        return accessKey;
    }

    /**
     * An identifier is the login part of a Basic Authorization header, so it cannot
     * contain a colon, and it must be unique.
     */
    private void validateIdentifier(String identifier) throws AdapterException, BadRequestException {
        if (StringUtils.isBlank(identifier)) {
            throw new BadRequestException("The access key identifier cannot be blank.");
        }
        if (identifier.contains(":")) {
            throw new BadRequestException("The access key identifier cannot contain a colon.");
        }
        if (adapter.retrieve(AccessKey.class, AccessKey.IDENTIFIER.equalTo(identifier)) != null) {
            throw new BadRequestException("An access key with the identifier \"" + identifier + "\" already exists.",
                null, "uniqueness_violation");
        }
    }
}
