package com.norlelio.task;

import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.kql.Clause;
import com.norlelio.task.adapters.AdapterException;
import com.norlelio.task.adapters.TaskAdapter;
import com.norlelio.task.config.Configuration;
import com.norlelio.task.config.ConfigurationManager;
import com.norlelio.task.config.EngineProperties;
import com.norlelio.task.engine.IntegratedHandlers;
import com.norlelio.task.engine.RubyRuntime;
import com.norlelio.task.engine.StoredHandlers;
import com.norlelio.task.engine.TriggerProcessor;
import com.norlelio.task.models.Category;
import com.norlelio.task.models.SourceRoot;
import com.norlelio.task.models.TaskException;
import com.norlelio.task.models.TaskHandler;
import com.norlelio.task.models.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.SessionFactory;

import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.Striped;

/**
 * The task engine: processes the triggers of runs (see engine.TriggerProcessor) on a pool of
 * "Max Threads" workers. Triggers come from offer(trigger) and from a poller that looks every
 * "Sleep Delay" seconds for New or Unpaused triggers that are due and whose tree is active
 * (a Sleep Delay of 0 disables the poller; offered triggers are still processed).
 *
 * The triggers of one run are processed one at a time; a trigger is queued once even when both the
 * poller and offer() hand it over.
 */
public class Engine {
    private static final Logger LOGGER = LogManager.getLogger(Engine.class);

    private static final String STATUS_RUNNING = "Running";
    private static final String STATUS_STOPPED = "Stopped";

    // Seconds a synchronous stop waits for the running jobs
    private static final long STOP_TIMEOUT = 60;

    private final SessionFactory sessionFactory;
    private final Configuration configuration;
    private final AwaitedRunCache awaitedRunCache = new AwaitedRunCache();
    private final StoredHandlers storedHandlers = new StoredHandlers();
    // Started on first use: starting JRuby takes seconds
    private final Supplier<RubyRuntime> rubyRuntime = Suppliers.memoize(RubyRuntime::new);
    // The triggers queued or being processed
    private final Set<Long> queuedTriggerIds = ConcurrentHashMap.newKeySet();
    /**
     * 64 locks shared by hash of the run id. A run always gets the same lock, but two runs may
     * share one and then wait on each other.
     */
    private final Striped<Lock> runLocks = Striped.lock(64);

    /**
     * Volatile because submit reads it without the engine's monitor; null means stopped.
     */
    private volatile ThreadPoolExecutor workers;
    private ScheduledExecutorService poller;
    /**
     * Set at start and read by poll to size its limit.
     */
    private int maxThreads;
    // Only used by the poller thread
    private boolean pollFailing;
    /**
     * Volatile because request threads read it without the monitor.
     */
    private volatile String status = STATUS_STOPPED;
    private volatile String statusMessage = "The engine has not been started.";

    public Engine(SessionFactory sessionFactory, Configuration configuration) {
        this.sessionFactory = sessionFactory;
        this.configuration = configuration;
    }

    /*---------------------------------------------------------------------------------------------
     * LIFECYCLE
     *-------------------------------------------------------------------------------------------*/

    /**
     * Starts the workers and, unless the Sleep Delay is 0, the poller. Handler packages are loaded
     * anew from now on.
     */
    public synchronized void start() {
        // Already started: the running pool and its settings are kept.
        if (workers != null) {
            return;
        }
        // The properties as saved now, not as they were when the engine was built
        Map<String,String> engineProperties = ConfigurationManager.getConfiguration().getEngineProperties();
        // At least 1 worker; a missing or non-numeric value gives 5.
        maxThreads = Math.max(1, NumberUtils.toInt(engineProperties.get(EngineProperties.MAX_THREADS), 5));
        // A missing or non-numeric value gives 2 seconds; a negative value disables the poller
        // like 0.
        int sleepDelay = NumberUtils.toInt(engineProperties.get(EngineProperties.SLEEP_DELAY), 2);
        // Cleared before the pool exists, so no job sees handlers loaded before this start.
        storedHandlers.clear();
        // Fixed size with an unbounded queue, so execute rejects jobs only once the pool is shut
        // down, never for a full queue.
        workers = new ThreadPoolExecutor(maxThreads, maxThreads, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            namedThreads("Engine Worker"));
        if (sleepDelay > 0) {
            poller = Executors.newSingleThreadScheduledExecutor(namedThreads("Engine Poller"));
            // The delay counts from the end of each poll, so polls never overlap; the first poll
            // runs at once.
            poller.scheduleWithFixedDelay(this::poll, 0, sleepDelay, TimeUnit.SECONDS);
            status = STATUS_RUNNING;
            statusMessage = null;
        } else {
            status = STATUS_STOPPED;
            statusMessage = "The poller is disabled (the Sleep Delay is 0).";
        }
        LOGGER.info("Started the engine with " + maxThreads + " workers"
            + (sleepDelay > 0 ? ", polling every " + sleepDelay + "s." : " and no poller."));
    }

