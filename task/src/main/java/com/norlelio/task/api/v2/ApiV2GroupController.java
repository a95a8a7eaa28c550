/*
 * Serves the group resource: process first copies the group, user and serialization services from
 * the request into fields, rejects the call when the console access check returns any denial
 * reasons, then dispatches by method and path to exactly one handler. Each handler reads route
 * parameters, query parameters or a JSON body, looks up groups by name and users by login ID
 * through the services, applies the change, logs it with originator info, fills the response map
 * and renders it as JSON with status 200. Unknown groups or users surface as
 * ResourceNotFoundException, and unparseable paging values as BadRequestException.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Group;
import com.norlelio.task.models.User;
import com.norlelio.task.services.GroupService;
import com.norlelio.task.services.UserService;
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
 * Controller for API calls dealing with Task Groups.
 */
public class ApiV2GroupController extends TaskBaseServlet {

    public static final Logger LOGGER = LogManager.getLogger(ApiV2GroupController.class);
    /**
     * Base path that every route pattern matched in process begins with.
     */
    public static final String RESOURCE_ROUTE = "/groups";

    /**
     * The three service fields are assigned at the start of process and read directly by every
     * handler, so handlers only work when reached through process.
     */
    private GroupService groupService;
    private UserService userService;
    private ApiV2SerializationService serializationService;
    /**
     * Holds the keys of the JSON reply; LinkedHashMap keeps them in the order the handlers put
     * them.
     */
    private final Map<String, Object> response = new LinkedHashMap<>();

    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Initialize various members
        this.groupService = request.getGroupService();
        this.userService = request.getUserService();
        this.serializationService = request.getApiV2SerializationService();

