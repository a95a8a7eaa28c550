/*
 * Loads each built-in handler's definition XML from the classpath once, when the class
 * initializes, and keeps the handlers in a map by definition id along with a System category
 * listing them. A static block reads the resources in a fixed order through load, which fills a
 * TaskHandler's name and description from its XML and marks it integrated and active. A missing or
 * unreadable resource throws IllegalStateException, so the class fails to initialize. After that,
 * get, getAll and getCategory only read this shared state.
 */
package com.norlelio.task.engine;

import com.norlelio.task.models.Category;
import com.norlelio.task.models.TaskHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The handlers built into the engine. Each has its taskDefinition XML in the resource
 * handlers/&lt;definition id&gt;.xml; the engine carries out their work itself (TriggerProcessor).
 */
public final class IntegratedHandlers {
    private static final String START = "system_start_v1";
    private static final String NOOP = "system_noop_v1";
    public static final String JOIN = "system_join_v1";
    public static final String JUNCTION = "system_junction_v1";
    public static final String LOOP_HEAD = "system_loop_head_v1";
    public static final String LOOP_TAIL = "system_loop_tail_v1";
    public static final String TREE_CALL = "system_tree_call_v1";
    public static final String TREE_RETURN = "system_tree_return_v1";
    public static final String CREATE_TRIGGER = "utilities_create_trigger_v1";

    /** The name of the category holding the integrated handlers. */
    private static final String CATEGORY_NAME = "System";

    /**
     * LinkedHashMap keeps the insertion order of the loop below, so getAll and the category list
     * the handlers in that order.
     */
    private static final Map<String,TaskHandler> HANDLERS = new LinkedHashMap<>();
    private static final Category CATEGORY = new Category();
    static {
        for (String definitionId : new String[] {START, NOOP, JOIN, JUNCTION, LOOP_HEAD, LOOP_TAIL, TREE_CALL, TREE_RETURN, CREATE_TRIGGER}) {
            HANDLERS.put(definitionId, load(definitionId));
        }
        CATEGORY.setName(CATEGORY_NAME);
        CATEGORY.setDescription("The handlers built into the task engine.");
        // The category gets an unmodifiable copy of the values, taken only after every handler has
        // loaded.
        CATEGORY.setTaskHandlers(Collections.unmodifiableList(new ArrayList<>(HANDLERS.values())));
    }

    private IntegratedHandlers() {}

    /**
     * The integrated handler of the definition id, or null when there is none.
     */
    public static TaskHandler get(String definitionId) {
        return HANDLERS.get(definitionId);
    }

    /**
     * All integrated handlers, in a new list.
     */
    public static ArrayList<TaskHandler> getAll() {
        // Each call returns a new list, so callers may change it without touching the map, though
        // the handler objects themselves are shared.
        return new ArrayList<>(HANDLERS.values());
    }

    /**
     * The category of the integrated handlers.
     */
    public static Category getCategory() {
        return CATEGORY;
    }

    private static TaskHandler load(String definitionId) {
        // For example, system_join_v1 resolves to /handlers/system_join_v1.xml, an absolute path
        // from the classpath root.
        String resource = "/handlers/" + definitionId + ".xml";
        try (InputStream stream = IntegratedHandlers.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalStateException("The resource " + resource + " is missing.");
            }
            String xml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            TaskHandler handler = new TaskHandler();
            handler.setXml(xml);
            handler.setDefinitionId(definitionId);
            // The XML has to be set first, since the name and description are read from it.
            handler.setName(handler.getNameFromXml());
            handler.setDescription(StringUtils.trimToNull(handler.getDescriptionFromXml()));
            handler.setType(TaskHandler.Type.INTEGRATED);
            handler.setStatus(TaskHandler.Status.ACTIVE);
            return handler;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the resource " + resource + ".", e);
        }
    }
}
