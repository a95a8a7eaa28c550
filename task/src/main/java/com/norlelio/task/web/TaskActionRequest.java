package com.norlelio.task.web;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.core.v1.authentication.IdentityStore;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.v2.ApiV2SerializationService;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.AccessKey;
import com.norlelio.task.models.User;
import com.norlelio.task.services.CategoryService;
import com.norlelio.task.services.ConfigService;
import com.norlelio.task.services.EncryptionKeyRotationService;
import com.norlelio.task.services.EngineService;
import com.norlelio.task.services.EnvironmentService;
import com.norlelio.task.services.GroupService;
import com.norlelio.task.services.NoticeService;
import com.norlelio.task.services.PolicyRuleService;
import com.norlelio.task.services.RunService;
import com.norlelio.task.services.SourceRootService;
import com.norlelio.task.services.TaskExceptionService;
import com.norlelio.task.services.TaskHandlerService;
import com.norlelio.task.services.TreeService;
import com.norlelio.task.services.TriggerService;
import com.norlelio.task.services.UserService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.ParseException;

/**
 * One request to a task servlet: its route, parameters and body, and the means to answer it.
 *
 * The route is the request URI after the context path and the servlet path, as sent (not decoded).
 */
public class TaskActionRequest {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final ServletContext servletContext;
    /**
     * Replaced only by a successful routeMatches; a failed attempt keeps the parameters of the
     * last match.
     */
    private Map<String,String> routeParameters = new LinkedHashMap<>();
    /**
     * Null until the body is first read; kept because the request's input stream can be read only
     * once.
     */
    private String bodyContent;

    public TaskActionRequest(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) {
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
    }

    /*----------------------------------------------------------------------------------------------
     * Routing and request info
     *--------------------------------------------------------------------------------------------*/

    public String getMethod() {
        return request.getMethod();
    }

    /** The request URI after the context path and the servlet path, never null ("" for the servlet's root). */
    public String getRoute() {
        String route = getContextRelativeUri();
        String servletPath = StringUtils.defaultString(request.getServletPath());
        // A URI "/app/api/v2/runs/5" with context "/app" and servlet path "/api/v2" gives
        // "/runs/5"; an empty servlet path leaves the route whole.
        return route.startsWith(servletPath) ? route.substring(servletPath.length()) : route;
    }

    public String getServletPath() {
        return request.getServletPath();
    }

    public String getRequestUri() {
        return request.getRequestURI();
    }

    /** The request URI without the context path. */
    public String getContextRelativeUri() {
        String uri = StringUtils.defaultString(request.getRequestURI());
        String contextPath = StringUtils.defaultString(request.getContextPath());
        // The root context has the context path "", which leaves the URI unchanged.
        return uri.startsWith(contextPath) ? uri.substring(contextPath.length()) : uri;
    }

    /**
     * Whether the request matches a pattern such as "GET /runs/{ID}/tasks": the method (case-insensitive) and
     * every segment of the route, where {NAME} stands for exactly one non-empty segment. A trailing slash is
     * ignored, so "GET /" matches an empty route. On a match the {NAME} segments, URL-decoded, become the
     * route parameters.
     */
    public boolean routeMatches(String pattern) {
        // At most two parts, so a pattern of just "GET" has an empty route and matches only the
        // servlet's root.
        String[] parts = pattern.trim().split("\\s+", 2);
        if (!parts[0].equalsIgnoreCase(getMethod())) {
            return false;
        }
        String[] expected = segments(parts.length > 1 ? parts[1] : "");
        String[] actual = segments(getRoute());
        // Counts must agree, so a {NAME} never takes up several segments.
        if (expected.length != actual.length) {
            return false;
        }
        Map<String,String> parameters = new LinkedHashMap<>();
        for (int i = 0; i < expected.length; i++) {
            // Splitting comes before decoding, so "a%2Fb" stays one segment and is captured as
            // "a/b".
            String value = decode(actual[i]);
            // One malformed segment makes the whole pattern fail.
            if (value == null) {
                return false;
            }
            if (expected[i].startsWith("{") && expected[i].endsWith("}")) {
                // "/runs//tasks" has an empty middle segment, which no {NAME} accepts.
                if (value.isEmpty()) {
                    return false;
                }
                // A name used twice in a pattern keeps the later segment's value.
                parameters.put(expected[i].substring(1, expected[i].length() - 1), value);
            } else if (!expected[i].equals(value)) {
                return false;
            }
        }
        // Set only once every segment has matched, so a partial match never leaves half-filled
        // parameters.
        routeParameters = parameters;
        return true;
    }