        // Check access with ksl
        List<String> reasonsForDenial = evaluateKsl(Consoles.GROUPS, request);
        // Any reason at all denies the call, with every reason joined one per line into the
        // forbidden message; this runs before routing so no handler is reached when access is
        // refused.
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Route the request
        if (request.routeMatches("GET /groups")) {
            list(request);
        } else if (request.routeMatches("POST /groups")) {
            create(request);
        } else if (request.routeMatches("DELETE /groups/{NAME}")) {
            delete(request);
        } else if (request.routeMatches("GET /groups/{NAME}")) {
            show(request);
        } else if (request.routeMatches("PUT /groups/{ORIGINAL_NAME}")) {
            update(request);
        } else if (request.routeMatches("POST /groups/{NAME}/users")) {
            addUser(request);
        } else if (request.routeMatches("DELETE /groups/{NAME}/users/{LOGIN_ID}")) {
            removeUser(request);
        } else {
            // Reached when no pattern matched the method and path, for example PATCH /groups.
            throw new NotFoundException("Unknown API call: " + request.getMethod() + " " + request.getRequestUri());
        }
    }

    /**
     * Retrieves a list of all Groups, respecting a limit and offset if specified.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws BadRequestException
     */
    private void list(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, BadRequestException
    {
        // A null limit means no limit clause is sent and the reply reports limit as null; offset
        // reports 0 when absent even though no offset clause is added then.
        Integer limit = null;
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<>();

        if (request.getParameter("limit") != null) {
            try {
                // A value such as "ten" raises NumberFormatException, which is rethrown as a bad
                // request; the clause is added only after a successful parse.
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

        // With no paging parameters the clause array is empty; for ?limit=10&offset=20 it holds
        // limit(10) then offset(20), in that order.
        RecordList<Group> groups = groupService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        LOGGER.info("{API v2} Listing groups" + getOriginatorInfo(request));

        // The reply echoes the paging values used, and the include parameter is passed on
        // unchanged, null when absent.
        response.put("count", groups.count());
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("groups", serializationService.toJsonObject(groups, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Retrieves the Group with the given name.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     */
    private void show(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException
    {
        String name = request.getRouteParameter("NAME");
        // retrieve yields null for an unknown name, which is turned into a not-found error below.
        Group group = groupService.retrieve(name);

        if (group == null) {
            throw new ResourceNotFoundException("Unable to retrieve the group named \"" + name + "\"");
        }

        LOGGER.info("{API v2} Retrieved group \"" + group.getName() + "\"" + getOriginatorInfo(request));
        // putAll merges the serialized group's top-level keys straight into the reply rather than
        // nesting them under one key.
        response.putAll(serializationService.toJsonObject(group, request.getParameter("include")));
        request.renderJson(200, response);
    }

    /**
     * Creates a new group.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ParseException
     */
    private void create(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ParseException
    {
        Group group = new Group();
        
        Map<String, Object> content = request.getBodyJsonContent();
        // The users entry is removed from the body before hydration so jsonHydrate sees only the
        // group's own fields; each entry is read as a map carrying a loginId string.
        List<Map<String, Object>> userContent = (List)content.remove("users");
        groupService.jsonHydrate(group, content);

        // Adds any valid users to the group (invalid users are ignored)
        List<User> users = new ArrayList<>();
        if (userContent != null) {
            for (Map<String, Object> userEntry : userContent) {
                // Entries whose loginId matches no stored user are dropped, so users
                // [{"loginId":"a"},{"loginId":"zz"}] with only a stored yields a one-member group.
                User user = userService.retrieve((String)userEntry.get("loginId"));
                if (user != null) {
                    users.add(user);
                }
            }
        }
        // The list is set even when empty, so a body with no users key creates a group with no
        // members.
        group.setUsers(users);

        groupService.create(group);
        LOGGER.info("{API v2} Created group \"" + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Created group \"" + group.getName() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Deletes the Group with the given name.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     */
    private void delete(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException
    {
        String name = request.getRouteParameter("NAME");
        // Looking the group up first turns an unknown name into a not-found error before any
        // delete is attempted.
        Group group = groupService.retrieve(name);

        if (group == null) {
            throw new ResourceNotFoundException("Unable to retrieve the group with name \"" + name + "\"");
        }

        groupService.delete(group);
        LOGGER.info("{API v2} Deleted group \"" + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Deleted group \"" + group.getName() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Updates the Group name and the users that are members of the group.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     * @throws ParseException
     */
    private void update(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException
    {
        String originalName = request.getRouteParameter("ORIGINAL_NAME");
        // The group is found by the name in the path because the body may carry a new name.
        Group group = groupService.retrieve(originalName);

        if (group == null) {
            throw new ResourceNotFoundException("Group \""+originalName+"\" was not found");
        }


        Map<String, Object> content = request.getBodyJsonContent();
        Map<String, Object> groupObject = content;
        // As in create, users is taken out of the body before jsonHydrate so only the group's own
        // fields are hydrated.
        List<Map<String, Object>> userContent = (List)groupObject.remove("users");
        // Taken before setUsers below, so it refers to the membership as retrieved.
        List<User> existingUsers = group.getUsers();
        List<User> addedUsers = new ArrayList<>();
        List<User> removedUsers = new ArrayList<>();
        groupService.jsonHydrate(group, groupObject);

        // Adds any valid users to the group (invalid users are ignored)
        List<User> appliedUsers = new ArrayList<>();
        if (userContent != null) {
            for (Map<String, Object> userEntry : userContent) {
                User user = userService.retrieve((String)userEntry.get("loginId"));
                if (user != null) {
                    appliedUsers.add(user);
                }
            }
            // Membership is replaced only when users is present in the body; an omitted key leaves
            // the retrieved members on the group, while an empty array clears them.
            group.setUsers(appliedUsers);
        }

        // Finds out which users were added.
        for (User appliedUser : appliedUsers) {
            boolean member = false;
            for (User existingUser : existingUsers) {
                if (existingUser.getLoginId().equals(appliedUser.getLoginId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                addedUsers.add(appliedUser);
            }
        }

        // Finds out which users were removed.
        for (User existingUser : existingUsers) {
            boolean member = false;
            for (User appliedUser : appliedUsers) {
                if (existingUser.getLoginId().equals(appliedUser.getLoginId())) {
                    member = true;
                    break;
                }
            }
            if (!member) {
                removedUsers.add(existingUser);
            }
        }
        
        // originalName is passed alongside the hydrated group so the stored record can be located
        // even when the body renamed it; the log and message then use the new name.
        groupService.update(group, originalName);
        LOGGER.info("{API v2} Updated group \"" + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Updated group \"" + group.getName() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Adds a User to a Group.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     * @throws ParseException
     */
    private void addUser(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException
    {
        String name = request.getRouteParameter("NAME");
        Group group = groupService.retrieve(name);

        if (group == null) {
            throw new ResourceNotFoundException("Group \""+name+"\" was not found");
        }

        Map<String, Object> content = request.getBodyJsonContent();
        // A missing loginId is reported with the same not-found exception type as an unknown group
        // or user.
        String loginId = (String)content.get("loginId");
        if (loginId == null) {
            throw new ResourceNotFoundException("User loginId must be provided");
        }
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("User \""+loginId+"\" was not found");
        }

        groupService.addUser(group, user);
        LOGGER.info("{API v2} Added user \"" + loginId + "\" to group \"" + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Added user \"" + user.getLoginId() + "\" to group \"" + group.getName() + "\".");
        request.renderJson(200, response);
    }

    /**
     * Removes a User from a Group.
     * @param request
     * @throws AdapterException
     * @throws AuthenticatorException
     * @throws ResourceNotFoundException
     * @throws ParseException
     */
    private void removeUser(TaskActionRequest request)
            throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException
    {
        String name = request.getRouteParameter("NAME");
        Group group = groupService.retrieve(name);

        if (group == null) {
            throw new ResourceNotFoundException("Group \""+name+"\" was not found");
        }

        // Unlike addUser, the login ID comes from the path, so no request body is read here.
        String loginId = request.getRouteParameter("LOGIN_ID");
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("User \""+loginId+"\" was not found");
        }

        groupService.removeUser(group, user);
        LOGGER.info("{API v2} Removed user \"" + loginId + "\" from group \"" + group.getName() + "\"" + getOriginatorInfo(request));
        response.put("messageType", "success");
        response.put("message", "Removed user \"" + user.getLoginId() + "\" from group \"" + group.getName() + "\".");
        request.renderJson(200, response);
    }
}
