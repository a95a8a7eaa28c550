package com.norlelio.task.adapters;

import com.norlelio.commons.util.InstantUtils;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Query;
import com.norlelio.task.models.ConsolePolicyRule;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.ExecutionAudit;
import com.norlelio.task.models.PolicyRule;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.TreeXmlReference;
import com.norlelio.task.models.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.persistence.Entity;
import javax.persistence.OptimisticLockException;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.FlushMode;
import org.hibernate.Hibernate;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StaleStateException;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostLoadEventListener;
import org.hibernate.event.spi.PreLoadEventListener;
import org.hibernate.type.Type;

/**
 * TaskAdapter reads and writes the models over a Hibernate Session, on behalf of one identity
 * (whose id stamps createdBy/updatedBy). KQL clauses become HQL with bound parameters (HqlQuery).
 *
 * Each thread using an adapter gets its own Session, opened lazily and closed by clearSession().
 * Sessions never flush on their own: changes reach the database only through save/saveAll/delete,
 * each in its own transaction; reads run in short read transactions.
 */
public class TaskAdapter {
    private static final Logger LOGGER = LogManager.getLogger(TaskAdapter.class);

    /** The package whose @Entity classes buildSessionFactory registers. */
    static final String MODELS_PACKAGE = "com.norlelio.task.models";
    /** The Hibernate filter hiding deactivated records, enabled on every new Session. */
    static final String DEACTIVATED_FILTER = "DeactivatedExclude";
    /** The JSON keys jsonHydrate never applies: ids and stamps are the adapter's business. */
    private static final Set<String> PROTECTED_PROPERTIES = new TreeSet<>(Arrays.asList(
        "id", "createdAt", "createdBy", "updatedAt", "updatedBy"));

    /**
     * Built once, lazily, under getValidator's lock, and shared by every adapter.
     */
    private static ValidatorFactory validatorFactory;

    private final SessionFactory sessionFactory;
    private final String identityId;
    /**
     * One Session per thread, because a Hibernate Session must not be shared between threads.
     */
    private final ThreadLocal<Session> session = new ThreadLocal<>();

    public TaskAdapter(SessionFactory sessionFactory, String identityId) {
        this.sessionFactory = sessionFactory;
        this.identityId = identityId;
    }

    /*---------------------------------------------------------------------------------------------
     * SESSION FACTORY
     *-------------------------------------------------------------------------------------------*/

    /**
     * Builds the SessionFactory of the database described by the properties Url, Driver, Username
     * and Password: every @Entity class of the models package is mapped, and the schema is updated.
     */
    public static SessionFactory buildSessionFactory(Map<String,String> databaseProperties) {
        String url = databaseProperties.get("Url");
        Configuration configuration = new Configuration();
        configuration.setProperty("hibernate.connection.url", url);
        if (StringUtils.isNotBlank(databaseProperties.get("Driver"))) {
            configuration.setProperty("hibernate.connection.driver_class", databaseProperties.get("Driver"));
        }
        configuration.setProperty("hibernate.connection.username", StringUtils.defaultString(databaseProperties.get("Username")));
        configuration.setProperty("hibernate.connection.password", StringUtils.defaultString(databaseProperties.get("Password")));
        // The dialect is set only for H2 URLs; for other databases Hibernate works it out from the
        // connection.
        if (StringUtils.startsWith(url, "jdbc:h2:")) {
            configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        }
        // "update" creates missing tables and columns at startup; it never drops any.
        configuration.setProperty("hibernate.hbm2ddl.auto", "update");
        for (Class<?> entityClass : findEntityClasses(MODELS_PACKAGE)) {
            configuration.addAnnotatedClass(entityClass);
        }
        SessionFactory sessionFactory = configuration.buildSessionFactory();

        // Flag models while Hibernate populates them, so that their setters skip side effects.
        EventListenerRegistry listeners = sessionFactory.unwrap(SessionFactoryImplementor.class)
            .getServiceRegistry().getService(EventListenerRegistry.class);
        // Prepended so that the flag is set before any other pre-load listener runs.
        listeners.prependListeners(EventType.PRE_LOAD, (PreLoadEventListener) event -> {
            if (event.getEntity() instanceof BaseModel) ((BaseModel) event.getEntity()).setLoading(true);
        });
        // Appended so that the flag is cleared only after every other post-load listener has run.
        listeners.appendListeners(EventType.POST_LOAD, (PostLoadEventListener) event -> {
            if (event.getEntity() instanceof BaseModel) ((BaseModel) event.getEntity()).setLoading(false);
        });
        // Only the URL is logged, never the username or password.
        LOGGER.info("Connected to the database " + url + ".");
        return sessionFactory;
    }

