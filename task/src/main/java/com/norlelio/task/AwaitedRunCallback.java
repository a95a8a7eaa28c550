package com.norlelio.task;

import com.norlelio.task.api.RestApiResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.IntSupplier;

/**
 * The handle a request thread waiting on a synchronous run holds: the engine completes it with the
 * response of the run's return node, or with the error that stopped the run.
 */
public class AwaitedRunCallback {
    private final CompletableFuture<RestApiResponse> future = new CompletableFuture<>();
    private final IntSupplier activeWorkersCount;

    AwaitedRunCallback(IntSupplier activeWorkersCount) {
        this.activeWorkersCount = activeWorkersCount;
    }

    /**
     * Waits at most the given time for the response of the run.
     */
    public RestApiResponse get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Throws ExecutionException carrying the run's error after fail, and TimeoutException when
        // neither outcome came in time.
        return future.get(timeout, unit);
    }

    /**
     * The number of engine jobs (queued or running) that still work on the run.
     */
    public int getActiveWorkersCount() {
        // Read live, so two calls can return different counts.
        return activeWorkersCount.getAsInt();
    }

    void complete(RestApiResponse response) {
        // Only the first of complete and fail takes effect.
        future.complete(response);
    }

    void fail(Throwable cause) {
        future.completeExceptionally(cause);
    }
}
