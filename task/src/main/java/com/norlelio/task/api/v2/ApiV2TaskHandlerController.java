/*
 * Serves the v2 REST routes under /handlers. These routes list installed or integrated handlers
 * and list missing ones. They show one handler with its durations and usage, stream its package,
 * update its fields, categories and properties, and delete it. They also install a package sent as
 * a multipart upload or fetched from a URL. process copies the category, handler and serialization
 * services off the request into fields, checks access, then dispatches on method and path to one
 * private method per route. The route methods read those fields, so they depend on process having
 * run first; most of them fill the response map and render it as JSON with status 200.
 */
package com.norlelio.task.api.v2;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ForbiddenException;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.RecordList;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskHandlerProperty;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.TaskHandlerService;
import com.norlelio.task.web.Consoles;
import com.norlelio.task.web.TaskActionRequest;
import com.norlelio.task.web.TaskBaseServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.parser.ParseException;

public class ApiV2TaskHandlerController extends TaskBaseServlet {
    public final static Logger LOGGER = LogManager.getLogger(ApiV2TaskHandlerController.class);
    public static final String RESOURCE_ROUTE = "/handlers";
    
    /**
     * A LinkedHashMap keeps keys in insertion order, so the JSON shows them in the order the route
     * method puts them, for example count, limit, offset, handlers in list. Because the field is
     * final, the same map object is used for every call on this instance.
     */
    final private Map<String,Object> response = new LinkedHashMap<String,Object>();

    // Defining services
    private CategoryService categoryService;
    /**
     * Assigned from the request at the start of process, together with the two fields beside it;
     * they are null until process runs.
     */
    private TaskHandlerService handlerService;
    private ApiV2SerializationService serializationService;
    
    @Override
    public void process(TaskActionRequest request) throws Exception {
        // Set services
        
        categoryService = request.getCategoryService();
        handlerService = request.getTaskHandlerService();
        serializationService = request.getApiV2SerializationService();
        
        // Verify that the user can access this resource
        List<String> reasonsForDenial = evaluateKsl(Consoles.HANDLERS, request);
        // Any reason at all denies the request; the reasons are joined with newlines, so reasons
        // "a" and "b" give the message "a\nb".
        if (reasonsForDenial.size() > 0) {
            throw new ForbiddenException(StringUtils.join(reasonsForDenial, "\n"));
        }

        // Route the request
        if (request.routeMatches("GET /handlers")) {
            list(request);
        } else if (request.routeMatches("GET /handlers/missing")) {
            // This route is tested ahead of the GET /handlers/{DEFINITION_ID} route, so the
            // literal path /handlers/missing is handled here.
            listMissing(request);
        } else if (request.routeMatches("POST /handlers")) {
            upload(request);
        } else if (request.routeMatches("DELETE /handlers/{DEFINITION_ID}")) {
            delete(request);
        } else if (request.routeMatches("GET /handlers/{DEFINITION_ID}")) {
            show(request);
        } else if (request.routeMatches("GET /handlers/{DEFINITION_ID}/durations")) {
            showDurations(request);
        } else if (request.routeMatches("GET /handlers/{DEFINITION_ID}/usage")) {
            showUsage(request);
        } else if (request.routeMatches("GET /handlers/{DEFINITION_ID}/zip")) {
            download(request);
        } else if (request.routeMatches("PUT /handlers/{DEFINITION_ID}")) {
            update(request);
        } else {
            // Reached when no pattern above matched; the 404 message names both the HTTP method
            // and the request URI.
            throw new NotFoundException("Unknown API call: "+request.getMethod()+" "+request.getRequestUri());
        }
    }
    
