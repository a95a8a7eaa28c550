package com.norlelio.task.engine;

import com.norlelio.commons.util.CollectionUtils;
import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.Clause;
import com.norlelio.task.AwaitedRunCache;
import com.norlelio.task.TaskHandlerPackage;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.api.RestApiResponse;
import com.norlelio.task.models.Execution;
import com.norlelio.task.models.SourceData;
import com.norlelio.task.models.Task;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.TaskMessage;
import com.norlelio.task.models.Tree;
import com.norlelio.task.models.Trigger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Processes one trigger of a run, in one worker job (a processor is used once, with an adapter of
 * its own):
 * - Root: visits the trigger's node;
 * - Complete: closes the deferred task with the trigger's token, giving it the trigger's results
 *   as deferred results, and follows its Complete connectors;
 * - Update: follows the Update connectors of the deferred task with the trigger's token, on a new
 *   update branch whose head is the trigger.
 * Visiting a node creates its task (branch = the branch head trigger, with its loop index), evaluates
 * its parameters (ERB), runs its handler and stores the results; a node that defers keeps its task
 * "Work In Progress" with a token and follows its Create connectors, any other node closes its task
 * and follows its Complete connectors. A connector is followed when its condition (a Ruby
 * expression, blank = always) is true; its node is visited in the same job. A node already visited
 * on the branch at the loop index is not visited again.
 * A loop head runs the nodes after it once per item, each at a child loop index ("/0/", "/1/" under
 * "/"), where templates and conditions see the results at that index and the enclosing ones; its
 * loop tail continues at the parent index. Once the visits of a job end, waiting junctions are
 * checked again.
 *
 * A failure at a node is recorded as a TaskException naming a Failed trigger at that node: the
 * trigger itself when the failure happened at its own node, otherwise a new Root trigger; the other
 * nodes of the job are still visited. Resolving the error (Engine.manageTrigger) sets the trigger's
 * management action and queues it again: "Retry Task" visits the node again (reusing its task; a
 * closed or deferred task only has its connectors followed again), "Skip Task" closes the task
 * without running the handler and follows its Complete connectors.
 * A node whose stored handler is paused is not visited: the trigger at that node (the trigger itself,
 * or a new one) is Paused with the flag PausedHandler, until someone sets it Unpaused.
 */
public class TriggerProcessor {
    private static final Logger LOGGER = LogManager.getLogger(TriggerProcessor.class);

    /** The identity the engine works as (createdBy/updatedBy of what it writes). */
    public static final String IDENTITY = "Engine";
    /** The host and process of this engine, stored with the errors it records. */
    private static final String ENGINE_IDENTIFICATION = ManagementFactory.getRuntimeMXBean().getName();
    /** The statuses of the triggers a run still waits for. */
    private static final List<String> WAITING_STATUSES = CollectionUtils.listOf(Trigger.Status.NEW, Trigger.Status.UNPAUSED,
        Trigger.Status.PAUSED, Trigger.Status.FAILED, Trigger.Status.WORK_IN_PROGRESS);

    private final TaskAdapter adapter;
    private final Supplier<RubyRuntime> rubyRuntime;
    private final StoredHandlers storedHandlers;
    private final StringEncrypter encrypter;
    private final AwaitedRunCache awaitedRunCache;

    // The triggers created for other jobs, to be offered to the engine once this job ends
    private final List<Trigger> createdTriggers = new ArrayList<>();
    // The node visits still to make in this job
    private final Deque<Visit> visits = new ArrayDeque<>();

    private Trigger trigger;
    private Execution run;
    private Tree tree;

    public TriggerProcessor(TaskAdapter adapter, Supplier<RubyRuntime> rubyRuntime, StoredHandlers storedHandlers,
            StringEncrypter encrypter, AwaitedRunCache awaitedRunCache) {
        this.adapter = adapter;
        this.rubyRuntime = rubyRuntime;
        this.storedHandlers = storedHandlers;
        this.encrypter = encrypter;
        this.awaitedRunCache = awaitedRunCache;
    }

    /**
     * Processes the trigger, unless it is gone or not New/Unpaused (processed already).
     *
     * @return the triggers the processing created that the engine must process next
     */
    public List<Trigger> process(Long triggerId) throws AdapterException {
        trigger = adapter.retrieve(Trigger.class, Trigger.ID.equalTo(triggerId));
        // Any other status means another job already took or finished this trigger, so the call
        // returns the still empty list and changes nothing.
        if (trigger == null || !(Trigger.Status.NEW.equals(trigger.getStatus())
                || Trigger.Status.UNPAUSED.equals(trigger.getStatus()))) {
            return createdTriggers;
        }
        // The run itself, not a lazy proxy: new tasks must join its list of tasks
        run = (Execution) Hibernate.unproxy(trigger.getExecution());
        tree = run.getTree();
        LOGGER.debug("Processing the " + trigger.getAction() + " trigger #" + trigger.getId() + " of run #" + run.getId() + ".");
        // The trigger is marked in memory before any visit. pendingNodeIds relies on this to skip
        // it, and fail or pause may replace the status before the save below.
        trigger.setStatus(Trigger.Status.WORK_IN_PROGRESS);
        // Clears flags such as PausedHandler left from an earlier pause.
        trigger.setFlags(null);

        try {
            if (Trigger.Action.COMPLETE.equals(trigger.getAction())) {
                complete();
            } else if (Trigger.Action.UPDATE.equals(trigger.getAction())) {
                update();
            } else {
                // Only this first visit is marked own, so only it honours the trigger's Retry or
                // Skip action. Complete and Update triggers never make an own visit.
                visit(new Visit(trigger.getNodeId(), branchHead(trigger), trigger.getLoopIndex(), true));
            }
        } catch (NodeException e) {
            // A failure here (in complete, update or the first visit) fails the processed trigger
            // itself.
            fail(null, e);
        }
        // Once the queued visits are done, junctions are checked again, and any queued junction
        // visit may queue further visits. The loop ends when no junction is ready: a junction that
        // runs gets a task and is never ready again at that index.
        do {
            while (!visits.isEmpty()) {
                Visit visit = visits.poll();
                try {
                    visit(visit);
                } catch (NodeException e) {
                    fail(visit, e);
                }
            }
        } while (queueReadyJunctions());

        // A trigger set Failed or Paused during the job keeps that status.
        if (Trigger.Status.WORK_IN_PROGRESS.equals(trigger.getStatus())) {
            trigger.setStatus(Trigger.Status.CLOSED);
        }
        // Saved before updateRunStatus, which would otherwise still count this trigger as waiting.
        adapter.save(trigger);
        updateRunStatus();
        return createdTriggers;
    }