    /**
     * Returns the @Entity classes of a package found on the class path (directories and jars).
     */
    static List<Class<?>> findEntityClasses(String packageName) {
        ClassLoader loader = TaskAdapter.class.getClassLoader();
        String packagePath = packageName.replace('.', '/');
        // A TreeSet drops duplicate names when the package is found both in a directory and in a
        // jar. It also gives a stable mapping order.
        Set<String> classNames = new TreeSet<>();
        try {
            Enumeration<URL> resources = loader.getResources(packagePath);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                URLConnection connection = resource.openConnection();
                if (connection instanceof JarURLConnection) {
                    // Without caches the JarFile is this connection's own, so closing it below
                    // does not close one that other code shares.
                    connection.setUseCaches(false);
                    try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String name = entry.getName();
                            // Only direct children are kept. For example, ".../models/Task.class"
                            // is kept and ".../models/sub/X.class" is skipped. Nested classes
                            // ("Task$X.class") are kept and checked like the others.
                            if (name.startsWith(packagePath + "/") && name.endsWith(".class")
                                    && name.indexOf('/', packagePath.length() + 1) < 0) {
                                // 6 is the length of ".class".
                                classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                } else if ("file".equals(resource.getProtocol())) {
                    // listFiles returns null when the path is not a readable directory; that
                    // counts as no classes. Subdirectories are not walked.
                    File[] files = new File(resource.toURI()).listFiles((dir, name) -> name.endsWith(".class"));
                    for (File file : files == null ? new File[0] : files) {
                        classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
                    }
                }
            }
            List<Class<?>> entityClasses = new ArrayList<>();
            for (String className : classNames) {
                // The class is not initialized, so no static initializer runs just to read an
                // annotation.
                Class<?> candidate = Class.forName(className, false, loader);
                if (candidate.isAnnotationPresent(Entity.class)) entityClasses.add(candidate);
            }
            return entityClasses;
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Unable to list the entity classes of " + packageName + ".", e);
        }
    }

    /*---------------------------------------------------------------------------------------------
     * SESSION
     *-------------------------------------------------------------------------------------------*/

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public String getIdentityId() {
        return identityId;
    }

    /**
     * Opens the Session of the current thread, unless it is already open.
     */
    public void openSession() {
        getSession();
    }

    /**
     * Returns the Session of the current thread, opening it if needed.
     */
    public Session getSession() {
        Session current = session.get();
        // A Session that was closed some other way is replaced, not reused.
        if (current == null || !current.isOpen()) {
            current = sessionFactory.withOptions().interceptor(new StampInterceptor()).openSession();
            // With MANUAL flushing, queries never push pending changes and a commit writes nothing
            // on its own. Only write's explicit flush sends changes.
            current.setHibernateFlushMode(FlushMode.MANUAL);
            // The filter is enabled only when some mapped entity defines it; enabling an undefined
            // filter fails.
            if (sessionFactory.getDefinedFilterNames().contains(DEACTIVATED_FILTER)) {
                current.enableFilter(DEACTIVATED_FILTER).setParameter("value", true);
            }
            session.set(current);
        }
        return current;
    }

    /**
     * Closes the Session of the current thread (its models become detached); the next use of the
     * adapter opens a new one.
     */
    public void clearSession() {
        Session current = session.get();
        // Removed first, so that even if the rollback or close fails, the thread gets a new
        // Session next time.
        session.remove();
        if (current != null && current.isOpen()) {
            try {
                // An unfinished transaction is rolled back before the Session closes.
                if (current.getTransaction().isActive()) current.getTransaction().rollback();
            } finally {
                current.close();
            }
        }
    }

