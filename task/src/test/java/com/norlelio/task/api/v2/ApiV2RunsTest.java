/*
 * Drives the v2 HTTP API end to end through TestServer: each test starts runs, polls their status,
 * tasks, errors or triggers until the engine has acted, then checks and corrects what it reads
 * back. The trees are built as XML strings by taskTree, node and dependent. All but Loop are
 * uploaded once for the shared Adhoc source, and the Loop test uploads its own. Every request goes
 * through call, which asserts the expected status and parses the JSON answer, while await repeats
 * GETs until a condition holds. Tests share the server's state, so those that pause a handler or
 * stop the engine restore it in a finally block.
 */
package com.norlelio.task.api.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.task.TestServer;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.engine.TriggerProcessor;
import com.norlelio.task.models.TaskException;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The runs, triggers, errors, engine, notices and meta routes of API v2 against the running web
 * application: runs of the Echo tree (Start -> Echo of the source data -> Return), of a tree whose
 * Echo node defers, and of a tree with a Start node only.
 */
public class ApiV2RunsTest {
    /**
     * Name of the Adhoc source created before the tests. Every uploaded tree and every run here
     * belongs to it, and the paging test filters runs by it.
     */
    private static final String SOURCE = "ApiV2RunsTest";
    /**
     * Prefix for starting a run. The tree name is appended after name=, so further parameters
     * follow the name, as in RUN + "Echo&timeout=20".
     */
    private static final String RUN = "/runs?sourceName=" + SOURCE + "&sourceGroup=G&name=";

    @BeforeAll
    public static void createSourceHandlerAndTrees() throws Exception {
        // The source is created before any tree, since uploadTree names it in every tree's
        // sourceName.
        call("POST", "/sources", "{\"name\":\"" + SOURCE + "\",\"type\":\"Adhoc\"}", 200);
        assertEquals(200, TestServer.upload("/handlers?force=true", "package", "echo.zip",
            TestServer.zipFixture("echo-handler")).status());
        uploadTree(TestServer.fixture("echo-tree.xml"));
        // Created is the Echo fixture renamed, with each literal >200< turned into >201<. The
        // callback test expects 201 as the status, so the fixture's 200 must stay written in
        // exactly that form.
        uploadTree(TestServer.fixture("echo-tree.xml").replace("<name>Echo</name>", "<name>Created</name>").replace(">200<", ">201<"));
        // Defer: only the echo node's XML gets its defers flag flipped to true. Its Create, Update
        // and Complete connectors lead to three no-op nodes that mark each deferral step.
        // system_noop_v1_5 has no incoming connector and runs only when triggered by hand.
        uploadTree(taskTree("Defer", node("system_start_v1", "start", dependent("Complete", "utilities_echo_v1_1"))
            + node("utilities_echo_v1", "utilities_echo_v1_1", dependent("Create", "system_noop_v1_2")
                + dependent("Update", "system_noop_v1_3") + dependent("Complete", "system_noop_v1_4"))
                .replace("false</defers>", "true</defers>")
            + node("system_noop_v1", "system_noop_v1_2", "") + node("system_noop_v1", "system_noop_v1_3", "")
            + node("system_noop_v1", "system_noop_v1_4", "") + node("system_noop_v1", "system_noop_v1_5", "")));
        // Paging has a Start node alone, so its runs add no other tasks and serve only as rows for
        // the paging test to count.
        uploadTree(taskTree("Paging", node("system_start_v1", "start", "")));
    }