    /**
     * Builds a new error of the type, stamped with this engine's identification.
     */
    public static TaskException newError(String type, String text) {
        TaskException error = new TaskException();
        error.setType(type);
        error.setText(text);
        error.setEngineIdentification(ENGINE_IDENTIFICATION);
        return error;
    }

    /*---------------------------------------------------------------------------------------------
     * TRIGGER ACTIONS
     *-------------------------------------------------------------------------------------------*/

    private void complete() throws AdapterException, NodeException {
        Task task = deferredTask();
        Tree.Node node = node(task.getNodeId());
        // A task that is already closed keeps its results and gets no second Complete message, but
        // its connectors are still followed.
        if (!Task.Status.CLOSED.equals(task.getStatus())) {
            task.setDeferredResults(trigger.getResults());
            close(task, task.getResultsMap());
            addMessage(node, task, TaskMessage.Type.COMPLETE);
        }
        // Continues on the deferred task's own branch, not on this trigger.
        followConnectors(node, task, "Complete", branchHead(task.getBranchId()), task.getLoopIndex());
    }

    private void update() throws AdapterException, NodeException {
        Task task = deferredTask();
        Tree.Node node = node(task.getNodeId());
        addMessage(node, task, TaskMessage.Type.UPDATE);
        // This trigger heads a new branch, so nodes already visited on the task's branch get new
        // tasks on this one.
        followConnectors(node, task, "Update", branchHead(trigger), task.getLoopIndex());
    }

    private Task deferredTask() throws AdapterException, NodeException {
        // A blank token is never looked up and counts as no deferred task.
        Task task = StringUtils.isBlank(trigger.getToken()) ? null
            : adapter.retrieve(Task.class, Task.TOKEN.equalTo(trigger.getToken()));
        if (task == null) {
            throw new NodeException(TaskException.Type.TREE_ERROR, trigger.getNodeId(),
                "There is no deferred task with the token \"" + trigger.getToken() + "\".");
        }
        return task;
    }

    /*---------------------------------------------------------------------------------------------
     * NODE VISITS
     *-------------------------------------------------------------------------------------------*/

    private void visit(Visit visit) throws AdapterException, NodeException {
        Tree.Node node = node(visit.nodeId);
        // Tasks are matched by node, loop index and branch, so the same node on another branch or
        // index gets a task of its own.
        Task task = findTask(visit.nodeId, visit.loopIndex, visit.branchHead.getId());
        boolean retry = visit.own && Trigger.ManagementAction.RETRY_TASK.equals(trigger.getManagementAction());
        boolean skip = visit.own && Trigger.ManagementAction.SKIP_TASK.equals(trigger.getManagementAction());
        if (task != null) {
            // Without Retry or Skip, a node that already has a task here is not visited again.
            if (!retry && !skip) {
                return;
            } else if (Task.Status.CLOSED.equals(task.getStatus())) {
                followConnectors(node, task, "Complete", visit.branchHead, visit.loopIndex);
                return;
            } else if (Task.Status.WORK_IN_PROGRESS.equals(task.getStatus()) && retry) {
                followConnectors(node, task, "Create", visit.branchHead, visit.loopIndex);
                return;
            }
        }
        if (skip) {
            // Skip closes the task with no results and no messages, and the handler is never run.
            task = task != null ? task : newTask(node, visit);
            close(task, new LinkedHashMap<>());
            followConnectors(node, task, "Complete", visit.branchHead, visit.loopIndex);
            return;
        }

        String definitionId = node.getDefinitionId();
        TaskHandler storedHandler = null;
        Tree routine = null;
        Map<String,String> parameters = null;
        if (IntegratedHandlers.get(definitionId) != null) {
            if (IntegratedHandlers.JOIN.equals(definitionId) || IntegratedHandlers.JUNCTION.equals(definitionId)) {
                // Evaluated before the task exists: only a ready join gets one
                parameters = evaluateParameters(node, null, visit.loopIndex);
                // Until the join is ready no task is created, so later visits check it again.
                if (!isReady(node, parameters, visit.loopIndex)) {
                    return;
                }
            } else if (IntegratedHandlers.LOOP_TAIL.equals(definitionId)) {
                parameters = evaluateParameters(node, null, visit.loopIndex);
                if (!isLoopTailReady(node, parameters, visit)) {
                    return;
                }
            }
        } else if (definitionId.startsWith("routine_")) {
            routine = findRoutine(node);
        } else {
            storedHandler = adapter.retrieve(TaskHandler.class, TaskHandler.DEFINITION_ID.equalTo(definitionId));
            if (storedHandler == null) {
                throw new NodeException(TaskException.Type.TREE_ERROR, node.getId(),
                    "The handler \"" + definitionId + "\" of the node \"" + node.getName() + "\" is not installed.");
            } else if (TaskHandler.Status.PAUSED.equals(storedHandler.getStatus())) {
                // Checked before any task exists, so the node keeps no task while its handler is
                // paused.
                pause(visit, node);
                return;
            }
        }

        // Routines and tree calls always defer. A stored handler defers only when its node says
        // so; other integrated nodes never do.
        boolean defers = routine != null || IntegratedHandlers.TREE_CALL.equals(definitionId)
            || (storedHandler != null && node.isDefers());
        // A new task joins the run's tasks (saved with the run from now on): only create it now
        task = task != null ? task : newTask(node, visit);
        // A retried task keeps its token, so Complete and Update triggers already made for it
        // still find it.
        if (defers && task.getToken() == null) {
            task.setToken(UUID.randomUUID().toString());
        }
        // Saved before the parameters and the handler run, so a failure from here on leaves the
        // task open for Retry to reuse.
        adapter.save(task);
        addMessage(node, task, TaskMessage.Type.CREATE);

        // Join and loop tail parameters were evaluated earlier without a task and are not
        // evaluated again.
        if (parameters == null) {
            parameters = evaluateParameters(node, task, visit.loopIndex);
        }
        Map<String,String> results;
        if (storedHandler != null) {
            results = executeStoredHandler(node, task, storedHandler, parameters);
        } else if (routine != null) {
            results = callTree(node, task, routine, routineInputs(routine, parameters), null);
        } else {
            results = executeIntegratedHandler(node, task, parameters);
        }

        if (defers) {
            // The results of a deferring node (a child's Run Id, say) are stored now. Its Complete
            // message and deferred results come with its Complete trigger.
            task.setResults(task.toResultsString(results));
            task.setStatus(Task.Status.WORK_IN_PROGRESS);
            adapter.save(task);
            followConnectors(node, task, "Create", visit.branchHead, visit.loopIndex);
        } else {
            close(task, results);
            addMessage(node, task, TaskMessage.Type.COMPLETE);
            if (IntegratedHandlers.TREE_RETURN.equals(definitionId)) {
                // Runs after the task is closed, so the task is already Closed when the caller is
                // completed.
                returnResults(results);
            }
            // A loop head followed its connectors at the loop indices of its items
            if (!IntegratedHandlers.LOOP_HEAD.equals(definitionId)) {
                followConnectors(node, task, "Complete", visit.branchHead, visit.loopIndex);
            }
        }
    }