    /*---------------------------------------------------------------------------------------------
     * GENERIC OPERATIONS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Returns the first record matching the expression (null: any record), or null when none does.
     */
    public <T extends BaseModel> T retrieve(Class<T> type, Expression expression) throws AdapterException {
        HqlQuery hql = HqlQuery.select(type, new Query(expression));
        List<T> records = read(type, () -> bind(getSession().createQuery(hql.getHql(), type), hql)
            .setMaxResults(1).list());
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Returns the records matching the clauses, with the total number of matches as count.
     */
    public <T extends BaseModel> RecordList<T> retrieveList(Class<T> type, Clause... clauses) throws AdapterException {
        return retrieveList(type, false, clauses);
    }

    /**
     * Returns the records matching the clauses. With a fuzzy count, no count is made: one record
     * more than the limit is fetched to tell whether more follow (more()); otherwise count() is the
     * total number of matches regardless of the limit and offset.
     */
    public <T extends BaseModel> RecordList<T> retrieveList(Class<T> type, boolean withFuzzyCount, Clause... clauses)
            throws AdapterException {
        Query query = new Query(clauses);
        HqlQuery hql = HqlQuery.select(type, query);
        // A negative limit or offset counts as 0.
        Integer limit = query.getLimit() == null ? null : Math.max(query.getLimit(), 0);
        Integer offset = query.getOffset() == null ? null : Math.max(query.getOffset(), 0);
        RecordList<T> records = new RecordList<>();
        // Hibernate reads a maximum of 0 rows as "no maximum"
        if (limit == null || limit > 0 || withFuzzyCount) records.addAll(read(type, () -> {
            org.hibernate.query.Query<T> select = bind(getSession().createQuery(hql.getHql(), type), hql);
            if (offset != null) select.setFirstResult(offset);
            if (limit != null) select.setMaxResults(withFuzzyCount ? limit + 1 : limit);
            return select.list();
        }));
        if (withFuzzyCount) {
            // For example, a limit of 20 fetches 21 rows. If 21 come back, the 21st is dropped and
            // more() is true.
            if (limit != null && records.size() > limit) {
                records.remove(records.size() - 1);
                records.setMore(true);
            }
        } else if (limit == null && (offset == null || offset == 0)) {
            records.setCount(records.size());
        } else {
            // The count runs in a separate read, so it can differ from the page if records change
            // in between.
            records.setCount(count(type, query.getExpression()));
        }
        return records;
    }

    /**
     * Returns the number of records matching the expression (null: all records).
     */
    public Integer count(Class<? extends BaseModel> type, Expression expression) throws AdapterException {
        HqlQuery hql = HqlQuery.count(type, expression);
        Long count = read(type, () -> bind(getSession().createQuery(hql.getHql(), Long.class), hql).uniqueResult());
        // A missing result counts as 0; intValue wraps counts above Integer.MAX_VALUE.
        return count == null ? 0 : count.intValue();
    }

    /**
     * Validates and saves a record (and what its associations cascade to) in its own transaction.
     * New records get createdAt/createdBy, and every saved record updatedAt/updatedBy.
     */
    public void save(BaseModel model) throws AdapterException {
        saveAll(Collections.singletonList(model));
    }

    /**
     * Validates and saves the records in one transaction: all of them are saved, or none.
     */
    public void saveAll(Collection<? extends BaseModel> models) throws AdapterException {
        // Every record is validated before the transaction begins, so one invalid record means
        // none is written.
        for (BaseModel model : models) {
            // Constraints sit on fields, which a lazy proxy does not fill: validate the record itself
            Object record = Hibernate.unproxy(model);
            Set<ConstraintViolation<Object>> violations = getValidator().validate(record);
            if (!violations.isEmpty()) {
                throw RecordValidationException.of(record.getClass().getSimpleName(), violations);
            }
        }
        // The type only names the records in error messages. An empty collection runs an empty
        // write named after BaseModel.
        write("save", models.isEmpty() ? BaseModel.class : Hibernate.getClass(models.iterator().next()), session -> {
            Date now = new Date();
            for (BaseModel model : models) {
                // A record counts as new when it has neither an id nor a createdAt; a preset
                // createdAt is kept.
                if (model.getId() == null && model.getCreatedAt() == null) {
                    model.setCreatedAt(now);
                    model.setCreatedBy(identityId);
                }
                model.setUpdatedAt(now);
                model.setUpdatedBy(identityId);
                // Records the session already holds are written by the flush; only new or detached
                // ones are handed to saveOrUpdate.
                if (!session.contains(model)) {
                    try {
                        session.saveOrUpdate(model);
                    } catch (NonUniqueObjectException e) {
                        // Another instance of this record is in the session: copy this one onto it.
                        session.merge(model);
                    }
                }
            }
        });
    }

    /**
     * Deletes the record of the given id (and what its associations cascade to), if it exists.
     */
    public void delete(Class<? extends BaseModel> type, Long id) throws AdapterException {
        write("delete", type, session -> {
            // A null id or a missing record deletes nothing and raises nothing.
            Object model = id == null ? null : session.get(type, id);
            if (model != null) session.delete(model);
        });
    }

    /**
     * Sets the properties of a model from JSON values: each key names a property whose setter is
     * called when the value fits its type (String, Long, Integer, Boolean, Date as ISO-8601 text).
     * Unknown keys, ids and stamps, collections and values that do not fit are skipped.
     */
    public void jsonHydrate(BaseModel model, Map<String,Object> properties) throws AdapterException {
        // A null map changes nothing.
        if (properties == null) return;
        for (Map.Entry<String,Object> property : properties.entrySet()) {
            String key = property.getKey();
            Object value = property.getValue();
            if (StringUtils.isBlank(key) || PROTECTED_PROPERTIES.contains(key)
                    || value instanceof Collection || value instanceof Map) continue;
            String setterName = "set" + StringUtils.capitalize(key);
            List<Method> setters = new ArrayList<>();
            // getMethods includes inherited public setters, so every overload named setterName is
            // a candidate.
            for (Method method : model.getClass().getMethods()) {
                if (method.getName().equals(setterName) && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers())) setters.add(method);
            }
            // Prefer a setter taking the value as it is over one needing a conversion
            setters.sort(Comparator.comparing(method -> value != null && method.getParameterTypes()[0].isInstance(value) ? 0 : 1));
            boolean applied = false;
            for (Method setter : setters) {
                Object[] converted = convertJsonValue(value, setter.getParameterTypes()[0]);
                // Null means the value does not fit this setter. A fitting null arrives as a
                // one-element array holding null.
                if (converted != null) {
                    try {
                        setter.invoke(model, converted[0]);
                    } catch (IllegalAccessException e) {
                        throw new AdapterException("Unable to set " + key + " of " + model.getClass().getSimpleName() + ".", e);
                    } catch (InvocationTargetException e) {
                        // The setter's own exception becomes the cause, and its message is shown.
                        throw new AdapterException("Unable to set " + key + " of " + model.getClass().getSimpleName()
                            + ": " + e.getCause().getMessage(), e.getCause());
                    }
                    applied = true;
                    // The first setter the value fits wins; any others are not tried.
                    break;
                }
            }
            if (!applied) {
                LOGGER.debug("Skipped the property \"" + key + "\" of " + model.getClass().getSimpleName() + ".");
            }
        }
    }

