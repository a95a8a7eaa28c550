package com.norlelio.task.adapters;

import static com.norlelio.commons.util.CollectionUtils.mapOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.kql.Clause;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Tree;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TaskAdapter against the real models over an in-memory H2 database.
 */
class TaskAdapterTest {

    private static SessionFactory sessionFactory;

    @BeforeAll
    static void buildSessionFactory() {
        Map<String,String> properties = new LinkedHashMap<>();
        properties.put("Url", "jdbc:h2:mem:task-adapter-test;DB_CLOSE_DELAY=-1");
        properties.put("Driver", "org.h2.Driver");
        properties.put("Username", "sa");
        properties.put("Password", "");
        sessionFactory = TaskAdapter.buildSessionFactory(properties);
    }

    @AfterAll
    static void closeSessionFactory() {
        sessionFactory.close();
    }

    private static Tree tree(SourceRoot sourceRoot, String name, String type, String definitionId, String... nodeDefinitionIds) {
        Tree tree = new Tree(sourceRoot, "Group", name);
        tree.setType(type);
        tree.setDefinitionId(definitionId);
        StringBuilder xml = new StringBuilder("<taskTree><name>" + name + "</name><request>");
        for (int i = 0; i < nodeDefinitionIds.length; i++) {
            xml.append("<task definition_id=\"").append(nodeDefinitionIds[i]).append("\" id=\"node_").append(i).append("\"/>");
        }
        tree.setXml(xml.append("</request></taskTree>").toString());
        return tree;
    }

    @Test
    void savesStampsAndQueriesThroughLeftJoinsAndNulls() throws AdapterException {
        TaskAdapter adapter = new TaskAdapter(sessionFactory, "tester");
        SourceRoot sourceRoot = new SourceRoot();
        sourceRoot.setName("Errors Source");
        sourceRoot.setType("Adhoc");
        adapter.save(sourceRoot);
        Tree tree = tree(sourceRoot, "Errors Tree", Tree.Type.TREE, null, "system_start_v1");
        adapter.saveTree(tree);
        Execution run = new Execution();
        run.setTree(tree);
        adapter.saveExecution(run);
        TaskException runError = new TaskException();
        runError.setType(TaskException.Type.HANDLER_ERROR);
        runError.setExecution(run);
        TaskException systemError = new TaskException();
        systemError.setType(TaskException.Type.POLLING_ERROR);
        adapter.saveAll(Arrays.asList(runError, systemError));
        assertEquals("tester", runError.getCreatedBy());
        assertNotNull(systemError.getUpdatedAt());
        adapter.clearSession();

        RecordList<TaskException> systemErrors = adapter.retrieveList(TaskException.class, TaskException.TREE_ID.equalTo(null));
        assertEquals(Arrays.asList(systemError.getId()), systemErrors.stream().map(TaskException::getId).collect(Collectors.toList()));
        assertEquals(1, systemErrors.count());
        TaskException found = adapter.retrieve(TaskException.class, Clause.and(
            TaskException.TREE_ID.notEqualTo(null), TaskException.SOURCE_ROOT_NAME.equalTo("Errors Source")));
        assertEquals(runError.getId(), found.getId());
        assertEquals("tester", found.getCreatedBy());
        assertEquals(1, adapter.countTaskExceptions(TaskException.TREE_ID.equalTo(tree.getId())));

        RecordValidationException invalid = assertThrows(RecordValidationException.class, () -> adapter.save(new SourceRoot()));
        assertTrue(invalid.getViolations().stream().anyMatch(violation -> violation.startsWith("name: ")), invalid.getMessage());
        adapter.clearSession();
    }

    @Test
    void reportsMissingHandlersAndRoutinesAndTheirUsage() throws AdapterException {
        TaskAdapter adapter = new TaskAdapter(sessionFactory, "tester");
        SourceRoot sourceRoot = new SourceRoot();
        sourceRoot.setName("References Source");
        sourceRoot.setType("Adhoc");
        adapter.save(sourceRoot);
        adapter.saveTaskHandler(new TaskHandler("Known", "kinetic_known_v1", new Date()));
        adapter.saveTree(tree(sourceRoot, "Caller", Tree.Type.TREE, null, "system_start_v1", "utilities_echo_v1",
            "utilities_echo_v1", "kinetic_known_v1", "utilities_create_trigger_v1", "routine_missing_v1", "routine_present_v1"));
        adapter.saveTree(tree(sourceRoot, "Present", Tree.Type.GLOBAL_ROUTINE, "routine_present_v1", "system_start_v1", "utilities_echo_v1"));

        assertEquals(Arrays.asList(mapOf("definitionId", "utilities_echo_v1", "nodeCount", 3, "treeCount", 2)),
            adapter.retrieveMissingTreeXmlReferencesByType("Handler"));
        assertEquals(Arrays.asList(mapOf("definitionId", "routine_missing_v1", "nodeCount", 1, "treeCount", 1)),
            adapter.retrieveMissingTreeXmlReferencesByType("Routine"));
        assertEquals(mapOf("Handler", 1, "Routine", 1), adapter.countMissingTreeXmlReferencesByType());
        assertEquals(Arrays.asList(
                mapOf("title", "References Source :: Group :: Caller", "type", "Tree", "nodeCount", 2),
                mapOf("title", "References Source :: Group :: Present", "type", "Global Routine", "nodeCount", 1)),
            adapter.retrieveTreeXmlReferenceUsage("utilities_echo_v1"));
        adapter.clearSession();
    }

    @Test
    void jsonHydrateSetsOnlyFittingProperties() throws AdapterException {
        TaskAdapter adapter = new TaskAdapter(sessionFactory, "tester");
        Tree tree = new Tree();
        tree.setName("Before");
        tree.setOwnerEmail("owner@example.com");
        Map<String,Object> json = mapOf("name", "After", "active", "false", "commitIndex", 7, "ownerEmail", null,
            "id", 99L, "createdBy", "intruder", "categories", Arrays.asList("a"), "title", "no setter", "sourceGroup", mapOf());
        adapter.jsonHydrate(tree, json);
        assertEquals("After", tree.getName());
        assertEquals(Boolean.FALSE, tree.getActive());
        assertEquals(7L, tree.getCommitIndex());
        assertNull(tree.getOwnerEmail());
        assertNull(tree.getId());
        assertNull(tree.getCreatedBy());
        assertNull(tree.getSourceGroup());
        tree.setCommitIndex(1L);
        adapter.jsonHydrate(tree, mapOf("commitIndex", "not a number", "active", "maybe"));
        assertEquals(1L, tree.getCommitIndex());
        assertEquals(Boolean.FALSE, tree.getActive());
    }
}