    private void followConnectors(Tree.Node node, Task task, String type, Trigger branchHead, String loopIndex)
            throws NodeException {
        Map<String,Object> bindings = null;
        for (Tree.Connector connector : node.getConnectors()) {
            // Connector types are compared ignoring case.
            if (!type.equalsIgnoreCase(connector.getType())) {
                continue;
            }
            // A blank condition is followed without calling Ruby. The bindings are built at most
            // once per call and shared by all conditions.
            boolean follow = StringUtils.isBlank(connector.getValue());
            if (!follow) {
                if (bindings == null) {
                    bindings = bindings(task, loopIndex);
                }
                try {
                    follow = RubyRuntime.isTruthy(rubyRuntime.get().evaluateExpression(connector.getValue(), bindings));
                } catch (RubyRuntime.RubyException e) {
                    // A failing condition stops the node's remaining connectors; connectors
                    // already queued are still visited.
                    throw new NodeException(TaskException.Type.CONNECTOR_ERROR, node.getId(),
                        "The condition of the connector from \"" + node.getName() + "\" to \"" + connector.getTarget()
                        + "\" failed: " + e.getMessage(), e);
                }
            }
            if (follow) {
                // Added at the tail and polled from the head, so visits run in the order they were
                // queued.
                visits.add(new Visit(connector.getTarget(), branchHead, loopIndex, false));
            }
        }
    }

    // Joins continue once the nodes they wait for (their barrier nodes) are closed: all, any or some
    // of them.
    private boolean isReady(Tree.Node node, Map<String,String> parameters, String loopIndex)
            throws AdapterException, NodeException {
        if (IntegratedHandlers.JUNCTION.equals(node.getDefinitionId())) {
            return isJunctionReady(node, loopIndex);
        }
        List<Tree.Node> barrierNodes = tree.getBarrierNodes(node.getId());
        long closed = barrierNodes.stream().filter(barrierNode -> isClosed(barrierNode.getId(), loopIndex)).count();
        // A Some number above the barrier count never makes the join ready; zero or a negative
        // number makes it ready at once.
        return closed >= requiredCount(node, parameters, barrierNodes.size());
    }

    // Junctions continue once per loop index, when each barrier node is closed or can no longer be reached,
    // and no other trigger or visit (a failed one, say) is pending at the junction itself.
    private boolean isJunctionReady(Tree.Node node, String loopIndex) throws AdapterException {
        // A junction runs at most once per loop index, whatever its branches.
        if (hasTask(node.getId(), loopIndex)) {
            return false;
        }
        Set<String> pendingNodeIds = pendingNodeIds(loopIndex);
        if (pendingNodeIds.contains(node.getId())) {
            return false;
        }
        // A barrier node that no pending node can reach counts as done. With nothing pending,
        // every barrier node counts as done.
        return tree.getBarrierNodes(node.getId()).stream().allMatch(barrierNode -> isClosed(barrierNode.getId(), loopIndex)
            || pendingNodeIds.stream().noneMatch(nodeId -> tree.canReach(nodeId, barrierNode.getId())));
    }

    // How many of the awaited ones a join or loop tail waits for: All of them, Any (1) or Some (its number).
    private static int requiredCount(Tree.Node node, Map<String,String> parameters, int all) throws NodeException {
        // A blank type means All. The type is matched case-sensitively.
        String type = StringUtils.defaultIfBlank(parameters.get("type"), "All");
        if ("Any".equals(type)) {
            return 1;
        } else if ("Some".equals(type)) {
            try {
                // A missing number reaches parseInt as null, which throws NumberFormatException,
                // so it is reported like any other bad number.
                return Integer.parseInt(StringUtils.trim(parameters.get("number")));
            } catch (NumberFormatException e) {
                throw new NodeException(TaskException.Type.NODE_PARAMETER_ERROR, node.getId(),
                    "The number of the node \"" + node.getName() + "\" is not a whole number: " + parameters.get("number"));
            }
        } else if (!"All".equals(type)) {
            throw new NodeException(TaskException.Type.NODE_PARAMETER_ERROR, node.getId(),
                "The type of the node \"" + node.getName() + "\" must be All, Any or Some, not \"" + type + "\".");
        }
        return all;
    }

