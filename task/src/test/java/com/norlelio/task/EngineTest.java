package com.norlelio.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.authentication.Identity;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs trees through the engine on an in-memory database, with a stored handler "test_echo_v1"
 * whose Output is its "prefix" property (encrypted) followed by its "text" parameter; it fails
 * when the text is "fail".
 */
public class EngineTest {
    /**
     * The template tags are entity-escaped so that they stay text inside the definition XML. The
     * handler's only declared result is Output.
     */
    private static final String NODE_XML = "<taskDefinition id=\"test_echo_v1\" name=\"Echo\" schema_version=\"1.0\" version=\"1\">"
        + "<description>Echo</description><visible>true</visible><deferrable>true</deferrable>"
        + "<parameters><parameter id=\"text\" label=\"Text\" required=\"true\" tooltip=\"\"/></parameters>"
        + "<handler name=\"test_echo\" version=\"1\"><infos><info name=\"prefix\">&lt;%= @info['prefix'] %&gt;</info></infos>"
        + "<parameters><parameter name=\"text\">&lt;%= @parameters['text'] %&gt;</parameter></parameters></handler>"
        + "<results format=\"xml\"><result name=\"Output\"/></results></taskDefinition>";
    /**
     * The prefix is stored as encrypted, which is why the package is read with the configuration's
     * encrypter. At run time the handler still receives the plain "secret:".
     */
    private static final String INFO_XML = "<infos><info name=\"prefix\" type=\"encrypted\">secret:</info></infos>";
    /**
     * The handler raises on the text "fail", so a run's source data alone decides whether the
     * handler errors.
     */
    private static final String INIT_RB = String.join("\n",
        "require 'rexml/document'",
        "class TestEchoV1",
        "  def initialize(input)",
        "    document = REXML::Document.new(input)",
        "    @prefix = REXML::XPath.first(document, \"/handler/infos/info[@name='prefix']\").text.to_s",
        "    @text = REXML::XPath.first(document, \"/handler/parameters/parameter[@name='text']\").text.to_s",
        "  end",
        "  def execute",
        "    raise 'Told to fail' if @text == 'fail'",
        "    \"<results><result name=\\\"Output\\\">#{@prefix}#{@text}</result></results>\"",
        "  end",
        "end");

    @TempDir
    static Path dataDirectory;

    private static SessionFactory sessionFactory;
    private static Engine engine;
    private static TaskAdapter adapter;
    private static SourceRoot source;
    private static int treeCount;
    private static String previousDataDirectory;

    @BeforeAll
    public static void startEngine() throws Exception {
        // The previous value is saved so stopEngine can restore it. It is null when the property
        // was unset, and then nothing is restored.
        previousDataDirectory = System.getProperty("task.data.dir");
        // This must be set before initialize, which is the step that picks the directory up.
        System.setProperty("task.data.dir", dataDirectory.toString());
        ConfigurationManager.initialize();
        // A short sleep delay keeps the polling waits in these tests quick.
        ConfigurationManager.updateEngineProperties(new Identity("test"), Map.of("Sleep Delay", "1", "Max Threads", "3"));
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open.
        // Without it, the data would vanish between sessions.
        sessionFactory = TaskAdapter.buildSessionFactory(Map.of("Url", "jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1",
            "Driver", "org.h2.Driver", "Username", "sa", "Password", ""));
        adapter = new TaskAdapter(sessionFactory, "test");

        source = new SourceRoot();
        source.setName("Test");
        source.setType("Adhoc");
        // Trees are created against this source, so it is saved before any tree.
        adapter.save(source);

        Path zip = dataDirectory.resolve("echo.zip");
        // The handler is packaged as a zip holding the definition, its info values and the Ruby
        // code under these entry paths.
        Files.write(zip, zip(Map.of("process/node.xml", NODE_XML, "process/info.xml", INFO_XML, "handler/init.rb", INIT_RB)));
        TaskHandlerPackage handlerPackage = new TaskHandlerPackage(zip.toFile(), ConfigurationManager.getConfiguration().getEncrypter());
        TaskHandler handler = new TaskHandler("Echo", "test_echo_v1", new Date());
        handler.setXml(handlerPackage.getXml());
        handler.setZip(handlerPackage.getZip());
        handler.setProperties(handlerPackage.getProperties());
        adapter.save(handler);

        // The handler is saved before the engine starts, so the first poll can already find it.
        engine = new Engine(sessionFactory, ConfigurationManager.getConfiguration());
        engine.start();
    }