    @Test
    public void runCreatedByPostRunsEndsAndItsTasksAndDataCanBeReadAndCorrected() throws Exception {
        Object runId = call("POST", RUN + "Echo", "hello", 200).get("runId");
        // include=sourceData,outputs makes the run answer carry the two fields read below.
        Map<String,Object> run = await("/runs/" + runId + "?include=sourceData,outputs", r -> "Completed".equals(r.get("status")));
        assertEquals("hello", run.get("sourceData"));
        assertEquals("Echo: HELLO", ((Map<?,?>) run.get("outputs")).get("content"));
        // The callback answers the Return node's content as text rather than JSON, so it is read
        // through TestServer.api instead of call, which would parse the body.
        assertEquals("Echo: HELLO", TestServer.api("GET", "/runs/" + runId + "/callback", null).body().trim());

        Map<String,Object> echo = awaitTask(runId, "utilities_echo_v1_1");
        // The task's own id, not its node id, addresses it in the tasks route.
        String taskPath = "/runs/" + runId + "/tasks/" + echo.get("id");
        assertEquals(Map.of("output", "Echo: HELLO"), call("GET", taskPath, null, 200).get("results"));
        // Correcting task results takes a message, and the change is recorded as a Task Results
        // audit, which is checked below.
        call("PUT", taskPath, "{\"results\":{\"output\":\"fixed\"},\"message\":\"why\"}", 200);
        assertEquals(Map.of("output", "fixed"), call("GET", taskPath, null, 200).get("results"));
        call("PUT", "/runs/" + runId, "{\"sourceData\":\"new\",\"message\":\"why\"}", 200);
        // inputs is not a correctable field of a run, so this update is refused with 400.
        call("PUT", "/runs/" + runId, "{\"inputs\":{\"a\":\"b\"}}", 400);
        run = call("GET", "/runs/" + runId + "?include=sourceData,audits", null, 200);
        assertEquals("new", run.get("sourceData"));
        // Audits come back in the order the corrections were made: the task results first, then
        // the run's source data.
        assertEquals(List.of("Task Results", "Run Source Data"),
            ((List<Map<String,Object>>) run.get("audits")).stream().map(audit -> audit.get("type")).toList());

        call("DELETE", "/runs/" + runId, null, 200);
        call("GET", "/runs/" + runId, null, 404);
    }

    @Test
    public void synchronousRunAnswersTheContentOfItsReturnNode() {
        // With a timeout the POST waits for the run and answers the Return node's content instead
        // of a runId.
        TestServer.Response response = TestServer.api("POST", RUN + "Echo&timeout=20", "sync");
        assertEquals(200, response.status());
        assertEquals("Echo: SYNC", response.body().trim());
        assertTrue(response.headers().firstValue("X-Kinetic-PollCount").isPresent());
    }

    @Test
    public void callbackAnswersTheResponseCodeOfTheReturnNode() throws Exception {
        // Created runs the same echo as Echo, but its Return node is set to 201, and the callback
        // must pass that on as its status.
        Object runId = call("POST", RUN + "Created", "made", 200).get("runId");
        await("/runs/" + runId, run -> "Completed".equals(run.get("status")));
        TestServer.Response callback = TestServer.api("GET", "/runs/" + runId + "/callback", null);
        assertEquals(201, callback.status());
        assertEquals("Echo: MADE", callback.body().trim());
    }

    @Test
    public void deferredTaskIsUpdatedAndCompletedByTokenAndNodesCanBeTriggeredByHand() throws Exception {
        Object runId = call("POST", RUN + "Defer", "waiting", 200).get("runId");
        // system_noop_v1_2 hangs off the Create connector, so its task shows that the echo task
        // has deferred and now has a token.
        awaitTask(runId, "system_noop_v1_2");
        String token = (String) awaitTask(runId, "utilities_echo_v1_1").get("token");
        // PUT on the token updates the deferred task without closing it, and the Update connector
        // then runs system_noop_v1_3.
        call("PUT", "/runs/task/" + token, "{\"message\":\"halfway\"}", 200);
        awaitTask(runId, "system_noop_v1_3");
        // POST on the token completes the deferral with results, fires the Complete connector to
        // system_noop_v1_4 and closes the echo task.
        call("POST", "/runs/task/" + token, "{\"results\":{\"Answer\":\"42\"}}", 200);
        awaitTask(runId, "system_noop_v1_4");
        // awaitTask is called again to re-read the echo task, now that it is completed, for its
        // final status and results.
        Map<String,Object> deferred = awaitTask(runId, "utilities_echo_v1_1");
        assertEquals("Closed", deferred.get("status"));
        assertEquals(Map.of("Answer", "42"), deferred.get("deferredResults"));
        // The token is spent once its task is closed, so a second completion is a bad request. A
        // token never issued is not found.
        call("POST", "/runs/task/" + token, "{}", 400);
        call("POST", "/runs/task/unknown-token", "{}", 404);

        // A node no connector leads to runs when triggered, once
        String trigger = "/runs/" + runId + "/triggers";
        call("POST", trigger, "{\"nodeId\":\"system_noop_v1_5\"}", 200);
        awaitTask(runId, "system_noop_v1_5");
        // The node now has a task, so a second trigger is refused. An unknown node, and a loop
        // index on a node outside any loop, are refused too.
        call("POST", trigger, "{\"nodeId\":\"system_noop_v1_5\"}", 400);
        call("POST", trigger, "{\"nodeId\":\"unknown\"}", 400);
        call("POST", trigger, "{\"nodeId\":\"system_noop_v1_5\",\"loopIndex\":\"/1\"}", 400);
    }