    // The nodes where the run still goes on at the loop index or inside it: its open tasks, its
    // waiting triggers (but the one being processed) and the visits still to make.
    private Set<String> pendingNodeIds(String loopIndex) throws AdapterException {
        Set<String> nodeIds = new HashSet<>();
        for (Task task : run.getTasks()) {
            // The prefix test takes the index and those inside it: "/0/" matches "/0/" and "/0/1/"
            // but not "/1/". Matching "/1/" does not catch "/10/", thanks to the closing slash.
            // "/" matches all.
            if (!Task.Status.CLOSED.equals(task.getStatus()) && task.getLoopIndex().startsWith(loopIndex)) {
                nodeIds.add(task.getNodeId());
            }
        }
        for (Trigger waiting : adapter.retrieveList(Trigger.class, Clause.and(Trigger.EXECUTION_ID.equalTo(run.getId()),
                Trigger.STATUS.in(WAITING_STATUSES)))) {
            // The processed trigger is still stored as New or Unpaused until the end of the job,
            // so it is left out while it is Work In Progress. Once it is set Failed, it counts
            // again.
            if (waiting.getLoopIndex().startsWith(loopIndex) && !(waiting.getId().equals(trigger.getId())
                    && Trigger.Status.WORK_IN_PROGRESS.equals(trigger.getStatus()))) {
                nodeIds.add(waiting.getNodeId());
            }
        }
        for (Visit visit : visits) {
            if (visit.loopIndex.startsWith(loopIndex)) {
                nodeIds.add(visit.nodeId);
            }
        }
        return nodeIds;
    }

    // Once the visits end, the junctions that a closed barrier node reached are visited again where
    // they have no task yet and are now ready.
    private boolean queueReadyJunctions() throws AdapterException {
        boolean queued = false;
        // The same junction can be queued more than once. Each visit checks again, so it still
        // gets at most one task per index.
        for (Tree.Node node : tree.getNodeMap().values()) {
            if (!IntegratedHandlers.JUNCTION.equals(node.getDefinitionId())) {
                continue;
            }
            for (Tree.Node barrierNode : tree.getBarrierNodes(node.getId())) {
                for (Task task : run.getTasks()) {
                    if (task.getNodeId().equals(barrierNode.getId()) && Task.Status.CLOSED.equals(task.getStatus())
                            && isJunctionReady(node, task.getLoopIndex())) {
                        // The junction continues on the branch of the barrier task that closed.
                        visits.add(new Visit(node.getId(), branchHead(task.getBranchId()), task.getLoopIndex(), false));
                        queued = true;
                    }
                }
            }
        }
        return queued;
    }

    // A loop tail reached in an iteration records it with a task at the iteration's loop index, then
    // is visited at the parent loop index, where it runs once, when as many iterations as its type
    // asks for (All, Any or Some) reached it.
    private boolean isLoopTailReady(Tree.Node node, Map<String,String> parameters, Visit visit)
            throws AdapterException, NodeException {
        Tree.Node head = null;
        // If several heads name this tail, the one met last in the node map wins.
        for (Tree.Node loopHead : tree.getNodeMap().values()) {
            if (node.equals(tree.getLoopTailNode(loopHead.getId()))) {
                head = loopHead;
            }
        }
        String parentIndex = parentLoopIndex(visit.loopIndex);
        // Both head tasks exist only when visit.loopIndex is an iteration of the loop. The visit
        // then marks the iteration and goes on at the parent index, where the tail is judged.
        if (head != null && parentIndex != null && hasTask(head.getId(), visit.loopIndex) && hasTask(head.getId(), parentIndex)) {
            // One marker task per iteration, however many paths reach the tail in it.
            if (!hasTask(node.getId(), visit.loopIndex)) {
                close(newTask(node, visit), new LinkedHashMap<>());
            }
            visits.add(new Visit(node.getId(), visit.branchHead, parentIndex, false));
            return false;
        }
        // The items are the head's iteration tasks directly under this index: 3 items at "/" give
        // head tasks at "/0/", "/1/" and "/2/".
        long items = head == null ? 0 : countIterations(head.getId(), visit.loopIndex);
        // With All, 3 items need 3 marked iterations, and Any needs 1. With no items, All is 0 >=
        // 0 and ready at once, matching the direct tail visit of an empty loop.
        return !hasTask(node.getId(), visit.loopIndex)
            && countIterations(node.getId(), visit.loopIndex) >= requiredCount(node, parameters, (int) items);
    }

    // Runs a loop head: each item that the loop path selects in the data source gets a closed task of
    // the head at a child loop index, with the item (Value) and its number (Index) as results, and the
    // head's connectors are followed at that index. With no items, the loop's tail is visited at once.
    private void iterate(Tree.Node node, Task task, Map<String,String> parameters) throws AdapterException, NodeException {
        NodeList items;
        try {
            // data_source is parsed as XML and loop_path is applied to it as an XPath selecting a
            // node set.
            items = (NodeList) XmlUtils.query(XmlUtils.buildDocument(parameters.get("data_source")),
                parameters.get("loop_path"), XPathConstants.NODESET);
        } catch (RuntimeException e) {
            throw new NodeException(TaskException.Type.NODE_PARAMETER_ERROR, node.getId(), "The data source or loop path of the node \""
                + node.getName() + "\" is invalid: " + ExceptionUtils.getRootCauseMessage(e), e);
        }
        Trigger branchHead = branchHead(task.getBranchId());
        for (int i = 0; i < items.getLength(); i++) {
            org.w3c.dom.Node item = items.item(i);
            // The child index adds the item number to the head's index: "/" with item 0 gives
            // "/0/", and "/1/" with item 2 gives "/1/2/".
            Task iteration = newTask(node, new Visit(node.getId(), branchHead, task.getLoopIndex() + i + "/", false));
            // Elements are given as XML text; other selected nodes (attributes, text) as their
            // text content.
            close(iteration, CollectionUtils.mapOf("Value", item instanceof Element ? XmlUtils.toString(item) : item.getTextContent(),
                "Index", String.valueOf(i)));
            // The head's connectors are followed here once per item, at the item's index.
            followConnectors(node, iteration, "Complete", branchHead, iteration.getLoopIndex());
        }
        Tree.Node tail = tree.getLoopTailNode(node.getId());
        // A loop with no items and no tail node follows nothing.
        if (items.getLength() == 0 && tail != null) {
            visits.add(new Visit(tail.getId(), branchHead, task.getLoopIndex(), false));
        }
    }