    /**
     * Looks the handler up by definition id before deleting, so an unknown id becomes a
     * ResourceNotFoundException instead of a delete call with null.
     */
    private void delete(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        TaskHandler handler = handlerService.retrieve(definitionId);
        if (handler == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the task handler with definitionId \""+definitionId+"\""
            );
        } else {
            handlerService.delete(handler);
            // The log uses the handler's name while the JSON message uses its definition id.
            LOGGER.info("{API v2} The \""+handler.getName()+"\" handler was deleted" + getOriginatorInfo(request));
            
            response.put("messageType", "success");
            response.put("message", "Deleted task handler \""+handler.getDefinitionId()+"\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        }
    }
    
    /**
     * Same lookup and not-found rule as delete; on success the handler service writes the package
     * to the client.
     */
    private void download(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        TaskHandler handler = handlerService.retrieve(definitionId);
        
        if (handler == null) {
            throw new ResourceNotFoundException(
                "Unable to retrieve the task handler with definitionId \""+definitionId+"\""
            );
        } else {
            LOGGER.info("{API v2} Downloading the \""+handler.getName()+"\" handler" + getOriginatorInfo(request));
            // Nothing is put into the response map or rendered as JSON here; the output is
            // whatever streamHandlerPackage produces.
            handlerService.streamHandlerPackage(handler);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void list(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        // limit stays null when no limit parameter is given, and that null is reported in the
        // JSON; offset defaults to 0 and is reported even when no offset clause was added.
        Integer limit = null;
        Integer offset = 0;
        RecordList<TaskHandler> handlers;
        
        // If we are listing system handlers, bypass the handler list
        if (request.getParameters().containsKey("system")) {
            // The presence of a "system" parameter, whatever its value, selects the integrated
            // tasks; limit and offset are not read in this branch, so the count is simply the size
            // of that list.
            ArrayList<TaskHandler> systemHandlers = request.getEngine().getIntegratedTasks();
            
            handlers = new RecordList<TaskHandler>();
            handlers.addAll(systemHandlers);
            handlers.setCount(systemHandlers.size());
        } else {
            // Build up the KQL that gets appended to the query
            List<Clause> kqlClauses = new ArrayList<Clause>();
            
            if (request.getParameter("limit") != null) {
                try {
                    // Text that is not an integer, such as "ten", becomes a 400; a parsed value is
                    // added to the query as a limit clause.
                    limit = Integer.parseInt(request.getParameter("limit"));
                } catch (NumberFormatException nfe) {
                    throw new BadRequestException("The limit parameter must be a positive whole number", nfe);
                }
                kqlClauses.add(Clause.limit(limit));
            }
            if (request.getParameter("offset") != null) {
                try {
                    // Handled the same way as limit: unparsable text gives a 400, a parsed value
                    // becomes an offset clause.
                    offset = Integer.parseInt(request.getParameter("offset"));
                } catch (NumberFormatException nfe) {
                    throw new BadRequestException("The offset parameter must be a positive whole number", nfe);
                }
                kqlClauses.add(Clause.offset(offset));
            }

            // Retrieve list of handlers
            handlers = handlerService.search(kqlClauses.toArray(new Clause[kqlClauses.size()]));
        }
        
        LOGGER.info("{API v2} Listing handlers" + getOriginatorInfo(request));
        
        // Generate response
        response.put("count", handlers.count());
        response.put("limit", limit);
        response.put("offset", offset);
        // The optional "include" parameter is handed to the serializer unchanged and is null when
        // absent.
        response.put("handlers", serializationService.toJsonObject(handlers, request.getParameter("include")));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    private void listMissing(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        LOGGER.info("{API v2} Listing missing handlers" + getOriginatorInfo(request));
        // The computation is left to the handler service, which receives the request's task
        // adapter.
        response.put("missingHandlers", handlerService.listMissing(request.getTaskAdapter()));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * Installed handlers take precedence; an id missing from the store but matching an integrated
     * task is served from the engine, and a 404 is thrown only when both lookups return null.
     */
    private void show(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException {
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        TaskHandler handler = handlerService.retrieve(definitionId);
        
        // If the handler is not installed, fall back to the system handlers
        if (handler == null) {
            // Retrieve handler
            handler = request.getEngine().getIntegratedTask(definitionId);
            
            // If the handler is not found, then display 404
            if (handler == null) {
                throw new ResourceNotFoundException(
                    "Unable to retrieve the task handler with definitionId \""+definitionId+"\""
                );
            }
        }
        
        LOGGER.info("{API v2} Retrieved the \""+handler.getName()+"\" handler" + getOriginatorInfo(request));
        
        // Return the handler
        response.putAll(serializationService.toJsonObject(handler, request.getParameter("include")));
        // putAll places the serialized handler's keys at the top level of the response rather than
        // under a nested key.
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * No existence check is made here; the definition id goes straight to the service, and
     * whatever map it returns is merged into the response.
     */
    private void showDurations(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        
        LOGGER.info("{API v2} Showing durations for task handler \""+definitionId+"\"" + getOriginatorInfo(request));
        
        response.putAll(handlerService.generateDurations(request.getTaskAdapter(),definitionId));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * Like showDurations, the id is not checked here and the service's result map is merged into
     * the top level of the response.
     */
    private void showUsage(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException {
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        
        LOGGER.info("{API v2} Showing usage for task handler \""+definitionId+"\"" + getOriginatorInfo(request));
        
        response.putAll(handlerService.showUsage(request.getTaskAdapter(),definitionId));
        request.renderJson(HttpServletResponse.SC_OK, response);
    }
    
    /**
     * Applies a JSON body to an existing handler: plain fields through jsonHydrate, categories as
     * a full replacement list, and properties by name. It then passes the property changes and the
     * category additions and removals to the service in one update call.
     */
    @SuppressWarnings("unchecked")
    private void update(TaskActionRequest request) throws AdapterException, AuthenticatorException, ResourceNotFoundException, ParseException {
        // Retrieve the handler; if it does not exist, throw an error
        String definitionId = request.getRouteParameter("DEFINITION_ID");
        TaskHandler handler = handlerService.retrieve(definitionId);
        
        if (handler == null) {
            throw new ResourceNotFoundException("Task handler \""+definitionId+"\" was not found");
        } else {
            // Get the content from the body as JSON
            Map<String,Object> content = request.getBodyJsonContent();
            
            // Extract the set of categories
            Map<String,Object> handlerObject = content;
            // Removing "categories" and "properties" from the body before jsonHydrate keeps those
            // two keys out of the plain-field hydration; the casts expect a list of objects
            // carrying "name" and a map of property names to strings.
            List<Map<String, Object>> categoryContent = (List<Map<String, Object>>)handlerObject.remove("categories");
            Map<String,String> propertyMap = (Map<String, String>)handlerObject.remove("properties");
            
            // Prepare the handler
            List<Category> existingCategories = handler.getCategories();
            // existingCategories was read before setCategories, and the comparison below diffs it
            // by name against the applied list.
            List<Category> addedCategories = new ArrayList<Category>();
            List<Category> removedCategories = new ArrayList<Category>();
            // A LinkedHashMap keeps changed properties in handler order; each maps to its new
            // plain value, or to null for encrypted properties.
            Map<TaskHandlerProperty,String> updatedProperties = new LinkedHashMap<TaskHandlerProperty,String>();
            StringEncrypter encrypter = request.getEncrypter();
            
            // Update the handler object from the provided content
            handlerService.jsonHydrate(handler, handlerObject);
            
            // Create a list of categories that match the content
            List<Category> appliedCategories = new ArrayList<Category>();
            // Without a "categories" key the categories are left as they were and both diff lists
            // stay empty; an empty list instead removes every existing category.
            if (categoryContent != null) {
                for (Map<String, Object> categoryEntry : categoryContent) {
                    // Names that do not resolve to a category are skipped, so ["a","zz"] with no
                    // "zz" category applies only "a".
                    Category category = categoryService.retrieve((String) categoryEntry.get("name"));
                    if (category != null) {
                        appliedCategories.add(category);
                    }
                }
                handler.setCategories(appliedCategories);
                
                // Need to compare the existing to the list of categories to apply
                // to find the new categories and categories being removed.
                
                // Compare the json categories to the handler categories
                for (Category appliedCategory : appliedCategories) {
                    // Membership is by name. For example, existing {a, b} and applied {b, c} give
                    // added {c} here and removed {a} in the loop below.
                    boolean member = false;
                    for (Category existingCategory : existingCategories) {
                        if (existingCategory.getName().equals(appliedCategory.getName())) {
                            member = true;
                            break;
                        }
                    }
                    if (!member) {
                        addedCategories.add(appliedCategory);
                    }
                }

                // Compare the handler categories to the json categories
                for (Category existingCategory : existingCategories) {
                    boolean member = false;
                    for (Category appliedCategory : appliedCategories) {
                        if (existingCategory.getName().equals(appliedCategory.getName())) {
                            member = true;
                            break;
                        }
                    }
                    if (!member) {
                        removedCategories.add(existingCategory);
                    }
                }
            }
            
            // Apply the values from the propertyMap to the handler properties and
            // record the properties whose value changed (encrypted values are
            // recorded as null).
            for (TaskHandlerProperty property : handler.getProperties()) {
                // Encrypted values are decrypted first so old and new are compared as plain text;
                // an empty string is treated like null, so "" and an absent value count as
                // unchanged.
                String oldValue = property.isEncrypted() ? property.getValue(encrypter) : property.getValue();
                if ("".equals(oldValue)) {
                    oldValue = null;
                }
                // Only properties named in the body change; a name in the body that matches no
                // property of the handler is ignored.
                if (propertyMap != null && propertyMap.containsKey(property.getName())) {
                    String newValue = propertyMap.get(property.getName());
                    if ("".equals(newValue)) {
                        newValue = null;
                    }
                    if (property.isEncrypted()) {
                        property.setValue(newValue,encrypter);
                        if (!StringUtils.equals(oldValue,newValue)) {
                            // A changed encrypted property is recorded with a null value, so its
                            // plain text is not passed on in updatedProperties.
                            updatedProperties.put(property,null);
                        }
                    } else {
                        property.setValue(newValue);
                        if (!StringUtils.equals(oldValue,newValue)) {
                            // Example: old "x", new "y" records "y"; old null and new "" records
                            // nothing, since "" was turned into null above.
                            updatedProperties.put(property,newValue);
                        }
                    }
                } else {
                    // Properties not in the body are written back with their old value, so a
                    // stored "" is rewritten as null and an encrypted value is set again through
                    // the encrypter.
                    if (property.isEncrypted()) {
                        property.setValue(oldValue,encrypter);
                    } else {
                        property.setValue(oldValue);
                    }
                }
            }
            
            // Update the handler, updated properties, and category relationships
            handlerService.update(handler,updatedProperties,addedCategories,removedCategories);
            
            LOGGER.info("{API v2} Updated the \""+handler.getName()+"\" handler" + getOriginatorInfo(request));
            
            response.put("messageType", "success");
            response.put("message", "Updated task handler \""+handler.getDefinitionId()+"\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        }
    }
    
    /**
     * Multipart requests go to the file path; any other request must have a content type
     * containing application/json in any letter case, for example "Application/JSON;
     * charset=UTF-8", or it gets a 400.
     */
    private void upload(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, IOException {
        // If this is multipart file upload, upload the file directly
        if (ServletFileUpload.isMultipartContent(request.getServletRequest())) {
            uploadFromFile(request);
        } else {
            // Otherwise check to see if the content type is JSON
            String contentType = request.getServletRequest().getContentType();
            if (contentType == null || !contentType.toLowerCase().contains("application/json")) {
                throw new BadRequestException("Must use either \"multipart/form-data\" content type with a field named \"package\" to identity the handler zip package, or use the \"application/json\" content type with a body property named \"packageUrl\" to identity the location of the handler URL.");
            } else {
                uploadFromUrl(request);
            }
        }
    }
    
    private void uploadFromFile(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, IOException {
        // Overwriting is enabled only by force=true in any letter case; a missing or different
        // value leaves it off.
        boolean forceOverwrite = "true".equalsIgnoreCase(request.getParameter("force"));
        
        try {
            // The service is given the form field name "package" rather than a file.
            TaskHandler handler = handlerService.upload("package",forceOverwrite);
            
            LOGGER.info("{API v2} Uploaded the \""+handler.getName()+"\" handler" + getOriginatorInfo(request));
            
            response.put("messageType", "success");
            response.put("message", "Uploaded task handler \""+handler.getDefinitionId()+"\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        }  catch (TaskHandlerPackage.TaskHandlerValidationException ee) {
            // Validation failures become a 400 that carries the package's own message.
            throw new BadRequestException("The handler package was invalid: "+ee.getMessage(),ee);
        } catch (TaskHandlerPackage.DuplicateTaskHandlerException ee) {
            // A duplicate becomes a 400 tagged "uniqueness_violation", with a hint to resend with
            // force=true.
            throw new BadRequestException("" + ee.getMessage() +
                " Use the 'force=true' parameter to update the handler.", ee,
                "uniqueness_violation");
        } catch (AdapterException | IOException ee) {
            // Caught ahead of the catch-all below, so adapter and I/O failures keep their own type
            // instead of turning into a 400.
            throw ee;
        } catch (Exception ee) {
            // Any other failure is reported as a missing or unusable "package" field.
            throw new BadRequestException("The \"package\" parameter must be used to identify the handler zip package.",ee);
        }
    }
    
    /**
     * Reads packageUrl from the JSON body and checks it. It then fetches the URL over HTTP, saves
     * the body into the work directory under a new name, and installs that file through the
     * handler service.
     */
    private void uploadFromUrl(TaskActionRequest request) throws AdapterException, AuthenticatorException, BadRequestException, IOException {
        // Get the content parameters from the body
        Map<String,Object> bodyContent;
        try {
            bodyContent = request.getBodyJsonContent();
        } catch (ParseException pe) {
            // The unparsable body text is quoted back in the 400 message.
            throw new BadRequestException("Unable to parse the body content as JSON: "+request.getBodyStringContent(),pe);
        }
        
        // Validate provided url
        if (bodyContent.get("packageUrl") == null) {
            throw new BadRequestException("The \"packageUrl\" property must be used to identify the URL to the handler zip package.");
        }
        // A packageUrl that is present but not a JSON string fails this cast.
        String url = (String)bodyContent.get("packageUrl");
        try {
            URL validUrl = new URL(url);

            // Only HTTP and HTTPS urls are supported
            if (validUrl.getProtocol().startsWith("http")) {
                LOGGER.info("{API v2} Uploading handler from URL: "+validUrl.toString());
            } else {
                throw new MalformedURLException(url);
            }
        } catch (MalformedURLException e) {
            LOGGER.info("{API v2} Tried to upload a handler from an invalid URL: "+url);
            throw new BadRequestException("Tried to upload a handler from an invalid URL: "+url);            
        }
        
        // Build up the call to retrieve the file from the URL
        CloseableHttpClient proxyHttp = HttpClients.createDefault();
        HttpGet proxyRequest;
        CloseableHttpResponse proxyResponse;
        HttpEntity handlerEntity;
        
        // Call the URL and retrieve the request
        proxyRequest = new HttpGet(url);
        try {
            // An I/O failure or a status of 400 or more, for example 404, lands in the catch
            // below. The client is closed there because the try-with-resources further down is not
            // reached on that path.
            proxyResponse = proxyHttp.execute(proxyRequest);
            handlerEntity = proxyResponse.getEntity();
            // An error status answers with an error page, not the package
            if (proxyResponse.getStatusLine().getStatusCode() >= HttpServletResponse.SC_BAD_REQUEST) {
                proxyResponse.close();
                // The status line, for example "HTTP/1.1 404 Not Found", becomes the text of the
                // 400 returned to the caller.
                throw new IOException(proxyResponse.getStatusLine().toString());
            }
        } catch (IOException ee) {
            proxyHttp.close();
            LOGGER.info("{API v2} Error uploading handler from URL: "+ee.getMessage());
            throw new BadRequestException("Error uploading handler from URL: "+ee.getMessage());
        }
        
        // Build up a file of a name of the server's own to store the downloaded file
        String fileName = UUID.randomUUID() + "-" + FilenameUtils.getName(new URL(url).getPath());
        // The work directory is "work" under the configured data directory; the code does not
        // create it, so the FileOutputStream below fails if it is absent.
        String workPath = request.getConfiguration().getDataDirectory() + File.separator + "work";
        File handlerZipFile = new File(workPath + File.separator + fileName);

        boolean forceOverwrite = "true".equalsIgnoreCase(request.getParameter("force"));
        // Attempt to save the downloaded file to the temporary work directory
        try (proxyHttp; proxyResponse; FileOutputStream os = new FileOutputStream(handlerZipFile)) {
            // The try-with-resources closes the stream, then the response, then the client, in
            // reverse order of declaration, on success or exception; listing existing variables as
            // resources needs Java 9 or later.
            handlerEntity.writeTo(os);
            // Same overwrite rule as the multipart path, but the service is given the saved file.
            TaskHandler handler = handlerService.upload(handlerZipFile,forceOverwrite);

            LOGGER.info("{API v2} Uploaded the \"" + handler.getName() + "\" handler" + getOriginatorInfo(request));

            response.put("messageType", "success");
            response.put("message", "Uploaded task handler \"" + handler.getDefinitionId() + "\".");
            request.renderJson(HttpServletResponse.SC_OK, response);
        } catch (TaskHandlerPackage.TaskHandlerValidationException ee) {
            // Validation and duplicate failures map to the same 400s as in uploadFromFile;
            // AdapterException and IOException propagate as declared.
            throw new BadRequestException("The handler package was invalid: "+ee.getMessage(),ee);
        } catch (TaskHandlerPackage.DuplicateTaskHandlerException ee) {
            throw new BadRequestException("" + ee.getMessage() +
                " Use the 'force=true' parameter to update the handler.", ee,
                "uniqueness_violation");
        }
    }
}