    @Test
    public void nodeInsideALoopIsTriggeredByHandAtAnIterationsLoopIndex() throws Exception {
        // Loop: the head iterates over each //item of the source data, taken from its parameter
        // renamed to data_source. Its Complete connector carries the condition Index == '0', and
        // the test relies on this so that system_noop_v1_2 runs for the first item but not in the
        // /1/ iteration.
        uploadTree(taskTree("Loop", node("system_start_v1", "start", dependent("Complete", "system_loop_head_v1_1"))
            + node("system_loop_head_v1", "system_loop_head_v1_1", dependent("Complete", "system_noop_v1_2")
                .replace("value=\"\"", "value=\"@results['system_loop_head_v1_1']['Index'] == '0'\""))
                .replace("id=\"text\"", "id=\"data_source\"")
                .replace("</parameters>", "<parameter id=\"loop_path\">//item</parameter></parameters>")
            + node("system_noop_v1", "system_noop_v1_2", "")));
        // Two items give iterations at /0/ and /1/, so /2/ below names no iteration and is
        // refused.
        Object runId = call("POST", RUN + "Loop", "<items><item>a</item><item>b</item></items>", 200).get("runId");
        await("/runs/" + runId, r -> "Completed".equals(r.get("status")));
        String trigger = "/runs/" + runId + "/triggers";
        call("POST", trigger, "{\"nodeId\":\"system_noop_v1_2\",\"loopIndex\":\"/2/\"}", 400);
        // At /1/ the node has no task yet, so the trigger is accepted. The await then looks for
        // the new task at exactly that loop index.
        call("POST", trigger, "{\"nodeId\":\"system_noop_v1_2\",\"loopIndex\":\"/1/\"}", 200);
        await("/runs/" + runId + "/tasks", tasks -> ((List<Map<String,Object>>) tasks.get("tasks")).stream()
            .anyMatch(task -> "system_noop_v1_2".equals(task.get("nodeId")) && "/1/".equals(task.get("loopIndex"))));
    }

    @Test
    public void failingRunHasAnErrorThatIsResolvedBySkippingTheTask() throws Exception {
        // The source data fail makes the echo handler raise, which is read back as a Handler Error
        // whose text holds Asked to fail.
        Object runId = call("POST", RUN + "Echo", "fail", 200).get("runId");
        Map<String,Object> errors = await("/errors?runId=" + runId, r -> ((List<?>) r.get("errors")).size() == 1);
        Object errorId = ((List<Map<String,Object>>) errors.get("errors")).get(0).get("id");
        Map<String,Object> error = call("GET", "/errors/" + errorId, null, 200);
        assertEquals("Handler Error", error.get("type"));
        assertTrue(((String) error.get("text")).contains("Asked to fail"));

        // %s takes the action. Unknown is not among the actions /meta/availableErrorActions lists,
        // so it is refused with 400.
        String resolve = "{\"ids\":[" + errorId + "],\"action\":\"%s\",\"resolution\":\"skipped\"}";
        call("POST", "/errors/resolve", resolve.formatted("Unknown"), 400);
        call("POST", "/errors/resolve", resolve.formatted("Skip Task"), 200);
        error = call("GET", "/errors/" + errorId, null, 200);
        assertEquals("Handled", error.get("status"));
        assertEquals("Skip Task", error.get("resolutionAction"));
        assertEquals("skipped", error.get("resolutionMessage"));
        // Skipping the failed task lets the run go on to Completed.
        await("/runs/" + runId, r -> "Completed".equals(r.get("status")));
        call("DELETE", "/errors/" + errorId, null, 200);
        call("GET", "/errors/" + errorId, null, 404);
    }