    private void pause(Visit visit, Tree.Node node) throws AdapterException {
        // Only a Root trigger's own visit reuses the trigger. Any other pause gets a new Root
        // trigger on the visit's branch and index, so unpausing resumes there.
        Trigger paused = visit.own && Trigger.Action.ROOT.equals(trigger.getAction()) ? trigger
            : newTrigger(Trigger.Action.ROOT, node.getId(), node.getName(), visit.branchHead.getId(), visit.loopIndex);
        paused.setStatus(Trigger.Status.PAUSED);
        paused.setFlags(Trigger.PAUSED_HANDLER_FLAG);
        adapter.save(paused);
        LOGGER.info("Paused trigger #" + paused.getId() + " of run #" + run.getId() + " at the node \"" + node.getName()
            + "\": its handler \"" + node.getDefinitionId() + "\" is paused.");
    }

    // Records the error: the trigger at the failed node (the processed trigger, or a new one) is Failed.
    private void fail(Visit visit, NodeException e) throws AdapterException {
        Trigger failed;
        if (visit == null) {
            // The processed trigger's status is saved again at the end of the job and stays
            // Failed.
            failed = trigger;
        } else {
            Tree.Node node = tree.getNodeMap().get(e.getNodeId());
            // The failed node may not be in the tree (an unknown node id), so its id stands in for
            // its name.
            failed = newTrigger(Trigger.Action.ROOT, e.getNodeId(), node == null ? e.getNodeId() : node.getName(),
                visit.branchHead.getId(), visit.loopIndex);
        }
        failed.setStatus(Trigger.Status.FAILED);
        adapter.save(failed);

        // The cause's stack trace is stored with the message, not only logged.
        TaskException error = newError(e.getType(), e.getCause() == null ? e.getMessage()
            : e.getMessage() + "\n\n" + ExceptionUtils.getStackTrace(e.getCause()));
        error.setExecution(run);
        error.setRelatedItem1Type(TaskException.RelatedItemType.MANAGEMENT_TRIGGER);
        error.setRelatedItem1Id(String.valueOf(failed.getId()));
        error.setRelatedItem2Type(TaskException.RelatedItemType.NODE);
        error.setRelatedItem2Id(e.getNodeId());
        adapter.save(error);
        LOGGER.warn("Run #" + run.getId() + " failed at the node \"" + e.getNodeId() + "\" (" + e.getType() + "): " + e.getMessage());
        // A request waiting for this run gets the failure.
        awaitedRunCache.publishError(run.getId(), e);
    }

    /*---------------------------------------------------------------------------------------------
     * HANDLERS
     *-------------------------------------------------------------------------------------------*/

    private Map<String,String> executeIntegratedHandler(Tree.Node node, Task task, Map<String,String> parameters)
            throws AdapterException, NodeException {
        switch (node.getDefinitionId()) {
            case IntegratedHandlers.TREE_CALL:
                Tree called = adapter.retrieve(Tree.class, Clause.and(
                    Tree.SOURCE_ROOT_NAME.equalTo(parameters.get("source_name")),
                    Tree.SOURCE_GROUP.equalTo(parameters.get("source_group")),
                    Tree.NAME.equalTo(parameters.get("tree_name"))));
                if (called == null) {
                    throw new NodeException(TaskException.Type.HANDLER_ERROR, node.getId(), "The tree \""
                        + parameters.get("source_name") + " :: " + parameters.get("source_group") + " :: "
                        + parameters.get("tree_name") + "\" called by the node \"" + node.getName() + "\" does not exist.");
                }
                // A tree call passes its source_data parameter and no inputs. The child run
                // carries the task's token.
                return callTree(node, task, called, null, parameters.get("source_data"));
            case IntegratedHandlers.TREE_RETURN:
                // The parameters are the results
                return parameters;
            case IntegratedHandlers.CREATE_TRIGGER:
                createTrigger(node, parameters);
                return new LinkedHashMap<>();
            case IntegratedHandlers.LOOP_HEAD:
                iterate(node, task, parameters);
                return new LinkedHashMap<>();
            default:
                // Start, no-op, join, junction and loop tail nodes have no results
                return new LinkedHashMap<>();
        }
    }

    private Map<String,String> executeStoredHandler(Tree.Node node, Task task, TaskHandler handler,
            Map<String,String> parameters) throws NodeException {
        try {
            StoredHandlers.LoadedHandler loaded = storedHandlers.get(handler);
            Map<String,Object> bindings = bindings(task, task.getLoopIndex());
            // @info holds the handler's property values and @parameters the node's evaluated
            // parameters.
            bindings.put("info", handler.getPropertyValueMap(encrypter));
            bindings.put("parameters", parameters);
            String input = renderTemplate(loaded.template, bindings);
            return rubyRuntime.get().executeHandler(loaded.initRb, loaded.className, input);
        } catch (RubyRuntime.RubyException | IOException | TaskHandlerPackage.TaskHandlerValidationException e) {
            throw new NodeException(TaskException.Type.HANDLER_ERROR, node.getId(),
                "The handler \"" + handler.getDefinitionId() + "\" of the node \"" + node.getName() + "\" failed: " + e.getMessage(), e);
        }
    }

