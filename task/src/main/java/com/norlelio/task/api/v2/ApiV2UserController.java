package com.norlelio.task.api.v2;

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
 * This controller handles the CRUD operations for the users API.
 * 
 * See the API specification for details about how to perform any of the
 * supported operations.
 */
public class ApiV2UserController extends TaskBaseServlet {
    // Public constants
    public static final Logger LOGGER = LogManager.getLogger(ApiV2UserController.class);
    public static final String RESOURCE_ROUTE = "/users";
    
    // Instance variables
    private GroupService groupService;
    private UserService userService;
    private ApiV2SerializationService serializationService;
    /**
     * Each handler adds its output to this map and renders it as the JSON body.
     */
    private final Map<String,Object> response = new LinkedHashMap<>();
    
    /**
     * The services are fetched from the request before dispatch, and the console permission check
     * runs before routing, so a denied caller gets a forbidden error even for an unknown route.
     */
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Retrieve the services that are commonly used among requests
        groupService = request.getGroupService();
        userService = request.getUserService();
        serializationService = request.getApiV2SerializationService();
        
        // First confirm that the user has permission to view this console
        List<String> reasonsForDenial = evaluateKsl(Consoles.USERS,request);
        
        // If we got back a list of reasons, then throw an exception
        if (reasonsForDenial.size() > 0) {
            // All denial reasons are reported, one per line.
            throw new ForbiddenException(StringUtils.join(reasonsForDenial,"\n"));
        }
        