    @Test
    public void systemErrorIsListedApartFromRunErrorsAndResolvedByDoingNothing() throws Exception {
        // A polling error belongs to no run. It is made and saved straight through TaskAdapter
        // rather than the API, and is then listed under /systemErrors and not /errors.
        TaskException polling = TriggerProcessor.newError(TaskException.Type.POLLING_ERROR, "Unable to poll.");
        TaskAdapter adapter = new TaskAdapter(ConfigurationManager.getSessionFactory(), SOURCE);
        adapter.save(polling);
        adapter.clearSession();
        // getId is read after save, once the saved error has been given its id.
        Object id = polling.getId();
        // Counts parse as Long, so the expected values are written 1L and 0L.
        assertEquals(1L, call("GET", "/systemErrors?id=" + id, null, 200).get("count"));
        assertEquals(0L, call("GET", "/errors?id=" + id, null, 200).get("count"));
        call("POST", "/systemErrors/resolve", "{\"ids\":[" + id + "],\"action\":\"Do Nothing\",\"resolution\":\"seen\"}", 200);
        assertEquals("Handled", call("GET", "/systemErrors/" + id, null, 200).get("status"));
        call("DELETE", "/systemErrors/" + id, null, 200);
    }

    @Test
    public void triggerOfAPausedHandlerIsListedUnpausedAndDeleted() throws Exception {
        String handler = "/handlers/utilities_echo_v1";
        Object runId;
        Map<String,Object> paused;
        // Pausing the echo handler leaves the run's trigger for it waiting, listed under
        // /triggers/paused.
        call("PUT", handler, "{\"status\":\"Paused\"}", 200);
        try {
            runId = call("POST", RUN + "Echo", "paused", 200).get("runId");
            paused = await("/triggers/paused?runId=" + runId, r -> ((List<?>) r.get("triggers")).size() == 1);
        } finally {
            // The handler is reactivated even when the await times out, so later tests can still
            // run echo trees.
            call("PUT", handler, "{\"status\":\"Active\"}", 200);
        }
        Object triggerId = ((List<Map<String,Object>>) paused.get("triggers")).get(0).get("id");
        // New is not an accepted target status, while Unpaused is, and it lets the waiting trigger
        // proceed so the run can complete.
        call("PUT", "/triggers/" + triggerId, "{\"status\":\"New\"}", 400);
        assertEquals("Unpaused", call("PUT", "/triggers/" + triggerId, "{\"status\":\"Unpaused\"}", 200).get("status"));
        await("/runs/" + runId, r -> "Completed".equals(r.get("status")));
        assertEquals(2L, call("GET", "/triggers?runId=" + runId, null, 200).get("count"));
        // backlog and scheduled are only checked to answer 200.
        call("GET", "/triggers/backlog", null, 200);
        call("GET", "/triggers/scheduled", null, 200);
        call("DELETE", "/triggers/" + triggerId, null, 200);
        call("GET", "/triggers/" + triggerId, null, 404);
    }

    @Test
    public void engineStopsAndStartsAndNoticesTellWhenItsPollerIsNotRunning() throws Exception {
        try {
            call("POST", "/engine", "{\"action\":\"stop\",\"asynchronous\":true}", 200);
            // The stop was asked asynchronously, yet the status read right after is expected to be
            // Stopped already.
            assertEquals("Stopped", call("GET", "/engine", null, 200).get("status"));
            assertTrue(noticeKeys().contains("PollerNotRunning"));
        } finally {
            // The engine is started again even if an assertion above fails, because the other
            // tests need a running poller.
            call("POST", "/engine", "{\"action\":\"start\"}", 200);
        }
        assertEquals("Running", call("GET", "/engine", null, 200).get("status"));
        assertFalse(noticeKeys().contains("PollerNotRunning"));
        // restart is not an accepted action.
        call("POST", "/engine", "{\"action\":\"restart\"}", 400);
    }