    // Evaluates the ERB templates of the handler's input template (the text of its elements).
    private String renderTemplate(String template, Map<String,Object> bindings) throws RubyRuntime.RubyException {
        Document document = XmlUtils.buildDocument(template);
        NodeList texts = (NodeList) XmlUtils.query(document, "//text()", XPathConstants.NODESET);
        for (int i = 0; i < texts.getLength(); i++) {
            org.w3c.dom.Node text = texts.item(i);
            // Only text nodes containing "<%" are evaluated; attribute values are left as written.
            if (text.getNodeValue().contains("<%")) {
                text.setNodeValue(rubyRuntime.get().evaluateTemplate(text.getNodeValue(), bindings));
            }
        }
        return XmlUtils.toString(document);
    }

    // Starts a child run of the tree or routine; the calling task defers until its return node.
    private Map<String,String> callTree(Tree.Node node, Task task, Tree called, String inputs, String sourceData)
            throws AdapterException, NodeException {
        if (Tree.Status.INACTIVE.equals(called.getStatus())) {
            throw new NodeException(TaskException.Type.TREE_ERROR, node.getId(),
                "The " + called.getType() + " \"" + called.getTitle() + "\" called by the node \"" + node.getName() + "\" is inactive.");
        }
        Execution child = new Execution();
        child.setTree(called);
        // The token links the child run back to the calling task; returnResults uses it to
        // complete the caller.
        child.setToken(task.getToken());
        child.setParentExecutionId(run.getId());
        // The originating id is the first run of the chain, the same for every level of child
        // runs.
        child.setOriginatingExecutionId(run.getOriginatingExecutionId() == null ? run.getId() : run.getOriginatingExecutionId());
        // Only routines get inputs. Global routines get neither source id nor source data.
        if (called.isRoutine()) {
            child.setInputs(inputs);
        }
        if (called.isTree() || called.isLocalRoutine()) {
            // A tree call's source_data parameter takes the place of the calling run's source
            // data.
            String childSourceData = sourceData != null ? sourceData : run.getSourceDataContent();
            child.setSourceId(run.getSourceId());
            if (childSourceData != null) {
                child.setSourceData(new SourceData(childSourceData));
            }
        }
        adapter.save(child);

        Trigger root = new Trigger();
        root.setAction(Trigger.Action.ROOT);
        root.setExecution(child);
        root.setNodeId("start");
        root.setNodeName("Start");
        root.setOriginator("Engine: node \"" + node.getName() + "\" of run #" + run.getId());
        adapter.save(root);
        // The child run's root trigger is handed to the engine once this job ends; it is not
        // visited in this job.
        createdTriggers.add(root);
        return CollectionUtils.mapOf("Run Id", String.valueOf(child.getId()));
    }

    private Tree findRoutine(Tree.Node node) throws AdapterException, NodeException {
        Tree global = null;
        for (Tree routine : adapter.retrieveList(Tree.class, Tree.DEFINITION_ID.equalTo(node.getDefinitionId()))) {
            // A local routine of the tree's own source root wins at once. Otherwise the last
            // global routine found is used.
            if (routine.isLocalRoutine() && routine.getSourceRoot().getId().equals(tree.getSourceRoot().getId())) {
                return routine;
            } else if (Tree.Type.GLOBAL_ROUTINE.equals(routine.getType())) {
                global = routine;
            }
        }
        if (global == null) {
            throw new NodeException(TaskException.Type.TREE_ERROR, node.getId(),
                "The routine \"" + node.getDefinitionId() + "\" of the node \"" + node.getName() + "\" does not exist.");
        }
        return global;
    }

    // The inputs XML of a routine run: the node's parameters, or the input's default value.
    private static String routineInputs(Tree routine, Map<String,String> parameters) {
        Document document = XmlUtils.newDocument();
        Element inputs = document.createElement("inputs");
        for (Tree.SubtreeParameter parameter : routine.getSubtreeParameters()) {
            Element input = document.createElement("input");
            input.setAttribute("name", parameter.getName());
            // A parameter that is present replaces the default even when its value is empty.
            input.setTextContent(parameters.containsKey(parameter.getName())
                ? parameters.get(parameter.getName()) : parameter.getDefaultValue());
            inputs.appendChild(input);
        }
        return XmlUtils.toString(inputs);
    }

    // The return node's results complete the calling task (routine runs) and answer a waiting request.
    private void returnResults(Map<String,String> results) throws AdapterException {
        // A caller that is already Closed gets no Complete trigger.
        if (StringUtils.isNotBlank(run.getToken())) {
            Task caller = adapter.retrieve(Task.class, Task.TOKEN.equalTo(run.getToken()));
            if (caller != null && !Task.Status.CLOSED.equals(caller.getStatus())) {
                Trigger complete = deferredTaskTrigger(Trigger.Action.COMPLETE, caller);
                complete.setResults(caller.toResultsString(results));
                complete.setOriginator("Engine: return of run #" + run.getId());
                adapter.save(complete);
                createdTriggers.add(complete);
            }
        }

        // Every return node publishes a response. A missing or non-numeric response_code, or
        // headers_json that is not valid JSON, publishes an error for the run instead; the run
        // goes on.
        try {
            String headersJson = results.get("headers_json");
            Map<String,String> headers = StringUtils.isBlank(headersJson) ? new LinkedHashMap<>() : JsonUtils.parse(headersJson);
            int responseCode = Integer.parseInt(StringUtils.trim(results.get("response_code")));
            awaitedRunCache.publish(run.getId(),
                new RestApiResponse(results.get("content"), results.get("content_type"), headers, responseCode));
        } catch (ParseException | RuntimeException e) {
            awaitedRunCache.publishError(run.getId(), new IllegalArgumentException(
                "The return node of run #" + run.getId() + " gave an invalid response code or headers.", e));
        }
    }