    /**
     * Converts a JSON value to a setter's parameter type: returns a one-element array holding the
     * converted value, or null when the value does not fit.
     */
    static Object[] convertJsonValue(Object value, Class<?> type) {
        // A null fits only an object parameter, because a primitive setter cannot take null.
        if (value == null) return type.isPrimitive() ? null : new Object[] { null };
        if (type.isInstance(value)) return new Object[] { value };
        try {
            if (type == String.class) {
                // Only numbers and booleans become text; any other object does not fit a String
                // setter.
                return value instanceof Number || value instanceof Boolean ? new Object[] { value.toString() } : null;
            } else if (type == Long.class || type == long.class) {
                if (value instanceof Number) return new Object[] { ((Number) value).longValue() };
                // Text such as "1.5" or "abc" throws NumberFormatException, which means it does
                // not fit.
                if (value instanceof String) return new Object[] { Long.valueOf(((String) value).trim()) };
            } else if (type == Integer.class || type == int.class) {
                // intValue truncates fractions and wraps large values: 2.9 gives 2, and 3000000000
                // gives -1294967296.
                if (value instanceof Number) return new Object[] { ((Number) value).intValue() };
                if (value instanceof String) return new Object[] { Integer.valueOf(((String) value).trim()) };
            } else if (type == Boolean.class || type == boolean.class) {
                // Only "true" or "false", in any case, fits; "yes" or 1 does not.
                if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                    return new Object[] { Boolean.valueOf(value.toString()) };
                }
            } else if (type == Date.class) {
                // A number is taken as milliseconds since the epoch.
                if (value instanceof Number) return new Object[] { new Date(((Number) value).longValue()) };
                // Text that InstantUtils.parse rejects with a DateTimeParseException does not fit.
                if (value instanceof String) return new Object[] { Date.from(InstantUtils.parse(((String) value).trim())) };
            }
        } catch (NumberFormatException | DateTimeParseException e) {
            return null;
        }
        // No other parameter type fits unless the value was already an instance of it.
        return null;
    }

    /*---------------------------------------------------------------------------------------------
     * TYPED OPERATIONS
     *-------------------------------------------------------------------------------------------*/

    public void saveExecution(Execution execution) throws AdapterException { save(execution); }

    public void deleteExecution(Long id) throws AdapterException { delete(Execution.class, id); }

    public Execution retrieveExecution(Expression expression) throws AdapterException { return retrieve(Execution.class, expression); }

    public RecordList<Execution> retrieveExecutions(boolean withFuzzyCount, Clause... clauses) throws AdapterException {
        return retrieveList(Execution.class, withFuzzyCount, clauses);
    }

    public Integer countExecutions(Expression expression) throws AdapterException { return count(Execution.class, expression); }

    public void saveExecutionAudit(ExecutionAudit executionAudit) throws AdapterException { save(executionAudit); }

    public Task retrieveTask(Expression expression) throws AdapterException { return retrieve(Task.class, expression); }

    public RecordList<Task> retrieveTasks(Clause... clauses) throws AdapterException { return retrieveList(Task.class, clauses); }

    public void saveTask(Task task) throws AdapterException { save(task); }

    public Integer countTaskExceptions(Expression expression) throws AdapterException { return count(TaskException.class, expression); }

    public Trigger retrieveTrigger(Expression expression) throws AdapterException { return retrieve(Trigger.class, expression); }

    public RecordList<Trigger> retrieveTriggers(Clause... clauses) throws AdapterException { return retrieveList(Trigger.class, clauses); }

    public void saveTrigger(Trigger trigger) throws AdapterException { save(trigger); }

    public void deleteTrigger(Long id) throws AdapterException { delete(Trigger.class, id); }

    public Integer countTriggers(Expression expression) throws AdapterException { return count(Trigger.class, expression); }

    public TaskHandler retrieveTaskHandler(Expression expression) throws AdapterException { return retrieve(TaskHandler.class, expression); }

    public RecordList<TaskHandler> retrieveTaskHandlers(Clause... clauses) throws AdapterException {
        return retrieveList(TaskHandler.class, clauses);
    }

    public void saveTaskHandler(TaskHandler taskHandler) throws AdapterException { save(taskHandler); }

    public void deleteTaskHandler(Long id) throws AdapterException { delete(TaskHandler.class, id); }

    public Tree retrieveTree(Expression expression) throws AdapterException { return retrieve(Tree.class, expression); }

    public RecordList<Tree> retrieveTrees(Clause... clauses) throws AdapterException { return retrieveList(Tree.class, clauses); }

    /**
     * Saves the tree, unless another active tree has its title (or, for a routine, its definition
     * id): deactivated trees keep theirs, so this is not left to a unique index.
     */
    public void saveTree(Tree tree) throws AdapterException {
        // The check is skipped for trees marked inactive and for trees with no source root. A null
        // active counts as active.
        if (!Boolean.FALSE.equals(tree.getActive()) && tree.getSourceRoot() != null) {
            List<String> violations = new ArrayList<>();
            String others = "select count(t) from " + Tree.class.getName() + " t where t.active = true and t.id <> :id and ";
            // A new tree has no id yet; -1 keeps the :id parameter bound.
            Long id = tree.getId() == null ? -1L : tree.getId();
            // A null sourceGroup or name matches no row, since "= null" is never true.
            Long sameTitle = read(Tree.class, () -> getSession().createQuery(others
                    + "t.sourceRoot.id = :sourceRootId and t.sourceGroup = :sourceGroup and t.name = :name", Long.class)
                .setParameter("id", id).setParameter("sourceRootId", tree.getSourceRoot().getId())
                .setParameter("sourceGroup", tree.getSourceGroup()).setParameter("name", tree.getName()).uniqueResult());
            // Both checks run, so that both violations are reported together.
            if (sameTitle > 0) violations.add("title: \"" + tree.getTitle() + "\" is already used");
            if (StringUtils.isNotBlank(tree.getDefinitionId()) && read(Tree.class, () -> getSession().createQuery(others
                    + "t.definitionId = :definitionId", Long.class)
                .setParameter("id", id).setParameter("definitionId", tree.getDefinitionId()).uniqueResult()) > 0) {
                violations.add("definitionId: \"" + tree.getDefinitionId() + "\" is already used");
            }
            // Raised before save, so nothing is written.
            if (!violations.isEmpty()) throw new RecordValidationException("The Tree record is invalid", violations);
        }
        save(tree);
    }

    public void deleteTree(Long id) throws AdapterException { delete(Tree.class, id); }

    /**
     * Marks the tree inactive and saves it (the DeactivatedExclude filter then hides it).
     */
    public void deactivateTree(Tree tree) throws AdapterException {
        // Because active is now false, saveTree's duplicate check does not apply.
        tree.setActive(false);
        save(tree);
    }

    public SourceRoot retrieveSourceRoot(Expression expression) throws AdapterException { return retrieve(SourceRoot.class, expression); }

    public PolicyRule retrievePolicyRule(Long id) throws AdapterException { return retrieve(PolicyRule.class, PolicyRule.ID.equalTo(id)); }

    public PolicyRule retrievePolicyRule(Expression expression) throws AdapterException { return retrieve(PolicyRule.class, expression); }

    public RecordList<PolicyRule> retrievePolicyRules(Clause... clauses) throws AdapterException {
        return retrieveList(PolicyRule.class, clauses);
    }

    public void savePolicyRule(PolicyRule policyRule) throws AdapterException { save(policyRule); }

    public void deletePolicyRule(Long id) throws AdapterException { delete(PolicyRule.class, id); }

    public void saveConsolePolicyRule(ConsolePolicyRule consolePolicyRule) throws AdapterException { save(consolePolicyRule); }

    public void saveConsolePolicyRules(Collection<ConsolePolicyRule> consolePolicyRules) throws AdapterException {
        saveAll(consolePolicyRules);
    }

    public void deleteConsolePolicyRule(Long id) throws AdapterException { delete(ConsolePolicyRule.class, id); }

    public RecordList<ConsolePolicyRule> retrieveConsolePolicyRules(Clause... clauses) throws AdapterException {
        return retrieveList(ConsolePolicyRule.class, clauses);
    }

    /*---------------------------------------------------------------------------------------------
     * TREE XML REFERENCES
     *-------------------------------------------------------------------------------------------*/

    /**
     * Returns the number of missing handlers ("Handler") and missing routines ("Routine") that
     * trees reference.
     */
    public Map<String,Integer> countMissingTreeXmlReferencesByType() throws AdapterException {
        Map<String,Integer> counts = new LinkedHashMap<>();
        // Each count runs the full list query and takes its size.
        counts.put("Handler", retrieveMissingTreeXmlReferencesByType("Handler").size());
        counts.put("Routine", retrieveMissingTreeXmlReferencesByType("Routine").size());
        return counts;
    }

    /**
     * Returns the definition ids that tree nodes reference but that match no stored handler
     * ("Handler"; integrated handlers, system_* and utilities_create_trigger*, count as present)
     * or no routine ("Routine": definition ids starting with "routine_"), one row each:
     * definitionId, nodeCount (nodes referencing it) and treeCount (trees referencing it).
     */
    public List<Map<String,Object>> retrieveMissingTreeXmlReferencesByType(String type) throws AdapterException {
        // These are inner joins, so trees without a treeXml or without references are never
        // counted.
        String references = "select r.definitionId, sum(r.nodeCount), count(t) from " + Tree.class.getName() + " t"
            + " join t.treeXml x join x.references r where ";
        String order = " group by r.definitionId order by r.definitionId";
        // The escape clause is needed because the patterns escape '_'. Unescaped, "routine_%"
        // would also match "routineX...".
        String escape = " escape '" + HqlQuery.LIKE_ESCAPE + "'";
        Map<String,Object> parameters = new LinkedHashMap<>();
        // Both branches use the routine prefix: Handler excludes it, Routine requires it.
        parameters.put("routinePrefix", "routine" + HqlQuery.escapeLike("_") + "%");
        String hql;
        if ("Handler".equals(type)) {
            parameters.put("systemPrefix", "system" + HqlQuery.escapeLike("_") + "%");
            parameters.put("createTriggerPrefix", HqlQuery.escapeLike("utilities_create_trigger") + "%");
            hql = references + "r.definitionId not like :routinePrefix" + escape
                + " and r.definitionId not like :systemPrefix" + escape
                + " and r.definitionId not like :createTriggerPrefix" + escape
                + " and not exists (select h.id from " + TaskHandler.class.getName() + " h where h.definitionId = r.definitionId)"
                + order;
        } else if ("Routine".equals(type)) {
            hql = references + "r.definitionId like :routinePrefix" + escape
                + " and not exists (select routine.id from " + Tree.class.getName() + " routine where routine.definitionId = r.definitionId)"
                + order;
        } else {
            throw new IllegalArgumentException("Unknown tree xml reference type: " + type);
        }
        List<Object[]> rows = read(TreeXmlReference.class, () -> {
            org.hibernate.query.Query<Object[]> query = getSession().createQuery(hql, Object[].class);
            // Each branch's HQL uses every name in the map, so each name can be bound.
            parameters.forEach(query::setParameter);
            return query.list();
        });
        List<Map<String,Object>> missing = new ArrayList<>();
        for (Object[] row : rows) {
            Map<String,Object> item = new LinkedHashMap<>();
            item.put("definitionId", row[0]);
            // The sum and the count come back as numbers of unstated width, so they are read
            // through Number.
            item.put("nodeCount", ((Number) row[1]).intValue());
            item.put("treeCount", ((Number) row[2]).intValue());
            missing.add(item);
        }
        return missing;
    }

    /**
     * Returns the trees whose nodes reference the definition id (a handler or a routine), sorted
     * by title, one row each: title, type (the tree's type) and nodeCount.
     */
    public List<Map<String,Object>> retrieveTreeXmlReferenceUsage(String definitionId) throws AdapterException {
        String hql = "select t, r.nodeCount from " + Tree.class.getName() + " t join t.treeXml x join x.references r"
            + " where r.definitionId = :definitionId";
        List<Object[]> rows = read(TreeXmlReference.class, () -> getSession().createQuery(hql, Object[].class)
            .setParameter("definitionId", definitionId).list());
        List<Map<String,Object>> usage = new ArrayList<>();
        for (Object[] row : rows) {
            Tree tree = (Tree) row[0];
            Map<String,Object> item = new LinkedHashMap<>();
            item.put("title", tree.getTitle());
            item.put("type", tree.getType());
            item.put("nodeCount", ((Number) row[1]).intValue());
            usage.add(item);
        }
        usage.sort(Comparator.comparing(item -> (String) item.get("title")));
        return usage;
    }

    /*---------------------------------------------------------------------------------------------
     * HELPER METHODS
     *-------------------------------------------------------------------------------------------*/

    private static synchronized Validator getValidator() {
        // The lock makes the factory get built only once; each call gets a new Validator.
        if (validatorFactory == null) validatorFactory = Validation.buildDefaultValidatorFactory();
        return validatorFactory.getValidator();
    }

    private static <Q extends org.hibernate.query.Query<?>> Q bind(Q query, HqlQuery hql) {
        for (Map.Entry<String,Object> parameter : hql.getParameters().entrySet()) {
            // A collection, as an IN value, is bound as a list so that each element becomes its
            // own value.
            if (parameter.getValue() instanceof Collection) {
                query.setParameterList(parameter.getKey(), (Collection<?>) parameter.getValue());
            } else {
                query.setParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return query;
    }

    private interface Work<R> {
        R run();
    }

    private interface WriteWork {
        void run(Session session);
    }

    /**
     * Runs a read in a transaction of its own (unless one is running), so that the connection
     * goes back to the pool afterwards.
     */
    private <R> R read(Class<?> type, Work<R> work) throws AdapterException {
        Session current = getSession();
        Transaction transaction = current.getTransaction();
        // When the caller already has a transaction running, the read joins it and leaves the
        // commit or rollback to the caller.
        boolean own = !transaction.isActive();
        try {
            if (own) transaction.begin();
            R result = work.run();
            if (own) transaction.commit();
            return result;
        } catch (RuntimeException e) {
            if (own && transaction.isActive()) transaction.rollback();
            // Work.run declares no checked exceptions, so runtime failures are the only ones to
            // wrap.
            throw new AdapterException("Unable to retrieve " + type.getSimpleName() + " records: "
                + ExceptionUtils.getRootCauseMessage(e), e);
        }
    }

    /**
     * Runs a write and flushes it in a transaction of its own (or in the caller's, when one is
     * running). When its own transaction fails, it is rolled back and the session closed
     * (Hibernate sessions cannot be used after a failed flush).
     */
    private void write(String action, Class<?> type, WriteWork work) throws AdapterException {
        Session current = getSession();
        Transaction transaction = current.getTransaction();
        boolean own = !transaction.isActive();
        try {
            if (own) transaction.begin();
            work.run(current);
            // The flush is required, because under FlushMode.MANUAL a commit alone writes nothing.
            current.flush();
            if (own) transaction.commit();
        } catch (RuntimeException e) {
            // In the caller's transaction, the Session is left for the caller to roll back and
            // clear.
            if (own) {
                try {
                    if (transaction.isActive()) transaction.rollback();
                } finally {
                    // Closing the Session also detaches every model this thread loaded in it.
                    clearSession();
                }
            }
            throw translate(action, type, e);
        }
    }

    private AdapterException translate(String action, Class<?> type, RuntimeException e) {
        // The whole cause chain is walked, so a wrapped violation or lock conflict is still
        // recognized. The first match wins.
        for (Throwable cause : ExceptionUtils.getThrowableList(e)) {
            if (cause instanceof ConstraintViolationException) {
                return RecordValidationException.of(type.getSimpleName(), ((ConstraintViolationException) cause).getConstraintViolations());
            }
            if (cause instanceof StaleStateException || cause instanceof OptimisticLockException) {
                return new StaleRecordException("The " + type.getSimpleName()
                    + " record was changed or deleted by someone else; reload it and try again.", e);
            }
        }
        return new AdapterException("Unable to " + action + " the " + type.getSimpleName() + " record: "
            + ExceptionUtils.getRootCauseMessage(e), e);
    }

    /**
     * Stamps the records the session writes, including the ones reached by cascades: new records
     * get createdAt/createdBy (unless set), and all of them updatedAt/updatedBy.
     */
    private class StampInterceptor extends EmptyInterceptor {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
            // Returning false tells Hibernate the state was left untouched.
            if (!(entity instanceof BaseModel)) return false;
            BaseModel model = (BaseModel) entity;
            Date now = new Date();
            // Only missing stamps are filled, so those saveAll set are kept.
            if (model.getCreatedAt() == null) model.setCreatedAt(now);
            if (model.getCreatedBy() == null) model.setCreatedBy(identityId);
            if (model.getUpdatedAt() == null) model.setUpdatedAt(now);
            if (model.getUpdatedBy() == null) model.setUpdatedBy(identityId);
            // Hibernate writes the state array, not the model's fields, so the stamps must be
            // copied into it.
            return copyStamps(model, state, propertyNames);
        }

        @Override
        public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                String[] propertyNames, Type[] types) {
            if (!(entity instanceof BaseModel)) return false;
            BaseModel model = (BaseModel) entity;
            // A record saved explicitly is stamped already; the ones changed through cascades are not.
            int updatedAt = Arrays.asList(propertyNames).indexOf("updatedAt");
            // An unchanged updatedAt means saveAll did not stamp this record. The record is also
            // stamped when there is no updatedAt property or no previous state.
            if (updatedAt < 0 || previousState == null || Objects.equals(currentState[updatedAt], previousState[updatedAt])) {
                model.setUpdatedAt(new Date());
                model.setUpdatedBy(identityId);
            }
            return copyStamps(model, currentState, propertyNames);
        }

        private boolean copyStamps(BaseModel model, Object[] state, String[] propertyNames) {
            for (int i = 0; i < propertyNames.length; i++) {
                switch (propertyNames[i]) {
                    case "createdAt": state[i] = model.getCreatedAt(); break;
                    case "createdBy": state[i] = model.getCreatedBy(); break;
                    case "updatedAt": state[i] = model.getUpdatedAt(); break;
                    case "updatedBy": state[i] = model.getUpdatedBy(); break;
                    default: break;
                }
            }
            // Always true, since copying the stamps may have changed the state.
            return true;
        }
    }
}
