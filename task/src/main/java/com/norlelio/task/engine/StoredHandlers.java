package com.norlelio.task.engine;

import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.models.TaskHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The code of the stored handlers (uploaded handler packages) the engine has loaded. A handler is
 * loaded the first time a node uses it and kept until the engine restarts: a package uploaded
 * afterwards is only applied after a restart (getUpdated lists such handlers).
 */
public class StoredHandlers {
    /**
     * Keyed by definition id, so a package is loaded once per id until clear(), and later uploads
     * under that id are not read.
     */
    private final Map<String,LoadedHandler> loaded = new ConcurrentHashMap<>();

    /**
     * The loaded code of the handler, loading it from its package the first time.
     *
     * @throws IOException or TaskHandlerPackage.TaskHandlerValidationException when the package cannot be read
     */
    LoadedHandler get(TaskHandler handler) throws IOException, TaskHandlerPackage.TaskHandlerValidationException {
        LoadedHandler result = loaded.get(handler.getDefinitionId());
        if (result == null) {
            // The package's change time is kept in milliseconds so getUpdated can compare it with
            // the stored handler's current time.
            result = new LoadedHandler(handler.getZipChangedAt().getTime(),
                TaskHandlerPackage.readInitRb(handler.getZip()),
                toClassName(handler.getDefinitionId()),
                handler.getHandlerTemplate());
            loaded.put(handler.getDefinitionId(), result);
        }
        return result;
    }

    /**
     * The stored handlers whose package changed since the engine loaded them.
     */
    public List<TaskHandler> getUpdated(TaskAdapter adapter) throws AdapterException {
        List<TaskHandler> result = new ArrayList<>();
        // With nothing loaded, no query is run and the list is empty.
        if (!loaded.isEmpty()) {
            for (TaskHandler handler : adapter.retrieveList(TaskHandler.class, TaskHandler.DEFINITION_ID.in(loaded.keySet()))) {
                LoadedHandler loadedHandler = loaded.get(handler.getDefinitionId());
                // Any difference counts, earlier or later. The null check covers an entry that
                // clear() removed during the loop.
                if (loadedHandler != null && handler.getZipChangedAt().getTime() != loadedHandler.zipChangedAt) {
                    result.add(handler);
                }
            }
        }
        return result;
    }

    /**
     * Forgets the loaded handlers (on engine start).
     */
    public void clear() {
        loaded.clear();
    }

    // The class an init.rb defines: the camelized definition id (utilities_echo_v1 -> UtilitiesEchoV1)
    static String toClassName(String definitionId) {
        StringBuilder result = new StringBuilder();
        // Consecutive underscores give empty parts, which add nothing ("a__b" -> "AB"). capitalize
        // only uppercases the first letter of each part, leaving the rest as written.
        for (String part : definitionId.split("_")) {
            result.append(StringUtils.capitalize(part));
        }
        return result.toString();
    }

    /**
     * The code of a handler as loaded: its init.rb, the class it defines and the template of its input XML.
     */
    static class LoadedHandler {
        final long zipChangedAt;
        final String initRb;
        final String className;
        final String template;

        LoadedHandler(long zipChangedAt, String initRb, String className, String template) {
            this.zipChangedAt = zipChangedAt;
            this.initRb = initRb;
            this.className = className;
            this.template = template;
        }
    }
}