        // If we didn't deny the permission, then continue on processing the
        // resource request
        if (request.routeMatches("GET /users")) {   
            list(request);
        } else if (request.routeMatches("POST /users")) {   
            create(request);
        } else if (request.routeMatches("DELETE /users/{LOGIN_ID}")) {   
            delete(request);
        } else if (request.routeMatches("GET /users/{LOGIN_ID}")) {   
            show(request);
        } else if (request.routeMatches("PUT /users/{ORIGINAL_LOGIN_ID}")) {       
            update(request);
        } else {
            throw new NotFoundException(
                "Unknown API call: "+request.getMethod()+" "+request.getRequestUri()
            );
        }
    }
    
    private void create(TaskActionRequest request) throws AdapterException, ParseException {
        User user = new User();
        Map<String,Object> content = request.getBodyJsonContent();
        
        // Pull out the related groups as well as the supplied password
        List<Map<String,Object>> groupContent = (List<Map<String,Object>>)content.remove("groups");
        // A missing or empty password becomes an empty string, so the created user always has a
        // non-null password.
        String password = StringUtils.defaultIfEmpty((String)content.remove("password"),"");
        
        // Pass this along to be hydrated
        userService.jsonHydrate(user,content);
        
        List<Group> groups = new ArrayList<>();
        if (groupContent != null) {
            for (Map<String,Object> groupEntry : groupContent) {
                // Group names that do not resolve are dropped silently rather than failing the
                // request.
                Group group = groupService.retrieve((String)groupEntry.get("name"));

                // If we were able to retrieve the group, then add it to the list
                // of groups to be associated to the user
                if (group != null) {
                    groups.add(group);
                }
            }
        }
        
        user.setGroups(groups);
        user.setPassword(password);
        
        // Attempt to create the user
        userService.create(user);
            
        // Render a success message
        response.put("messageType", "success");
        response.put("message", "Created user \""+user.getLoginId()+"\".");
        request.renderJson(200, response);
    }

    private void delete(TaskActionRequest request) throws AdapterException, ResourceNotFoundException {
        String loginId = request.getRouteParameter("LOGIN_ID");
                
        // Retrieve based on route
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("Unable to retrieve the user with loginId \""+loginId+"\"");
        }

        // Delete and render a response
        userService.delete(user);
        response.put("messageType", "success");
        response.put("message", "Deleted user \""+user.getLoginId()+"\".");
        request.renderJson(200, response);
    }
    
    private void list(TaskActionRequest request) throws AdapterException, BadRequestException {
        // Without a limit parameter, no limit clause is added and the response reports a null
        // limit.
        Integer limit = null;
        // Offset is reported as 0 when absent, but no offset clause is added in that case.
        Integer offset = 0;
        List<Clause> kqlClauses = new ArrayList<>();
        
        // Handle limiting the result count
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
            } catch (NumberFormatException exception) {
                throw new BadRequestException("The limit parameter must be a positive whole number",exception);
            }
            // The parsed value is passed as is; zero or negative numbers are not rejected here.
            kqlClauses.add(Clause.limit(limit));
        }
        
        // Handle result set offset
        if (request.getParameter("offset") != null) {
            try {
                offset = Integer.parseInt(request.getParameter("offset"));
            } catch (NumberFormatException exception) {
                throw new BadRequestException("The offset parameter must be a positive whole number",exception);
            }
            kqlClauses.add(Clause.offset(offset));
        }

        // Retrieve based on search options
        RecordList<User> users = userService.search(
            kqlClauses.toArray(new Clause[kqlClauses.size()])
        );

        // Set the values for the response
        response.put("count", users.count());
        response.put("limit", limit);
        response.put("offset", offset);
        response.put("users",serializationService.toJsonObject(users,request.getParameter("include")));
        
        // Ouput the results
        request.renderJson(200, response);
    }
    
    private void show(TaskActionRequest request) throws AdapterException, ResourceNotFoundException {
        String loginId = request.getRouteParameter("LOGIN_ID");
        
        // Retrieve based on route
        User user = userService.retrieve(loginId);
        if (user == null) {
            throw new ResourceNotFoundException("Unable to retrieve the user with login ID \""+loginId+"\"");
        }

        // Render a response
        response.putAll(serializationService.toJsonObject(user,request.getParameter("include")));
        request.renderJson(200, response);
    }
    
    private void update(TaskActionRequest request)
        throws AdapterException, ResourceNotFoundException, ParseException
    {
        String originalLoginId = request.getRouteParameter("ORIGINAL_LOGIN_ID");
        // The user is looked up by the login ID from the route, because the body may rename the
        // user.
        User user = userService.retrieve(originalLoginId);
        if (user == null) {
            throw new ResourceNotFoundException("User \""+originalLoginId+"\" was not found");
        }
        
        Map<String,Object> content = request.getBodyJsonContent();
        // This is the same map as the body, so the removals below change the parsed body content.
        Map<String,Object> userObject = content;
        
        // Pull out the related groups as well as the supplied password
        List<Map<String,Object>> groupContent = (List<Map<String,Object>>)userObject.remove("groups");
        // Unlike create, a missing password stays null and leaves the current password untouched,
        // while an empty string is still applied.
        String password = (String)userObject.remove("password");
        
        // Assemble lists of what the groups used to be and will be for this user
        List<Group> existingGroups = user.getGroups();
        List<Group> addedGroups = new ArrayList<>();
        List<Group> removedGroups = new ArrayList<>();

        // Pass this along to be hydrated
        userService.jsonHydrate(user,userObject);
        
        List<Group> appliedGroups = new ArrayList<>();
        if (groupContent != null) {
            for (Map<String,Object> groupEntry : groupContent) {
                Group group = groupService.retrieve((String)groupEntry.get("name"));

                // If we were able to retrieve the group, then add it to the list
                // of groups to be associated to the user
                if (group != null) {
                    appliedGroups.add(group);
                }
            }

            user.setGroups(appliedGroups);
        } else {
            // Groups left out of the request stay as they are
            appliedGroups.addAll(existingGroups);
        }
        
        // Compute the list of which groups were added/removed
        for (Group appliedGroup : appliedGroups) {
            boolean hasGroup = false;
            for (Group existingGroup : existingGroups) {
                if (existingGroup.getName().equals(appliedGroup.getName())) {
                    hasGroup = true;
                    break;
                }
            }
            if (!hasGroup) {
                addedGroups.add(appliedGroup);
            }
        }
        
        for (Group existingGroup : existingGroups) {
            boolean hasGroup = false;
            for (Group appliedGroup : appliedGroups) {
                if (existingGroup.getName().equals(appliedGroup.getName())) {
                    hasGroup = true;
                    break;
                }
            }
            if (!hasGroup) {
                removedGroups.add(existingGroup);
            }
        }        
        
        // If a password was supplied, then set it on the user
        if (password != null) {
            user.setPassword(password);
        }
        
        // Attempt to update the user
        userService.update(user,originalLoginId,addedGroups,removedGroups);
            
        // Render a success message
        response.put("messageType", "success");
        response.put("message", "Updated user \""+user.getLoginId()+"\".");
        request.renderJson(200, response);
    }
}