    @Test
    public void metaListsErrorActionsAndSourceAdapters() throws Exception {
        // The actions for a Handler Error are expected in exactly this order.
        assertEquals(List.of("Do Nothing", "Retry Task", "Skip Task"), ((Map<?,?>) call("GET", "/meta/availableErrorActions",
            null, 200).get("availableErrorActions")).get("Handler Error"));
        assertTrue(((List<Map<String,Object>>) call("GET", "/meta/sourceAdapters", null, 200).get("sourceAdapters"))
            .stream().anyMatch(adapter -> "Adhoc".equals(adapter.get("name"))));
    }

    @Test
    public void runsArePagedAndCountedExactlyOrFuzzily() throws Exception {
        // The counts below assume this source has no other Paging runs on the server.
        for (int i = 0; i < 3; i++) {
            call("POST", RUN + "Paging", "", 200);
        }
        String list = "/runs?source=" + SOURCE + "&tree=Paging&orderBy=id&direction=asc";
        assertEquals(3L, call("GET", list + "&count=true", null, 200).get("count"));
        Map<String,Object> page = call("GET", list + "&limit=2&offset=1", null, 200);
        // With three runs, limit=2 and offset=1 the page echoes count 3, limit 2 and offset 1. It
        // holds two runs in ascending id order.
        assertEquals(List.of(3L, 2L, 1L), List.of(page.get("count"), page.get("limit"), page.get("offset")));
        List<Long> ids = ((List<Map<String,Object>>) page.get("runs")).stream().map(run -> (Long) run.get("id")).toList();
        assertTrue(ids.size() == 2 && ids.get(0) < ids.get(1), ids.toString());
        // Without counting, more tells whether runs lie beyond the page. It is true for limit 2 of
        // 3 runs and false for limit 3, and the count key is then absent.
        assertEquals(true, call("GET", list + "&limit=2&count=false", null, 200).get("more"));
        page = call("GET", list + "&limit=3&count=false", null, 200);
        assertEquals(false, page.get("more"));
        assertFalse(page.containsKey("count"));
    }

    @Test
    public void unknownRunsAreNotFoundAndBadParametersRefused() throws Exception {
        // Unknown ids and tree names give 404. A non-numeric id, a missing sourceName, group given
        // together with groupFragment, and a non-numeric limit give 400.
        call("GET", "/runs/999999999", null, 404);
        call("POST", RUN + "Unknown", "", 404);
        call("GET", "/runs/abc", null, 400);
        call("POST", "/runs?sourceGroup=G&name=Echo", "", 400);
        call("GET", "/runs?group=G&groupFragment=G", null, 400);
        call("GET", "/runs?limit=many", null, 400);
        // The timeout is checked once the run has started: over 30s the answer is a run results error
        Map<String,Object> answer = call("POST", RUN + "Echo&timeout=31", "late", 500);
        assertEquals("run_results_error", answer.get("errorKey"));
        assertNotNull(answer.get("runId"));
    }