    private void createTrigger(Tree.Node node, Map<String,String> parameters) throws AdapterException, NodeException {
        String action = parameters.get("action_type");
        String token = parameters.get("deferral_token");
        if (!Trigger.Action.COMPLETE.equals(action) && !Trigger.Action.UPDATE.equals(action)) {
            throw new NodeException(TaskException.Type.HANDLER_ERROR, node.getId(),
                "The action type of the node \"" + node.getName() + "\" must be Complete or Update, not \"" + action + "\".");
        }
        Task deferred = StringUtils.isBlank(token) ? null : adapter.retrieve(Task.class, Task.TOKEN.equalTo(token));
        if (deferred == null) {
            throw new NodeException(TaskException.Type.HANDLER_ERROR, node.getId(),
                "There is no deferred task with the token \"" + token + "\" given to the node \"" + node.getName() + "\".");
        }
        Trigger created = deferredTaskTrigger(action, deferred);
        created.setMessage(parameters.get("message"));
        if (Trigger.Action.COMPLETE.equals(action)) {
            // Only Complete triggers carry results; blank deferred variables give none.
            created.setResults(StringUtils.defaultIfBlank(parameters.get("deferred_variables"), null));
        }
        created.setOriginator("Engine: node \"" + node.getName() + "\" of run #" + run.getId());
        adapter.save(created);
        createdTriggers.add(created);
    }

    /*---------------------------------------------------------------------------------------------
     * HELPERS
     *-------------------------------------------------------------------------------------------*/

    private Tree.Node node(String nodeId) throws NodeException {
        Tree.Node node = tree.getNodeMap().get(nodeId);
        if (node == null) {
            throw new NodeException(TaskException.Type.TREE_ERROR, nodeId,
                "The node \"" + nodeId + "\" does not exist in the " + tree.getType() + " \"" + tree.getTitle() + "\".");
        }
        return node;
    }

    // Whether the node has a closed task at the loop index, on any branch
    private boolean isClosed(String nodeId, String loopIndex) {
        return run.getTasks().stream().anyMatch(task -> task.getNodeId().equals(nodeId)
            && task.getLoopIndex().equals(loopIndex) && Task.Status.CLOSED.equals(task.getStatus()));
    }

    // Whether the node has a task at the loop index, on any branch
    private boolean hasTask(String nodeId, String loopIndex) {
        return run.getTasks().stream().anyMatch(task -> task.getNodeId().equals(nodeId) && task.getLoopIndex().equals(loopIndex));
    }

    // The number of loop indices directly inside the loop index at which the node has a task
    private long countIterations(String nodeId, String loopIndex) {
        // Distinct indices are counted: tasks at "/0/", "/0/" and "/2/" give 2 under "/". "/0/1/"
        // is not counted under "/".
        return run.getTasks().stream().filter(task -> task.getNodeId().equals(nodeId)
            && loopIndex.equals(parentLoopIndex(task.getLoopIndex()))).map(Task::getLoopIndex).distinct().count();
    }

    // The loop index enclosing the loop index ("/0/2/" -> "/0/"), null for "/"
    private static String parentLoopIndex(String loopIndex) {
        // The search starts before the closing slash: "/0/2/" finds index 2 and gives "/0/", "/0/"
        // finds 0 and gives "/", and "/" searches from -1 and gives null.
        int end = loopIndex.lastIndexOf('/', loopIndex.length() - 2);
        return end < 0 ? null : loopIndex.substring(0, end + 1);
    }

    private Task findTask(String nodeId, String loopIndex, Long branchId) {
        for (Task task : run.getTasks()) {
            if (task.getNodeId().equals(nodeId) && task.getLoopIndex().equals(loopIndex) && task.getBranchId().equals(branchId)) {
                return task;
            }
        }
        return null;
    }

    // The branch head of a trigger: the trigger its branch id names, or the trigger itself.
    private Trigger branchHead(Trigger branchTrigger) throws AdapterException {
        return branchTrigger.getBranchId() == null ? branchTrigger : branchHead(branchTrigger.getBranchId());
    }

    private Trigger branchHead(Long branchId) throws AdapterException {
        // The processed trigger is used as it is held in memory, with its unsaved status, and is
        // not loaded again.
        return branchId.equals(trigger.getId()) ? trigger : adapter.retrieve(Trigger.class, Trigger.ID.equalTo(branchId));
    }

    private Task newTask(Tree.Node node, Visit visit) {
        Task task = new Task(run, visit.branchHead, node.getName(), node.getId());
        task.setLoopIndex(visit.loopIndex);
        task.setVisible(node.isVisible());
        return task;
    }

    private Trigger newTrigger(String action, String nodeId, String nodeName, Long branchId, String loopIndex) {
        Trigger created = new Trigger();
        created.setAction(action);
        created.setExecution(run);
        created.setNodeId(nodeId);
        created.setNodeName(nodeName);
        created.setBranchId(branchId);
        created.setLoopIndex(loopIndex);
        created.setOriginator("Engine: trigger #" + trigger.getId());
        return created;
    }

    // A Complete or Update trigger of the deferred task (on the task's run, at its node and loop index).
    private static Trigger deferredTaskTrigger(String action, Task deferred) {
        Trigger created = new Trigger();
        created.setAction(action);
        created.setExecution(deferred.getExecution());
        created.setLoopIndex(deferred.getLoopIndex());
        created.setNodeId(deferred.getNodeId());
        created.setNodeName(deferred.getNodeName());
        // The token is what complete() and update() use to find the task again.
        created.setToken(deferred.getToken());
        return created;
    }

    private void close(Task task, Map<String,String> results) throws AdapterException {
        task.setResults(task.toResultsString(results));
        task.setStatus(Task.Status.CLOSED);
        if (task.getCreatedAt() != null) {
            task.setDuration((int) (System.currentTimeMillis() - task.getCreatedAt().getTime()));
        }
        adapter.save(task);
    }

