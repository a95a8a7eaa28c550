package com.norlelio.task.web;

import com.norlelio.core.v1.authentication.AuthenticatorException;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.engine.RubyRuntime;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.PolicyRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the task server's servlets and API controllers: every request, whatever its method, is wrapped in
 * a TaskActionRequest and given to {@link #process(TaskActionRequest)}, which writes the response itself.
 */
public abstract class TaskBaseServlet extends HttpServlet {
    private static final Logger LOGGER = LogManager.getLogger(TaskBaseServlet.class);

    @Override
    protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws ServletException, IOException {
        TaskActionRequest request = new TaskActionRequest(servletRequest, servletResponse, getServletContext());
        try {
            process(request);
        } catch (Exception e) {
            LOGGER.error("Unable to process " + servletRequest.getMethod() + " " + servletRequest.getRequestURI(), e);
            // Once the response is committed, it can no longer be reset. The error is then only
            // logged.
            if (!servletResponse.isCommitted()) {
                // Discards any status, headers and buffered body written before the failure, so
                // only the error is sent.
                servletResponse.reset();
                request.renderError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Internal Server Error: " + e.getMessage());
            }
        }
    }

    /** Handles one request. */
    public abstract void process(TaskActionRequest request) throws Exception;

    /**
     * Applies the policy rules that guard the console (the System Default rule when none does): each rule is a
     * Ruby expression evaluated with @identity and @request bound, and each rule that is not true adds its
     * message to the returned list. An empty list means that access is allowed.
     */
    protected List<String> evaluateKsl(String console, TaskActionRequest request) throws AdapterException {
        List<String> reasonsForDenial = new ArrayList<>();
        TaskAdapter adapter = request.getConfiguration().getSystemTaskAdapter();
        try {
            List<PolicyRule> policyRules = new ArrayList<>();
            for (ConsolePolicyRule consolePolicyRule : adapter.retrieveList(ConsolePolicyRule.class,
                    ConsolePolicyRule.CONSOLE_NAME.equalTo(console))) {
                policyRules.add(consolePolicyRule.getPolicyRule());
            }
            // The System Default rule applies only when no rule is attached to the console;
            // attached rules replace it rather than adding to it.
            if (policyRules.isEmpty()) {
                policyRules.add(adapter.retrieve(PolicyRule.class, PolicyRule.TYPE.equalTo(PolicyRule.Type.SYSTEM_DEFAULT)));
            }
            Map<String,Object> bindings = new LinkedHashMap<>();
            bindings.put("identity", request.getIdentity());
            bindings.put("request", request);
            for (PolicyRule policyRule : policyRules) {
                try {
                    // Every rule is evaluated, even after one has failed, so the list holds one
                    // message per failing rule. Each rule gets its own runtime.
                    if (!RubyRuntime.isTruthy(new RubyRuntime().evaluateExpression(policyRule.getRule(), bindings))) {
                        reasonsForDenial.add(policyRule.getMessage());
                    }
                } catch (RubyRuntime.RubyException e) {
                    LOGGER.error("Unable to evaluate the policy rule \"" + policyRule.getName() + "\".", e);
                    // A rule that cannot be evaluated counts as denied, the same as one that
                    // evaluates to false.
                    reasonsForDenial.add(policyRule.getMessage());
                }
            }
        } finally {
            // Clears the adapter's session even when retrieval throws.
            adapter.clearSession();
        }
        return reasonsForDenial;
    }

    /** Who made the request and from where, as appended to log lines and kept as the originator of triggers. */
    protected String getOriginatorInfo(TaskActionRequest request) throws AdapterException, AuthenticatorException {
        // Begins with a space so that it can be appended directly to a log message.
        return " by " + request.getTaskAdapter().getIdentityId() + " from " + request.getRemoteAddress();
    }
}