    @Test
    public void requestsWithoutValidCredentialsAreUnauthorizedAndSignInRenewsTheSession() {
        // Clearing cookies makes the first request start without a session, so its Set-Cookie is a
        // fresh session to compare against.
        TestServer.clearCookies();
        TestServer.Response anonymous = TestServer.send("GET", "/app/api/v2/runs", null, null);
        assertEquals(401, anonymous.status());
        assertEquals(401, TestServer.send("GET", "/app/api/v2/runs", null, null, "configurator", "wrong").status());
        // The session of the refused requests gets a new id when the credentials are right
        TestServer.Response signedIn = TestServer.send("GET", "/app/api/v2/runs", null, null, "configurator", "configurator");
        assertEquals(200, signedIn.status());
        // split(";")[0] keeps the name=value part of each cookie and drops its attributes.
        assertNotEquals(anonymous.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0],
            signedIn.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0]);
    }

    /*---------------------------------------------------------------------------------------------
     * HELPERS
     *-------------------------------------------------------------------------------------------*/

    // Sends an API request as the configurator, checks the status and answers the JSON body
    private static Map<String,Object> call(String method, String path, String body, int status) throws Exception {
        // Every answer is parsed as JSON, error answers such as 400 and 404 included, so those
        // bodies must be JSON too.
        TestServer.Response response = TestServer.api(method, path, body);
        // The failure message carries the body, which shows the server's reason for an unexpected
        // status.
        assertEquals(status, response.status(), method + " " + path + ": " + response.body());
        return JsonUtils.parse(response.body());
    }

    // GETs the path until its answer fulfils the condition (30s at most)
    private static Map<String,Object> await(String path, Predicate<Map<String,Object>> done) throws Exception {
        // A condition already true on the first GET returns at once. Otherwise each miss waits
        // 200ms, and every GET in between must itself answer 200.
        long deadline = System.currentTimeMillis() + 30000;
        Map<String,Object> answer = call("GET", path, null, 200);
        while (!done.test(answer)) {
            assertTrue(System.currentTimeMillis() < deadline, "Timed out waiting on " + path + ": " + answer);
            Thread.sleep(200);
            answer = call("GET", path, null, 200);
        }
        return answer;
    }

    // Waits until the run has a task of the node and answers it
    private static Map<String,Object> awaitTask(Object runId, String nodeId) throws Exception {
        // The predicate and the final lookup both search the tasks list. The first decides when to
        // stop, and the second picks the task out of the answer that passed.
        return find(await("/runs/" + runId + "/tasks", tasks -> find(tasks, nodeId) != null), nodeId);
    }

    /**
     * Answers the first task whose nodeId matches, or null. For a node run more than once, as in a
     * loop, it is whichever the route lists first.
     */
    private static Map<String,Object> find(Map<String,Object> tasks, String nodeId) {
        return ((List<Map<String,Object>>) tasks.get("tasks")).stream()
            .filter(task -> nodeId.equals(task.get("nodeId"))).findFirst().orElse(null);
    }

    private static List<Object> noticeKeys() throws Exception {
        // Answers just the key of each current notice, such as PollerNotRunning.
        return ((List<Map<String,Object>>) call("GET", "/notices", null, 200).get("notices")).stream().map(n -> n.get("key")).toList();
    }

    private static void uploadTree(String taskTree) {
        // Wraps a task tree in the envelope for this source, group G and status Active. force=true
        // is passed on the upload.
        String xml = "<tree><sourceName>" + SOURCE + "</sourceName><sourceGroup>G</sourceGroup><status>Active</status>"
            + taskTree + "</tree>";
        TestServer.Response response = TestServer.upload("/trees?force=true", "content", "tree.xml", xml.getBytes());
        assertEquals(200, response.status(), response.body());
    }

    private static String taskTree(String name, String nodes) {
        return "<taskTree schema_version=\"1.0\"><name>" + name + "</name><request>" + nodes + "</request></taskTree>";
    }

    // A node named after its id, whose Echo parameter is the source data
    private static String node(String definitionId, String id, String dependents) {
        // The ERB tag is XML-escaped so it stays text inside the parameter. Tests edit nodes by
        // replacing the exact substrings false</defers>, id="text" and </parameters>, so these
        // literals must not change.
        return "<task definition_id=\"" + definitionId + "\" id=\"" + id + "\" name=\"" + id + "\">"
            + "<defers>false</defers><deferrable>false</deferrable><visible>true</visible><parameters>"
            + "<parameter id=\"text\" label=\"Text\" required=\"true\" tooltip=\"\">&lt;%= @source_data %&gt;</parameter>"
            + "</parameters><dependents>" + dependents + "</dependents></task>";
    }

    private static String dependent(String type, String target) {
        // The value attribute holds the connector's condition, empty here. The Loop tree replaces
        // value="" with a Ruby expression.
        return "<task label=\"\" type=\"" + type + "\" value=\"\">" + target + "</task>";
    }
}