    // Adds the node's message of the type (an ERB template, evaluated like a parameter) to the task,
    // once for Create and Complete (a retried node keeps its Create message).
    private void addMessage(Tree.Node node, Task task, String type) throws AdapterException, NodeException {
        String text = node.getMessages().get(type);
        // Update messages are added on every Update. Create and Complete messages are added once
        // per task, so a retried node keeps its first Create message.
        if (StringUtils.isBlank(text) || (!TaskMessage.Type.UPDATE.equals(type)
                && task.getMessages().stream().anyMatch(message -> type.equals(message.getType())))) {
            return;
        }
        try {
            text = text.contains("<%") ? rubyRuntime.get().evaluateTemplate(text, bindings(task, task.getLoopIndex())) : text;
        } catch (RubyRuntime.RubyException e) {
            throw new NodeException(TaskException.Type.NODE_PARAMETER_ERROR, node.getId(),
                "The " + type + " message of the node \"" + node.getName() + "\" failed: " + e.getMessage(), e);
        }
        TaskMessage message = new TaskMessage();
        message.setType(type);
        message.setText(text);
        message.setTask(task);
        adapter.save(task);
    }

    private Map<String,String> evaluateParameters(Tree.Node node, Task task, String loopIndex) throws NodeException {
        Map<String,String> parameters = new LinkedHashMap<>();
        Map<String,Object> bindings = null;
        for (Map.Entry<String,String> parameter : node.getParameters().entrySet()) {
            String value = parameter.getValue();
            // A null value stays null. Only values containing "<%" go to Ruby, and the bindings
            // are built once for all of them.
            if (StringUtils.contains(value, "<%")) {
                if (bindings == null) {
                    bindings = bindings(task, loopIndex);
                }
                try {
                    value = rubyRuntime.get().evaluateTemplate(value, bindings);
                } catch (RubyRuntime.RubyException e) {
                    throw new NodeException(TaskException.Type.NODE_PARAMETER_ERROR, node.getId(),
                        "The parameter \"" + parameter.getKey() + "\" of the node \"" + node.getName() + "\" failed: " + e.getMessage(), e);
                }
            }
            parameters.put(parameter.getKey(), value);
        }
        return parameters;
    }

    /**
     * What templates and conditions at the loop index see: @source_data, @inputs (by name), @results
     * (node name to results, deferred results included, of the tasks at the loop index and at its
     * enclosing ones, the innermost winning), @run and @task.
     */
    private Map<String,Object> bindings(Task task, String loopIndex) {
        Map<String,Object> bindings = new LinkedHashMap<>();
        bindings.put("source_data", run.getSourceDataContent());
        bindings.put("inputs", getInputsMap(run.getInputs()));
        Map<String,Map<String,String>> results = new LinkedHashMap<>();
        // Only tasks at this index or enclosing it are seen, outer first. For a node name found at
        // both, the inner task's results win: at "/1/", a task at "/1/" replaces one at "/", and
        // "/0/" is not seen. Tasks sharing a name share one entry.
        run.getTasks().stream()
            .filter(runTask -> runTask.getResults() != null && loopIndex.startsWith(runTask.getLoopIndex()))
            .sorted(Comparator.comparingInt(runTask -> runTask.getLoopIndex().length()))
            .forEach(runTask -> {
                Map<String,String> taskResults = runTask.getResultsMap();
                // Deferred results replace results of the same name.
                taskResults.putAll(runTask.getDeferredResultsMap());
                results.put(runTask.getNodeName(), taskResults);
            });
        bindings.put("results", results);
        bindings.put("run", CollectionUtils.mapOf("Id", String.valueOf(run.getId()), "Source Id", run.getSourceId(),
            "Tree", tree.getTitle(), "Token", run.getToken()));
        // @task is bound only when there is a task, so join and loop tail parameters cannot use
        // it.
        if (task != null) {
            bindings.put("task", CollectionUtils.mapOf("Id", String.valueOf(task.getId()), "Name", task.getNodeName(),
                "Node Id", task.getNodeId(), "Loop Index", task.getLoopIndex(), "Deferral Token", task.getToken()));
        }
        return bindings;
    }

    /**
     * The inputs of a routine run ({@code <inputs><input name="k">v</input>...</inputs>}, see
     * Execution.getInputs) by name; empty when there are none.
     */
    public static Map<String,String> getInputsMap(String inputsXml) {
        Map<String,String> inputs = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(inputsXml)) {
            NodeList nodes = (NodeList) XmlUtils.query(XmlUtils.buildDocument(inputsXml), "/inputs/input", XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Element input = (Element) nodes.item(i);
                inputs.put(input.getAttribute("name"), input.getTextContent());
            }
        }
        return inputs;
    }

    // A run is Completed when all its tasks are closed and none of its triggers waits.
    private void updateRunStatus() throws AdapterException {
        // A run goes back to Started whenever a waiting trigger or an open task appears again.
        boolean done = adapter.count(Trigger.class, Clause.and(Trigger.EXECUTION_ID.equalTo(run.getId()),
            Trigger.STATUS.in(WAITING_STATUSES))) == 0;
        for (Task task : run.getTasks()) {
            done = done && Task.Status.CLOSED.equals(task.getStatus());
        }
        String status = done ? Execution.Status.COMPLETED : Execution.Status.STARTED;
        if (!status.equals(run.getStatus())) {
            run.setStatus(status);
            adapter.save(run);
        }
    }

    /**
     * A node to visit: on the branch of the branch head trigger, at the loop index. The processed
     * trigger's own node is visited first; failures and pauses there apply to the trigger itself.
     */
    private static class Visit {
        final String nodeId;
        final Trigger branchHead;
        final String loopIndex;
        /**
         * True only for the first visit of the processed trigger.
         */
        final boolean own;

        Visit(String nodeId, Trigger branchHead, String loopIndex, boolean own) {
            this.nodeId = nodeId;
            this.branchHead = branchHead;
            this.loopIndex = loopIndex;
            this.own = own;
        }
    }
}
