/*
 * Brings the task server up and down with the web application and sets each new session's timeout.
 * On startup it loads the configuration, opens the database, creates the rows the code looks up by
 * name, then starts an engine. The engine is kept as a servlet-context attribute named after the
 * Engine class, which TaskActionRequest.getEngine reads. On shutdown the engine is stopped before
 * the database is closed.
 */
package com.norlelio.task.web;

import com.norlelio.task.Engine;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the task server with the web application: loads the configuration of the data directory, and gives
 * every new HTTP session the configured "Session Timeout" (minutes; 0 never expires).
 */
public class TaskApplicationListener implements ServletContextListener, HttpSessionListener {
    private static final Logger LOGGER = LogManager.getLogger(TaskApplicationListener.class);

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ConfigurationManager.initialize();
        ConfigurationManager.openDatabase();
        createRequiredRows();
        startEngine(event.getServletContext());
        LOGGER.info("Started the task server.");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        Engine engine = (Engine) event.getServletContext().getAttribute(Engine.class.getName());
        // The attribute is null when startup failed before startEngine ran, so there is nothing to
        // stop.
        if (engine != null) engine.stop(false);
        ConfigurationManager.closeDatabase();
        LOGGER.info("Stopped the task server.");
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        String timeout = ConfigurationManager.getConfiguration().getApplicationProperties()
            .get(ConfigurationManager.SESSION_TIMEOUT);
        try {
            // A missing property gives null, which parseInt also rejects, so the container's
            // default timeout stays.
            int minutes = Integer.parseInt(timeout);
            // For example, "30" gives 1800 seconds, while "0" or a negative value gives -1, which
            // the Servlet API treats as never expiring.
            event.getSession().setMaxInactiveInterval(minutes > 0 ? minutes * 60 : -1);
        } catch (NumberFormatException e) {
            LOGGER.warn("Ignored the invalid " + ConfigurationManager.SESSION_TIMEOUT + " \"" + timeout + "\".");
        }
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        // Nothing is kept per session.
    }

    /** Starts an engine on the current configuration and database, in place of the one running, if any. */
    public static synchronized void startEngine(ServletContext servletContext) {
        // Being synchronized, two concurrent restarts cannot both leave an engine running; the old
        // one is stopped before its replacement is made.
        Engine running = (Engine) servletContext.getAttribute(Engine.class.getName());
        if (running != null) running.stop(false);
        Engine engine = new Engine(ConfigurationManager.getSessionFactory(), ConfigurationManager.getConfiguration());
        servletContext.setAttribute(Engine.class.getName(), engine);
        engine.start();
    }

    /** Creates the rows that the code finds by name: the source roots "-" and "Kinetic Task", and the System Default rule. */
    public static void createRequiredRows() {
        TaskAdapter adapter = ConfigurationManager.getConfiguration().getSystemTaskAdapter();
        try {
            // Each pair is a name and a type. A root is created only when its name is absent, so
            // repeated startups add no duplicates, and an existing root keeps its type.
            for (String[] nameAndType : new String[][] {{"-", "Adhoc"}, {"Kinetic Task", "Kinetic Task"}}) {
                if (adapter.retrieve(SourceRoot.class, SourceRoot.NAME.equalTo(nameAndType[0])) == null) {
                    SourceRoot sourceRoot = new SourceRoot();
                    sourceRoot.setName(nameAndType[0]);
                    sourceRoot.setType(nameAndType[1]);
                    adapter.save(sourceRoot);
                }
            }
            if (adapter.retrieve(PolicyRule.class, PolicyRule.TYPE.equalTo(PolicyRule.Type.SYSTEM_DEFAULT)) == null) {
                PolicyRule policyRule = new PolicyRule();
                policyRule.setType(PolicyRule.Type.SYSTEM_DEFAULT);
                policyRule.setName(PolicyRule.SystemDefault.SYSTEM_DEFAULT);
                // The rule and message are looked up by the same name that the row gets.
                policyRule.setRule(PolicyRule.SystemDefault.RULES.get(PolicyRule.SystemDefault.SYSTEM_DEFAULT));
                policyRule.setMessage(PolicyRule.SystemDefault.MESSAGES.get(PolicyRule.SystemDefault.SYSTEM_DEFAULT));
                adapter.save(policyRule);
            }
        } catch (AdapterException e) {
            // Wrapped unchecked, since contextInitialized declares no checked exceptions.
            throw new IllegalStateException("Unable to create the required rows.", e);
        } finally {
            // Runs on success and failure alike, leaving the shared system adapter's session
            // empty.
            adapter.clearSession();
        }
    }
}