    @AfterAll
    public static void stopEngine() {
        engine.stop(false);
        sessionFactory.close();
        // Give the configuration back to a test server that may run in this JVM
        if (previousDataDirectory != null) {
            System.setProperty("task.data.dir", previousDataDirectory);
            ConfigurationManager.initialize();
        }
    }

    @Test
    public void runsATreeToItsReturnNodeAndAnswersTheWaitingRequest() throws Exception {
        // Echo has two Complete connectors. The one with a condition is false because Output is
        // "secret:hello", so the Never node must not be created.
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "test_echo_v1_1")),
            node("test_echo_v1", "test_echo_v1_1", "Echo", Map.of("text", "<%= @source_data %>"),
                connector("Complete", "@results['Echo']['Output'] == 'nothing'", "system_noop_v1_3"),
                connector("Complete", "", "system_tree_return_v1_2")),
            node("system_tree_return_v1", "system_tree_return_v1_2", "Return", Map.of("content",
                "<%= @results['Echo']['Output'] %>", "content_type", "text/plain", "headers_json", "{\"X-Test\":\"1\"}",
                "response_code", "201")),
            node("system_noop_v1", "system_noop_v1_3", "Never", Map.of()));

        Execution run = newRun(tree, "hello");
        // The callback is registered before the trigger is offered, so the Return response cannot
        // arrive before anyone waits for it. unawait in finally removes it even after a timeout.
        AwaitedRunCallback callback = engine.getAwaitedRunCache().await(run.getId());
        try {
            engine.offer(newTrigger(run, "Root", "start", null));
            // Return answers with its rendered content, its response code and the headers parsed
            // from headers_json.
            RestApiResponse response = callback.get(30, TimeUnit.SECONDS);
            assertEquals("secret:hello", response.getBody());
            assertEquals(201, response.getResponseCode());
            assertEquals("1", response.getHeaders().get("X-Test"));
        } finally {
            engine.getAwaitedRunCache().unawait(run.getId());
        }

        // The response alone does not show that the run was saved as COMPLETED, so the status is
        // polled separately.
        await(() -> Execution.Status.COMPLETED.equals(reload(run).getStatus()));
        Task returnTask = task(run, "system_tree_return_v1_2");
        assertEquals("secret:hello", returnTask.getResultsMap().get("content"));
        assertEquals(Task.Status.CLOSED, returnTask.getStatus());
        assertNull(task(run, "system_noop_v1_3"));
        // The job that completed the run stops counting just after it saved the run
        await(() -> callback.getActiveWorkersCount() == 0);
    }

    @Test
    public void aJobQueuedWhileAnotherJobOfTheRunEndsIsCounted() throws Exception {
        // Two threads each count a job in and out of run 1, 200000 times. Right after jobQueued,
        // this thread's own job must be counted, so reading 0 means the other thread's jobEnded
        // lost the increment.
        AwaitedRunCache cache = new AwaitedRunCache();
        AwaitedRunCallback callback = cache.await(1L);
        Callable<Boolean> jobs = () -> {
            for (int i = 0; i < 200000; i++) {
                cache.jobQueued(1L);
                if (callback.getActiveWorkersCount() == 0) {
                    return false;
                }
                cache.jobEnded(1L);
            }
            return true;
        };
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try {
            for (Future<Boolean> counted : threads.invokeAll(List.of(jobs, jobs))) {
                assertTrue(counted.get());
            }
        } finally {
            threads.shutdown();
        }
        // Every jobQueued is matched by a jobEnded, so the count must return to exactly 0.
        assertEquals(0, callback.getActiveWorkersCount());
    }

    @Test
    public void handlerErrorsAreRecordedAndResolvedByRetryOrSkip() throws Exception {
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "test_echo_v1_1")),
            node("test_echo_v1", "test_echo_v1_1", "Echo", Map.of("text", "<%= @source_data %>"),
                connector("Complete", "", "system_noop_v1_2")),
            node("system_noop_v1", "system_noop_v1_2", "After", Map.of()));

        // Each action gets a fresh run whose source data makes the handler fail.
        for (String action : List.of(Trigger.ManagementAction.RETRY_TASK, Trigger.ManagementAction.SKIP_TASK)) {
            Execution run = newRun(tree, "fail");
            engine.offer(newTrigger(run, "Root", "start", null));
            // A handler raise is recorded as HANDLER_ERROR. Related item 1 is the failed trigger's
            // id and item 2 is the node id.
            TaskException error = await(() -> adapter.retrieve(TaskException.class, TaskException.EXECUTION_ID.equalTo(run.getId())));
            assertEquals(TaskException.Type.HANDLER_ERROR, error.getType());
            assertEquals("test_echo_v1_1", error.getRelatedItem2Id());
            Trigger failed = adapter.retrieve(Trigger.class, Trigger.ID.equalTo(Long.valueOf(error.getRelatedItem1Id())));
            assertEquals(Trigger.Status.FAILED, failed.getStatus());
            assertEquals("test_echo_v1_1", failed.getNodeId());
            assertNull(task(run, "system_noop_v1_2"));

            // The source data is changed before the error is managed, so a retry renders "fixed".
            // Skip closes the task without running the handler, leaving Output null.
            Execution fixed = reload(run);
            fixed.getSourceData().setContent("fixed");
            adapter.save(fixed);
            engine.manageTrigger(adapter, error, action);
            await(() -> task(run, "system_noop_v1_2"));
            Task echo = task(run, "test_echo_v1_1");
            assertEquals(Task.Status.CLOSED, echo.getStatus());
            assertEquals(action.equals(Trigger.ManagementAction.RETRY_TASK) ? "secret:fixed" : null,
                echo.getResultsMap().get("Output"));
        }
    }

    @Test
    public void deferredNodesAreUpdatedAndCompletedByTokenAndJoinsWait() throws Exception {
        // Wait defers: it runs and fires Create, then stays open until an Update or completion
        // arrives by its token. Both the All join and the junction are also reachable from Other,
        // and they must hold until Wait completes.
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(),
                connector("Complete", "", "test_echo_v1_1"), connector("Complete", "", "system_noop_v1_2")),
            deferringNode("test_echo_v1_1", "Wait", connector("Create", "", "system_noop_v1_3"),
                connector("Update", "", "system_noop_v1_4"), connector("Complete", "", "system_join_v1_5"),
                connector("Complete", "", "system_junction_v1_7")),
            node("system_noop_v1", "system_noop_v1_2", "Other", Map.of(),
                connector("Complete", "", "system_join_v1_5"), connector("Complete", "", "system_junction_v1_7")),
            node("system_noop_v1", "system_noop_v1_3", "Created", Map.of()),
            node("system_noop_v1", "system_noop_v1_4", "Updated", Map.of()),
            node("system_join_v1", "system_join_v1_5", "Join", Map.of("type", "All"),
                connector("Complete", "@results['Wait']['Answer'] == '42'", "system_noop_v1_6")),
            node("system_noop_v1", "system_noop_v1_6", "After", Map.of()),
            node("system_junction_v1", "system_junction_v1_7", "Junction", Map.of()));

        Execution run = newRun(tree, "waiting");
        engine.offer(newTrigger(run, "Root", "start", null));
        // Created follows as soon as the deferred node has run. By then its Output is already
        // stored.
        await(() -> task(run, "system_noop_v1_3"));
        await(() -> task(run, "system_noop_v1_2"));
        Task wait = task(run, "test_echo_v1_1");
        assertEquals(Task.Status.WORK_IN_PROGRESS, wait.getStatus());
        assertEquals("secret:waiting", wait.getResultsMap().get("Output"));
        // Other has finished, yet neither the join nor the junction exists while Wait is open.
        assertNull(task(run, "system_join_v1_5"));
        assertNull(task(run, "system_junction_v1_7"));

        // An Update trigger carrying the node's token follows its Update connectors. The node it
        // creates takes the trigger's id as its branch id.
        Trigger update = newTrigger(run, "Update", wait.getNodeId(), wait.getToken());
        engine.offer(update);
        assertEquals(update.getId(), await(() -> task(run, "system_noop_v1_4")).getBranchId());

        // Another run completes the deferred task with a Create Trigger node
        Tree completer = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "utilities_create_trigger_v1_1")),
            node("utilities_create_trigger_v1", "utilities_create_trigger_v1_1", "Complete Wait", Map.of("action_type", "Complete",
                "deferral_token", "<%= @source_data %>", "deferred_variables", "<results><result name=\"Answer\">42</result></results>")));
        // The completer's source data is the token, so its Create Trigger node completes Wait with
        // Answer 42 as deferred results. The join's condition reads that value.
        engine.offer(newTrigger(newRun(completer, wait.getToken()), "Root", "start", null));
        await(() -> task(run, "system_noop_v1_6"));
        assertEquals(Task.Status.CLOSED, task(run, "test_echo_v1_1").getStatus());
        assertEquals("42", task(run, "test_echo_v1_1").getDeferredResultsMap().get("Answer"));
        assertEquals(Task.Status.CLOSED, task(run, "system_join_v1_5").getStatus());
        // The junction may close after After appears, so it gets its own wait.
        assertEquals(Task.Status.CLOSED, await(() -> task(run, "system_junction_v1_7")).getStatus());
    }

    @Test
    public void routineCallsReturnTheirOutputsToTheCallingNode() throws Exception {
        // A routine is a tree with a definition id, and saveTree gives it a definition with the
        // required Number input. A node whose definition id matches calls it.
        saveTree(Tree.Type.GLOBAL_ROUTINE, "routine_double_v1",
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "system_tree_return_v1_1")),
            node("system_tree_return_v1", "system_tree_return_v1_1", "Return",
                Map.of("Twice", "<%= @inputs['Number'] %><%= @inputs['Number'] %>")));
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "routine_double_v1_1")),
            node("routine_double_v1", "routine_double_v1_1", "Double", Map.of("Number", "<%= @source_data %>"),
                connector("Complete", "", "system_noop_v1_2")),
            node("system_noop_v1", "system_noop_v1_2", "After", Map.of()));

        Execution run = newRun(tree, "4");
        engine.offer(newTrigger(run, "Root", "start", null));
        await(() -> task(run, "system_noop_v1_2"));
        Task call = task(run, "routine_double_v1_1");
        // Number 4 twice gives "44", returned as the calling task's deferred results. Its plain
        // results carry the child run's id, and the child shares the call's token.
        assertEquals("44", call.getDeferredResultsMap().get("Twice"));
        Execution child = adapter.retrieve(Execution.class, Execution.ID.equalTo(Long.valueOf(call.getResultsMap().get("Run Id"))));
        assertEquals(run.getId(), child.getParentExecutionId());
        assertEquals(call.getToken(), child.getToken());
    }

    @Test
    public void pausedHandlersPauseTheirTriggerUntilUnpaused() throws Exception {
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "test_echo_v1_1")),
            node("test_echo_v1", "test_echo_v1_1", "Echo", Map.of("text", "again")));
        // The handler is set back to active in finally, so later tests do not run against a paused
        // handler.
        TaskHandler handler = adapter.retrieve(TaskHandler.class, TaskHandler.DEFINITION_ID.equalTo("test_echo_v1"));
        handler.setStatus(TaskHandler.Status.PAUSED);
        adapter.save(handler);
        Trigger paused;
        Execution run = newRun(tree, "paused");
        try {
            engine.offer(newTrigger(run, "Root", "start", null));
            // The trigger is paused, not the task: it gets PAUSED_HANDLER_FLAG, and no task exists
            // for the node yet.
            paused = await(() -> adapter.retrieve(Trigger.class, Clause.and(Trigger.EXECUTION_ID.equalTo(run.getId()),
                Trigger.STATUS.equalTo(Trigger.Status.PAUSED))));
            assertEquals("test_echo_v1_1", paused.getNodeId());
            assertEquals(Trigger.PAUSED_HANDLER_FLAG, paused.getFlags());
            assertNull(task(run, "test_echo_v1_1"));
        } finally {
            handler.setStatus(TaskHandler.Status.ACTIVE);
            adapter.save(handler);
        }

        // Once the handler is active again, saving the trigger as UNPAUSED is enough for the
        // engine to resume it.
        paused.setStatus(Trigger.Status.UNPAUSED);
        adapter.save(paused);
        // The task can exist before it closes, so the wait checks for CLOSED, not mere presence.
        assertEquals("secret:again", await(() -> {
            Task echo = task(run, "test_echo_v1_1");
            return echo != null && Task.Status.CLOSED.equals(echo.getStatus()) ? echo : null;
        }).getResultsMap().get("Output"));
    }

    @Test
    public void createAndCompleteMessagesBecomeTaskMessages() throws Exception {
        // The messages are spliced in after the parameters as escaped templates. The Complete
        // message can read the node's own results.
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "test_echo_v1_1")),
            node("test_echo_v1", "test_echo_v1_1", "Echo", Map.of("text", "<%= @source_data %>")).replace("</parameters>",
                "</parameters><messages><message type=\"Create\">Started &lt;%= @source_data %&gt;</message>"
                + "<message type=\"Complete\">Done: &lt;%= @results['Echo']['Output'] %&gt;</message></messages>"));
        Execution run = newRun(tree, "hi");
        engine.offer(newTrigger(run, "Root", "start", null));
        await(() -> Execution.Status.COMPLETED.equals(reload(run).getStatus()));
        List<TaskMessage> messages = adapter.retrieveList(TaskMessage.class,
            TaskMessage.TASK_ID.equalTo(task(run, "test_echo_v1_1").getId()));
        Map<String,String> texts = new HashMap<>();
        messages.forEach(message -> texts.put(message.getType(), message.getText()));
        assertEquals(2, messages.size());
        assertEquals(Map.of("Create", "Started hi", "Complete", "Done: secret:hi"), texts);
    }

    @Test
    public void loopsRunTheirBodyOncePerItemAtTheItemsLoopIndexAndWithoutItemsGoStraightToTheirTail() throws Exception {
        // The head selects //item from the source data. The body runs once per item at that item's
        // loop index, and the All tail gathers them before After.
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "system_loop_head_v1_1")),
            node("system_loop_head_v1", "system_loop_head_v1_1", "Loop Head",
                Map.of("data_source", "<%= @source_data %>", "loop_path", "//item"), connector("Complete", "", "test_echo_v1_2")),
            node("test_echo_v1", "test_echo_v1_2", "Echo", Map.of("text", "<%= @results['Loop Head']['Index'] %>"),
                connector("Complete", "", "system_loop_tail_v1_3")),
            node("system_loop_tail_v1", "system_loop_tail_v1_3", "Loop Tail", Map.of("type", "All"),
                connector("Complete", "", "system_noop_v1_4")),
            node("system_noop_v1", "system_noop_v1_4", "After", Map.of()));
        Execution run = newRun(tree, "<items><item>a</item><item>b</item></items>");
        engine.offer(newTrigger(run, "Root", "start", null));
        await(() -> Execution.Status.COMPLETED.equals(reload(run).getStatus()));

        Map<String,Map<String,String>> results = new HashMap<>();
        adapter.retrieveList(Task.class, Task.EXECUTION_ID.equalTo(run.getId()))
            .forEach(task -> results.put(task.getNodeName() + " " + task.getLoopIndex(), task.getResultsMap()));
        // A loop index is a path: /0/ and /1/ inside the loop, / outside it. Value is the item's
        // XML and Index its position from 0.
        assertEquals(Map.of("Value", "<item>a</item>", "Index", "0"), results.get("Loop Head /0/"));
        assertEquals(Map.of("Value", "<item>b</item>", "Index", "1"), results.get("Loop Head /1/"));
        assertEquals("secret:0", results.get("Echo /0/").get("Output"));
        assertEquals("secret:1", results.get("Echo /1/").get("Output"));
        assertTrue(results.containsKey("Loop Tail /") && results.containsKey("After /"));
        assertEquals(10, results.size());

        // Without items the tail runs at once; data that is not XML fails the head
        Execution empty = newRun(tree, "<items/>");
        engine.offer(newTrigger(empty, "Root", "start", null));
        assertEquals("/", await(() -> task(empty, "system_noop_v1_4")).getLoopIndex());
        assertNull(task(empty, "test_echo_v1_2"));
        Execution invalid = newRun(tree, "not XML");
        engine.offer(newTrigger(invalid, "Root", "start", null));
        TaskException error = await(() -> adapter.retrieve(TaskException.class, TaskException.EXECUTION_ID.equalTo(invalid.getId())));
        // Data that is not XML fails the head as NODE_PARAMETER_ERROR, not as a handler error.
        assertEquals(TaskException.Type.NODE_PARAMETER_ERROR, error.getType());
        assertEquals("system_loop_head_v1_1", error.getRelatedItem2Id());
    }

    @Test
    public void junctionsContinueOnceNoOtherBranchCanReachThem() throws Exception {
        // Short reaches the junction at once, and Longer's connector is "false", so Never is not
        // created. The run completes only if the junction continues once no open branch can reach
        // it.
        Tree tree = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(),
                connector("Complete", "", "system_noop_v1_1"), connector("Complete", "", "system_noop_v1_2")),
            node("system_noop_v1", "system_noop_v1_1", "Short", Map.of(), connector("Complete", "", "system_junction_v1_5")),
            node("system_noop_v1", "system_noop_v1_2", "Long", Map.of(), connector("Complete", "", "system_noop_v1_3")),
            node("system_noop_v1", "system_noop_v1_3", "Longer", Map.of(), connector("Complete", "false", "system_noop_v1_4")),
            node("system_noop_v1", "system_noop_v1_4", "Never", Map.of(), connector("Complete", "", "system_junction_v1_5")),
            node("system_junction_v1", "system_junction_v1_5", "Junction", Map.of(), connector("Complete", "", "system_noop_v1_6")),
            node("system_noop_v1", "system_noop_v1_6", "After", Map.of()));
        Execution run = newRun(tree, "junction");
        engine.offer(newTrigger(run, "Root", "start", null));
        await(() -> Execution.Status.COMPLETED.equals(reload(run).getStatus()));
        assertNotNull(task(run, "system_noop_v1_6"));
        assertNull(task(run, "system_noop_v1_4"));

        // A junction whose parameter fails is recorded once, and waits for its Failed trigger
        Tree failing = saveTree(Tree.Type.TREE, null,
            node("system_start_v1", "start", "Start", Map.of(), connector("Complete", "", "system_noop_v1_1")),
            node("system_noop_v1", "system_noop_v1_1", "Before", Map.of(), connector("Complete", "", "system_junction_v1_2")),
            node("system_junction_v1", "system_junction_v1_2", "Junction", Map.of("note", "<%= @results['Missing']['x'] %>")));
        // The worker count returning to 0 means the engine has stopped working on this run, so the
        // counts checked afterwards cannot still grow.
        Execution failed = newRun(failing, "junction");
        AwaitedRunCallback callback = engine.getAwaitedRunCache().await(failed.getId());
        try {
            engine.offer(newTrigger(failed, "Root", "start", null));
            await(() -> adapter.retrieve(TaskException.class, TaskException.EXECUTION_ID.equalTo(failed.getId())));
            await(() -> callback.getActiveWorkersCount() == 0);
        } finally {
            engine.getAwaitedRunCache().unawait(failed.getId());
        }
        // The failed parameter is recorded once, not once per evaluation of the junction.
        assertEquals(1, adapter.count(TaskException.class, TaskException.EXECUTION_ID.equalTo(failed.getId())));
        assertEquals(1, adapter.count(Trigger.class, Clause.and(Trigger.EXECUTION_ID.equalTo(failed.getId()),
            Trigger.STATUS.equalTo(Trigger.Status.FAILED))));
    }

    /*---------------------------------------------------------------------------------------------
     * HELPERS
     *-------------------------------------------------------------------------------------------*/

    private static Tree saveTree(String type, String definitionId, String... nodes) throws Exception {
        // treeCount makes tree names unique within the class. The name is also written into the
        // tree XML.
        Tree tree = new Tree(source, "Engine", "Tree " + (++treeCount));
        tree.setType(type);
        tree.setDefinitionId(definitionId);
        // Only routine trees get a taskDefinition, declaring the Number input the routine test
        // uses.
        tree.setXml("<taskTree><name>" + tree.getName() + "</name>"
            + (definitionId == null ? "" : "<taskDefinition id=\"" + definitionId + "\" name=\"R\"><parameters>"
                + "<parameter id=\"Number\" label=\"Number\" required=\"true\" tooltip=\"\"/></parameters></taskDefinition>")
            + "<request>" + String.join("", nodes) + "</request></taskTree>");
        adapter.save(tree);
        return tree;
    }

    private static Execution newRun(Tree tree, String sourceData) throws Exception {
        Execution run = new Execution();
        run.setTree(tree);
        run.setSourceData(new SourceData(sourceData));
        adapter.save(run);
        return run;
    }

    private static Trigger newTrigger(Execution run, String action, String nodeId, String token) throws Exception {
        Trigger trigger = new Trigger();
        trigger.setAction(action);
        trigger.setExecution(run);
        trigger.setNodeId(nodeId);
        trigger.setNodeName(nodeId);
        trigger.setToken(token);
        trigger.setOriginator("EngineTest");
        adapter.save(trigger);
        return trigger;
    }

    private static Execution reload(Execution run) throws Exception {
        // Clearing the session forces a fresh read instead of the cached entity, which the
        // engine's threads may have changed.
        adapter.clearSession();
        return adapter.retrieve(Execution.class, Execution.ID.equalTo(run.getId()));
    }

    private static Task task(Execution run, String nodeId) throws Exception {
        adapter.clearSession();
        return adapter.retrieve(Task.class, Clause.and(Task.EXECUTION_ID.equalTo(run.getId()), Task.NODE_ID.equalTo(nodeId)));
    }

    // Waits until the value is there (not null, not false)
    private static <T> T await(Callable<T> value) throws Exception {
        // Polls every 100 ms for up to 30 seconds. Null and Boolean false mean "not yet", and any
        // other value is returned, so callers can wait for a condition or for an entity to appear.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            adapter.clearSession();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for the engine.");
    }

    private static String node(String definitionId, String id, String name, Map<String,String> parameters, String... connectors) {
        // Nodes start as non-deferring. deferringNode flips both flags by replacing this exact
        // text, so the two must stay in step.
        StringBuilder xml = new StringBuilder("<task definition_id=\"" + definitionId + "\" id=\"" + id + "\" name=\"" + name + "\">"
            + "<defers>false</defers><deferrable>false</deferrable><visible>true</visible><parameters>");
        // Values are XML-escaped, so template tags like <%= %> arrive as the parameter's text.
        parameters.forEach((key, value) -> xml.append("<parameter id=\"").append(key).append("\">")
            .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</parameter>"));
        return xml.append("</parameters><dependents>").append(String.join("", connectors)).append("</dependents></task>").toString();
    }

    private static String deferringNode(String id, String name, String... connectors) {
        return node("test_echo_v1", id, name, Map.of("text", "<%= @source_data %>"), connectors)
            .replace("<defers>false</defers><deferrable>false</deferrable>", "<defers>true</defers><deferrable>true</deferrable>");
    }

    private static String connector(String type, String value, String target) {
        // An empty value means an unconditional connector, and the tests use "false" for one that
        // is never followed.
        return "<task label=\"\" type=\"" + type + "\" value=\"" + value + "\">" + target + "</task>";
    }

    /**
     * Entries are written as UTF-8. The zip stream is closed before toByteArray so that the
     * central directory is complete.
     */
    private static byte[] zip(Map<String,String> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String,String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