    /**
     * Stops the poller and the workers; unless asynchronous, waits for the running jobs to end.
     * Triggers still queued stay New and are taken by the poller after the next start.
     */
    public void stop(boolean asynchronous) {
        ThreadPoolExecutor stoppedWorkers;
        // Only the swap is done under the monitor; the wait below runs outside it, so a start is
        // not blocked meanwhile.
        synchronized (this) {
            if (poller != null) {
                poller.shutdown();
                poller = null;
            }
            stoppedWorkers = workers;
            // Cleared here, so submit stops queuing into the pool being stopped.
            workers = null;
            status = STATUS_STOPPED;
            statusMessage = "The engine was stopped.";
        }
        if (stoppedWorkers != null) {
            // Queued jobs are dropped (their triggers stay New), running ones may end
            List<Runnable> dropped = new ArrayList<>();
            // Drained before shutdown, because shutdown alone would still run the queued jobs.
            // Dropping them frees their trigger ids and run counts.
            stoppedWorkers.getQueue().drainTo(dropped);
            // Every queued task is a Job, since submit is the only caller of execute.
            for (Runnable job : dropped) {
                ((Job) job).drop();
            }
            stoppedWorkers.shutdown();
            if (!asynchronous) {
                try {
                    // Gives up after STOP_TIMEOUT seconds; jobs still running then go on in their
                    // daemon threads.
                    stoppedWorkers.awaitTermination(STOP_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                }
            }
            LOGGER.info("Stopped the engine.");
        }
    }

    /**
     * "Running" while the poller runs, otherwise "Stopped".
     */
    public String getStatus() {
        return status;
    }

    /**
     * Why the engine is stopped, or null.
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /*---------------------------------------------------------------------------------------------
     * TRIGGERS
     *-------------------------------------------------------------------------------------------*/

    /**
     * Queues a saved trigger for processing (when the engine is started; otherwise the poller takes
     * it after the next start).
     */
    public void offer(Trigger trigger) {
        // Ignored while stopped. After the next start, the poller only takes the trigger if it is
        // New or Unpaused, due, and its tree is active.
        submit(trigger.getId(), trigger.getExecution().getId());
    }

    /**
     * Applies the resolution action of a run error to the trigger the error names: "Retry Task" and
     * "Skip Task" queue the trigger again with that management action, "Do Nothing" closes it (errors
     * naming no trigger, such as polling errors, can only be resolved by "Do Nothing").
     *
     * @throws IllegalArgumentException when the trigger of the error no longer exists
     */
    public void manageTrigger(TaskAdapter adapter, TaskException taskException, String action) throws AdapterException {
        Trigger trigger = null;
        // Only an error whose first related item is a trigger can lead to one.
        if (TaskException.RelatedItemType.MANAGEMENT_TRIGGER.equals(taskException.getRelatedItem1Type())) {
            trigger = adapter.retrieve(Trigger.class, Trigger.ID.equalTo(Long.valueOf(taskException.getRelatedItem1Id())));
        }
        if (trigger == null) {
            if (Trigger.ManagementAction.DO_NOTHING.equals(action)) {
                return;
            }
            // Any other action on a missing trigger is refused.
            throw new IllegalArgumentException("The trigger of the error \"" + taskException.getId() + "\" does not exist.");
        }
        trigger.setManagementAction(action);
        trigger.setStatus(Trigger.ManagementAction.DO_NOTHING.equals(action) ? Trigger.Status.CLOSED : Trigger.Status.NEW);
        adapter.save(trigger);
        // A Closed trigger is saved but not queued.
        if (Trigger.Status.NEW.equals(trigger.getStatus())) {
            offer(trigger);
        }
    }

    public AwaitedRunCache getAwaitedRunCache() {
        return awaitedRunCache;
    }

    private void submit(Long triggerId, Long runId) {
        ThreadPoolExecutor pool = workers;
        // Nothing happens while stopped, or when the id is already queued or running; this is what
        // lets poll and offer hand over the same trigger once.
        if (pool == null || !queuedTriggerIds.add(triggerId)) {
            return;
        }
        // Counted before execute, so a waiting request never sees zero while the job sits in the
        // queue.
        awaitedRunCache.jobQueued(runId);
        Job job = new Job(triggerId, runId);
        try {
            pool.execute(job);
        } catch (RejectedExecutionException e) {
            // Rejected when stop shut the pool down after the read above; the job is forgotten
            // like a dropped one.
            job.drop();
        }
    }

    /**
     * The processing of one trigger, holding the lock of its run.
     */
    private class Job implements Runnable {
        private final Long triggerId;
        private final Long runId;

        Job(Long triggerId, Long runId) {
            this.triggerId = triggerId;
            this.runId = runId;
        }

        @Override
        public void run() {
            List<Trigger> created = Collections.emptyList();
            // Taken inside the job, so a worker blocks while another trigger of the same run is
            // being processed.
            Lock lock = runLocks.get(runId);
            lock.lock();
            try {
                // A new adapter per job; its session is cleared whatever the outcome.
                TaskAdapter adapter = new TaskAdapter(sessionFactory, TriggerProcessor.IDENTITY);
                try {
                    created = new TriggerProcessor(adapter, rubyRuntime, storedHandlers, configuration.getEncrypter(),
                        awaitedRunCache).process(triggerId);
                } catch (AdapterException | RuntimeException e) {
                    // The failure is stored as a Failed trigger and an error, not rethrown.
                    recordProcessingError(adapter, triggerId, runId, e);
                } finally {
                    adapter.clearSession();
                }
            } finally {
                lock.unlock();
                // Freed before the follow-ups are offered, so this trigger can be queued again at
                // once.
                queuedTriggerIds.remove(triggerId);
                // Queue the follow-up triggers before this job stops counting for its run
                created.forEach(Engine.this::offer);
                // After a failure no trigger was created, so the count can reach zero and a
                // waiting request looks in the database.
                awaitedRunCache.jobEnded(runId);
            }
        }

        // Forgets a job that will not run
        void drop() {
            // Undoes submit's bookkeeping: the id can be queued again, and the run's count drops.
            queuedTriggerIds.remove(triggerId);
            awaitedRunCache.jobEnded(runId);
        }
    }

    // A trigger whose processing broke off: it is Failed, with a Processing Error naming it.
    private void recordProcessingError(TaskAdapter adapter, Long triggerId, Long runId, Exception cause) {
        LOGGER.error("Unable to process the trigger #" + triggerId + " of run #" + runId + ".", cause);
        // The waiter is told before the database is touched, so it fails even when recording
        // fails.
        awaitedRunCache.publishError(runId, cause);
        try {
            // The session left by the failed processing is cleared before the trigger is read
            // again.
            adapter.clearSession();
            Trigger trigger = adapter.retrieve(Trigger.class, Trigger.ID.equalTo(triggerId));
            if (trigger != null) {
                trigger.setStatus(Trigger.Status.FAILED);
                adapter.save(trigger);
            }
            TaskException error = TriggerProcessor.newError(TaskException.Type.PROCESSING_ERROR,
                "Unable to process the trigger #" + triggerId + " of run #" + runId + ": " + ExceptionUtils.getStackTrace(cause));
            // Names the trigger, so that manageTrigger can retry, skip or close it.
            error.setRelatedItem1Type(TaskException.RelatedItemType.MANAGEMENT_TRIGGER);
            error.setRelatedItem1Id(String.valueOf(triggerId));
            if (trigger != null) {
                error.setRelatedItem2Type(TaskException.RelatedItemType.NODE);
                error.setRelatedItem2Id(trigger.getNodeId());
            }
            adapter.save(error);
        } catch (AdapterException | RuntimeException e) {
            // Only logged; nothing is rethrown from here.
            LOGGER.error("Unable to record the processing error of the trigger #" + triggerId + ".", e);
        }
    }

    private void poll() {
        TaskAdapter adapter = new TaskAdapter(sessionFactory, TriggerProcessor.IDENTITY);
        try {
            // Oldest ids first. With 3 triggers queued and 5 workers the limit is 3 + 10 = 13:
            // enough to pass the already queued ids, which submit skips, and still fill the pool
            // twice over.
            List<Trigger> triggers = adapter.retrieveList(Trigger.class,
                Clause.and(
                    Clause.or(Trigger.STATUS.equalTo(Trigger.Status.NEW), Trigger.STATUS.equalTo(Trigger.Status.UNPAUSED)),
                    Trigger.TREE_IS_ACTIVE.equalTo(true),
                    Trigger.SCHEDULED_AT.lessThan(new Date())),
                Clause.orderBy(Trigger.ID.ascending),
                Clause.limit(queuedTriggerIds.size() + 2 * maxThreads));
            for (Trigger trigger : triggers) {
                offer(trigger);
            }
            // A good poll ends the failing series, so the next failure is recorded again.
            pollFailing = false;
        } catch (AdapterException | RuntimeException e) {
            LOGGER.error("Unable to poll for triggers.", e);
            // One error per series of failed polls
            if (!pollFailing) {
                pollFailing = true;
                try {
                    // The error is saved after clearing the session left by the failed query.
                    adapter.clearSession();
                    adapter.save(TriggerProcessor.newError(TaskException.Type.POLLING_ERROR,
                        "Unable to poll for triggers: " + ExceptionUtils.getStackTrace(e)));
                } catch (AdapterException | RuntimeException recordError) {
                    LOGGER.error("Unable to record the polling error.", recordError);
                }
            }
        } finally {
            adapter.clearSession();
        }
    }

    private static ThreadFactory namedThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            // For example "Engine Worker 1", "Engine Worker 2"; the numbering restarts with each
            // new pool.
            Thread thread = new Thread(runnable, prefix + " " + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive, for instance after a stop that did not
            // wait.
            thread.setDaemon(true);
            return thread;
        };
    }

