package com.norlelio.task;

import com.norlelio.task.api.RestApiResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The runs that request threads wait on (synchronous runs), and the number of engine jobs at work on
 * each run. The engine counts a job from the moment it is queued until it ends, so that a waiting
 * request only looks in the database once no job is left on its run.
 */
public class AwaitedRunCache {
    /**
     * One waiter per run: a second await on the same run replaces the first, which this cache then
     * no longer completes.
     */
    private final Map<Long,AwaitedRunCallback> callbacks = new ConcurrentHashMap<>();
    private final Map<Long,AtomicInteger> activeWorkers = new ConcurrentHashMap<>();

    /**
     * Registers a waiter for the run; call it before the run's first trigger is offered.
     */
    public AwaitedRunCallback await(Long runId) {
        // The count is read at each call, not captured now.
        AwaitedRunCallback callback = new AwaitedRunCallback(() -> getActiveWorkersCount(runId));
        callbacks.put(runId, callback);
        return callback;
    }

    public void unawait(Long runId) {
        callbacks.remove(runId);
    }

    /**
     * Hands the response of a run's return node to the request waiting on the run, if any.
     */
    public void publish(Long runId, RestApiResponse response) {
        AwaitedRunCallback callback = callbacks.get(runId);
        if (callback != null) {
            // A CompletableFuture keeps only its first outcome, so later publish or publishError
            // calls for the run change nothing.
            callback.complete(response);
        }
    }

    /**
     * Tells the request waiting on the run, if any, that the run stopped on an error.
     */
    public void publishError(Long runId, Throwable cause) {
        AwaitedRunCallback callback = callbacks.get(runId);
        if (callback != null) {
            callback.fail(cause);
        }
    }

    void jobQueued(Long runId) {
        // Counted inside the map's update, so that a count that jobEnded drops to zero is not reused
        activeWorkers.compute(runId, (id, count) -> {
            AtomicInteger active = count == null ? new AtomicInteger() : count;
            active.incrementAndGet();
            return active;
        });
    }

    void jobEnded(Long runId) {
        // The entry is removed once the count reaches zero, inside the map's update. A jobEnded
        // for a run with no entry is ignored.
        activeWorkers.computeIfPresent(runId, (id, count) -> count.decrementAndGet() <= 0 ? null : count);
    }

    private int getActiveWorkersCount(Long runId) {
        AtomicInteger count = activeWorkers.get(runId);
        // No entry means no job is queued or running: 0.
        return count == null ? 0 : count.get();
    }
}