    /** A {NAME} segment of the route that the last successful routeMatches captured, URL-decoded. */
    public String getRouteParameter(String name) {
        return routeParameters.get(name);
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }

    public String getRemoteAddress() {
        return request.getRemoteAddr();
    }

    /** Segments of a path without its leading and trailing slashes ("" and "/" have none). */
    private static String[] segments(String path) {
        // Each call removes at most one slash, so "//a" still keeps an empty first segment.
        String trimmed = StringUtils.removeEnd(StringUtils.removeStart(path, "/"), "/");
        // The limit -1 keeps empty segments, so "a//b" has three segments.
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
    }

    /** A path segment URL-decoded as UTF-8 ("+" stays a plus), or null when it is malformed. */
    private static String decode(String segment) {
        try {
            // URLDecoder reads "+" as a space, as in form data; escaping it first keeps a path's
            // "+" a plus, so "a+b" stays "a+b". A bad escape such as "%zz" or a cut-off "%4"
            // throws IllegalArgumentException.
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /*----------------------------------------------------------------------------------------------
     * Parameters and body
     *--------------------------------------------------------------------------------------------*/

    public String getParameter(String name) {
        return request.getParameter(name);
    }

    public Map<String,String[]> getParameters() {
        return request.getParameterMap();
    }

    /** Every value of a repeated parameter (empty when absent). */
    public List<String> getParameters(String name) {
        String[] values = request.getParameterValues(name);
        // A fresh list each call, so callers may change it.
        return values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /** The request body as UTF-8, read once. */
    public String getBodyStringContent() {
        if (bodyContent == null) {
            try (InputStream input = request.getInputStream()) {
                // Always decoded as UTF-8, whatever charset the request declares.
                bodyContent = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to read the request body.", e);
            }
        }
        return bodyContent;
    }

    /** The body parsed as a JSON object (a new map each call; empty for an empty body). */
    public LinkedHashMap<String,Object> getBodyJsonContent() throws ParseException {
        String body = getBodyStringContent();
        // A whitespace-only body counts as empty, the same as no body.
        if (StringUtils.isBlank(body)) {
            return new LinkedHashMap<>();
        }
        Object content;
        try {
            content = JsonUtils.parse(body);
        } catch (ParseException e) {
            // The position, error type and unexpected object are kept; only the message is
            // replaced.
            throw parseException(e.getPosition(), e.getErrorType(), e.getUnexpectedObject(),
                "The body is not valid JSON: " + e);
        }
        // Anything the parser returns other than a LinkedHashMap is refused, with position 0.
        if (!(content instanceof LinkedHashMap)) {
            throw parseException(0, ParseException.ERROR_UNEXPECTED_TOKEN, content, "The body must be a JSON object.");
        }
        @SuppressWarnings("unchecked")
        LinkedHashMap<String,Object> map = (LinkedHashMap<String,Object>) content;
        return map;
    }

    /** json-simple's ParseException has no message of its own; callers render getMessage(). */
    private static ParseException parseException(int position, int errorType, Object unexpected, String message) {
        // Overriding getMessage gives callers the text to show.
        return new ParseException(position, errorType, unexpected) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    /*----------------------------------------------------------------------------------------------
     * Output
     *--------------------------------------------------------------------------------------------*/

    /** Answers with the status and the data as JSON. */
    public void renderJson(int status, Object data) {
        response.setStatus(status);
        // Status and content type come before getWriter, because the writer's charset is fixed by
        // the content type set before it is obtained.
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(JsonUtils.toJsonString(data));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write the response.", e);
        }
    }

    /** Answers 200 with the data as JSON. */
    public void renderJson(Object data) {
        renderJson(HttpServletResponse.SC_OK, data);
    }

    /** Forwards to a JSP of the web application (a path from its root), which sees the request attributes. */
    public void renderJsp(String path) throws ServletException, IOException {
        // The path must start with "/"; forwarding throws IllegalStateException once the response
        // is committed.
        servletContext.getRequestDispatcher(path).forward(request, response);
    }

    /** Answers with the status and the message as plain text. */
    public void renderError(int status, String message) {
        response.setStatus(status);
        response.setContentType("text/plain;charset=UTF-8");
        try {
            // A null message gives an empty body.
            response.getWriter().write(StringUtils.defaultString(message));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write the response.", e);
        }
    }

    /** Redirects to a path relative to the web application's root. */
    public void redirectTo(String path) throws IOException {
        // The path needs its leading "/": "/login" under context "/app" becomes "/app/login".
        response.sendRedirect(request.getContextPath() + path);
    }

    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    public HttpServletRequest getServletRequest() {
        return request;
    }

    public HttpServletResponse getServletResponse() {
        return response;
    }

    /*----------------------------------------------------------------------------------------------
     * Attributes
     *--------------------------------------------------------------------------------------------*/

    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    public void setSessionAttribute(String name, Object value) {
        // Creates a session when the request has none.
        request.getSession(true).setAttribute(name, value);
    }

    public void setSessionAttributes(Map<String,Object> attributes) {
        HttpSession session = request.getSession(true);
        attributes.forEach(session::setAttribute);
    }

    /*----------------------------------------------------------------------------------------------
     * Identity and context
     *--------------------------------------------------------------------------------------------*/

    /** The identity kept in the session attribute "Identity", or null. */
    public Identity getIdentity() {
        // getSession(false), so reading the identity never creates a session.
        HttpSession session = request.getSession(false);
        return session == null ? null : (Identity) session.getAttribute("Identity");
    }

    public Configuration getConfiguration() {
        return ConfigurationManager.getConfiguration();
    }

    /**
     * Authenticates the login and password: an access key's identifier and secret act as the identity that
     * created the key, other credentials go to the configured authenticator. The identity gets its groups
     * from the identity store. Returns null when the credentials are refused.
     */
    public Identity getIdentity(String login, String password) throws AuthenticatorException {
        Identity identity = null;
        // The system adapter, since no identity exists yet to open one for.
        TaskAdapter adapter = getConfiguration().getSystemTaskAdapter();
        try {
            AccessKey accessKey = adapter.retrieve(AccessKey.class, AccessKey.IDENTIFIER.equalTo(login));
            // MessageDigest.isEqual takes the same time wherever the bytes first differ. The key's
            // creator must still be the configurator identity or an existing user.
            if (accessKey != null && MessageDigest.isEqual(accessKey.getSecret(getEncrypter()).getBytes(StandardCharsets.UTF_8),
                    password.getBytes(StandardCharsets.UTF_8))
                    // A key of a deleted user is refused like a wrong secret
                    && (StringUtils.equals(accessKey.getCreatedBy(), getConfiguration().getConfiguratorIdentity().getId())
                        || adapter.retrieve(User.class, User.LOGIN_ID.equalTo(accessKey.getCreatedBy())) != null)) {
                // The identity is the creator's login id, so the key grants exactly what its
                // creator may do.
                identity = new Identity(accessKey.getCreatedBy());
            }
        } catch (AdapterException e) {
            throw new AuthenticatorException("Unable to check the access key \"" + login + "\".", e);
        } finally {
            // Runs on every path, also when the lookup throws.
            adapter.clearSession();
        }
        // Any login that does not pass as an access key, including a key with the wrong secret,
        // goes to the authenticator.
        if (identity == null) identity = getConfiguration().getAuthenticator().authenticate(login, password);
        IdentityStore identityStore = getConfiguration().getIdentityStore();
        if (identity != null && identityStore != null) {
            // Without an identity store, no groups are set here.
            identity.setGroups(identityStore.getGroups(identity.getId()));
        }
        return identity;
    }

    /**
     * Signs the user in from the Basic credentials of the request, keeping the identity in the session and
     * sending the browser to repeat the same request, or asks for credentials when there are none or they are
     * refused.
     */
    public void authenticate() throws AuthenticatorException, IOException {
        String header = getHeader("Authorization");
        if (StringUtils.startsWith(header, "Basic ")) {
            // The decoded text splits at its first colon only, so "user:pa:ss" gives the password
            // "pa:ss".
            String[] credentials = new String(Base64.decodeBase64(header.substring("Basic".length()).trim()),
                StandardCharsets.UTF_8).split(":", 2);
            // Credentials without a colon are refused like wrong ones.
            Identity identity = credentials.length == 2 ? getIdentity(credentials[0], credentials[1]) : null;
            if (identity != null) {
                // A session that existed before the sign-in gets a new id, so an id known to others is not signed in.
                if (request.getSession(false) != null) request.changeSessionId();
                request.getSession(true).setAttribute("Identity", identity);
                // 307 repeats the request as it was (a POST keeps its method and body).
                response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                // The URI as sent plus its query string, so the repeated request reaches the same
                // route with the same parameters.
                response.setHeader("Location", request.getRequestURI()
                    + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
                return;
            }
        }
        // The challenge header has to be set before renderError writes the body.
        response.setHeader("WWW-Authenticate", "Basic realm=\"Task\"");
        renderError(HttpServletResponse.SC_UNAUTHORIZED, "Authentication required.");
    }

    /** The adapter of the request's identity: the one ApiV2Servlet opened for it. */
    public TaskAdapter getTaskAdapter() throws AdapterException, AuthenticatorException {
        Identity identity = getIdentity();
        // A request with no signed-in identity gets no adapter.
        if (identity == null) throw new AuthenticatorException("Authentication required.");
        return getConfiguration().getTaskAdapter(identity);
    }

    /** The engine that the startup listener started. */
    public Engine getEngine() {
        // Keyed by the class name; null when no engine was stored under it.
        return (Engine) servletContext.getAttribute(Engine.class.getName());
    }

    public StringEncrypter getEncrypter() {
        return getConfiguration().getEncrypter();
    }

    public boolean isTrialDb() {
        return getConfiguration().isTrialDb();
    }

    /*----------------------------------------------------------------------------------------------
     * Services bound to this request
     *--------------------------------------------------------------------------------------------*/

    public ApiV2SerializationService getApiV2SerializationService() {
        // Each getter builds a new service bound to this request. UserService takes the identity's
        // adapter in its constructor, so its getter throws when nobody is signed in.
        return new ApiV2SerializationService(this);
    }

    public CategoryService getCategoryService() throws AdapterException, AuthenticatorException {
        return new CategoryService(this);
    }

    public ConfigService getConfigService() throws AdapterException, AuthenticatorException {
        return new ConfigService(this);
    }

    public EncryptionKeyRotationService getEncryptionKeyRotationService() throws AdapterException, AuthenticatorException {
        return new EncryptionKeyRotationService(this);
    }

    public EngineService getEngineService() throws AdapterException, AuthenticatorException {
        return new EngineService(this);
    }

    public EnvironmentService getEnvironmentService() throws AdapterException, AuthenticatorException {
        return new EnvironmentService(this);
    }

    public GroupService getGroupService() throws AdapterException, AuthenticatorException {
        return new GroupService(this);
    }

    public NoticeService getNoticeService() throws AdapterException, AuthenticatorException {
        return new NoticeService(this);
    }

    public PolicyRuleService getPolicyRuleService() throws AdapterException, AuthenticatorException {
        return new PolicyRuleService(this);
    }

    public RunService getRunService() throws AdapterException, AuthenticatorException {
        return new RunService(this);
    }

    public SourceRootService getSourceRootService() throws AdapterException, AuthenticatorException {
        return new SourceRootService(this);
    }

    public TaskExceptionService getTaskExceptionService() throws AdapterException, AuthenticatorException {
        return new TaskExceptionService(this);
    }

    public TaskHandlerService getTaskHandlerService() throws AdapterException, AuthenticatorException {
        return new TaskHandlerService(this);
    }

    public TreeService getTreeService() throws AdapterException, AuthenticatorException {
        return new TreeService(this);
    }

    public TriggerService getTriggerService() throws AdapterException, AuthenticatorException {
        return new TriggerService(this);
    }

    public UserService getUserService() throws AdapterException, AuthenticatorException {
        return new UserService(this);
    }
}