    /*---------------------------------------------------------------------------------------------
     * HANDLERS AND CONSUMERS
     *-------------------------------------------------------------------------------------------*/

    /**
     * The stored handlers whose package changed since the engine loaded them: the change is applied
     * after a restart.
     */
    public List<TaskHandler> getUpdatedTasks(TaskAdapter adapter) throws AdapterException {
        return storedHandlers.getUpdated(adapter);
    }

    /**
     * The integrated handler of the definition id, or null.
     */
    public TaskHandler getIntegratedTask(String definitionId) {
        return IntegratedHandlers.get(definitionId);
    }

    public ArrayList<TaskHandler> getIntegratedTasks() {
        return IntegratedHandlers.getAll();
    }

    /**
     * The category "System" of the integrated handlers.
     */
    public List<Category> getIntegratedCategories() {
        return Collections.singletonList(IntegratedHandlers.getCategory());
    }

    /**
     * The source types a source root can have (the registered consumers).
     */
    public List<String> getConfigurableSourceRootNames() {
        return SourceConsumer.getTypeNames();
    }

    /**
     * The consumer of the source's type.
     *
     * @throws BadRequestException when no consumer is registered for the type
     */
    public SourceConsumer getSourceConsumer(SourceRoot sourceRoot) throws BadRequestException {
        SourceConsumer consumer = SourceConsumer.create(sourceRoot.getType());
        if (consumer == null) {
            throw new BadRequestException("The source \"" + sourceRoot.getName() + "\" has the type \""
                + sourceRoot.getType() + "\", for which there is no consumer.");
        }
        return consumer;
    }

    /**
     * The property definitions of the source type, or null when there is no such type.
     */
    public List<ConfigurableProperty> getSourceConsumerConfigurableProperties(String typeName) {
        SourceConsumer consumer = SourceConsumer.create(typeName);
        // Null marks an unknown type, whereas getSourceConsumer throws for one.
        return consumer == null ? null : consumer.getConfigurableProperties();
    }
}
