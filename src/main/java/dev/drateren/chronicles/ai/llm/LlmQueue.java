/*
 * Throttles LLM calls by admitting a request only while the hourly request count and reserved
 * output tokens stay within budget. At most `parallelism` calls run at once, and up to `capacity`
 * more wait in FIFO order. submit() reserves budget, enqueues the job and calls pump(), which
 * starts jobs while slots are free. Each finished call frees its slot and pumps again under the
 * queue's lock. A job that waits more than 30 seconds is failed instead of started, and a started
 * call times out after 30 seconds. Every mutable field is guarded by the instance monitor.
 */
package dev.drateren.chronicles.ai.llm;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class LlmQueue implements AutoCloseable {
    private record Job(Supplier<CompletableFuture<String>> request, CompletableFuture<String> result, long enqueuedAt) {}

    private final int parallelism;
    private final int capacity;
    private final int hourlyRequests;
    private final int hourlyOutputTokens;
    private final LongSupplier clock;
    private final ArrayDeque<Job> waiting = new ArrayDeque<>();
    private final Set<CompletableFuture<String>> running = new HashSet<>();
    /**
     * This marks the start of a fixed one-hour window in the clock's units; the reset below
     * compares against 3,600,000, so the clock must count milliseconds.
     */
    private long windowStarted;
    private int requests;
    /**
     * This counts maxTokens reservations, not tokens actually produced. Reservations are only
     * cleared when the window rolls over, never refunded on failure or expiry.
     */
    private int outputTokens;
    private boolean closed;

    public LlmQueue(int parallelism, int capacity, int hourlyRequests, int hourlyOutputTokens, LongSupplier clock) {
        // A capacity of 0 is allowed and means nothing may wait once every slot is busy.
        if (parallelism < 1 || capacity < 0 || hourlyRequests < 1 || hourlyOutputTokens < 1) {
            throw new IllegalArgumentException("Invalid LLM queue limits");
        }
        this.parallelism = parallelism;
        this.capacity = capacity;
        this.hourlyRequests = hourlyRequests;
        this.hourlyOutputTokens = hourlyOutputTokens;
        this.clock = clock;
        this.windowStarted = clock.getAsLong();
    }

    public synchronized CompletableFuture<String> submit(
            int maxTokens,
            Supplier<CompletableFuture<String>> request
    ) {
        if (closed) return rejected("World AI queue is closed");
        if (maxTokens < 1) return rejected("Invalid token reservation");
        long now = clock.getAsLong();
        // The window only rolls inside submit(). For example, a window started at 0 resets on the
        // first submit at clock 3,600,000 or later.
        if (now - windowStarted >= 3_600_000L) {
            windowStarted = now;
            requests = 0;
            outputTokens = 0;
        }
        // The token check uses the remaining budget. With a budget of 10,000 and 9,500 reserved, a
        // 600-token request is rejected because 600 is more than 500.
        if (requests >= hourlyRequests || maxTokens > hourlyOutputTokens - outputTokens) {
            return rejected("Server AI hourly budget exhausted");
        }
        // A request is rejected only when every slot is busy and the waiting deque already holds
        // `capacity` jobs.
        if (running.size() >= parallelism && waiting.size() >= capacity) {
            return rejected("Server AI queue is full");
        }

        requests++;
        outputTokens += maxTokens;
        CompletableFuture<String> result = new CompletableFuture<>();
        waiting.addLast(new Job(request, result, now));
        pump();
        return result;
    }

    private void pump() {
        while (!closed && running.size() < parallelism && !waiting.isEmpty()) {
            Job job = waiting.removeFirst();
            // A job the caller cancelled is dropped without taking a slot.
            if (job.result().isCancelled()) continue;
            if (clock.getAsLong() - job.enqueuedAt() > 30_000L) {
                // The expiry is completed on the common pool, so callbacks attached to the result
                // do not run on this thread while it holds the queue lock.
                CompletableFuture.runAsync(() -> job.result().completeExceptionally(
                        new RejectedExecutionException("AI request expired while queued")));
                continue;
            }
            running.add(job.result());
            // supplyAsync runs the supplier on the common pool and thenCompose flattens the future
            // it returns. orTimeout then fails the whole chain after 30 seconds.
            CompletableFuture.supplyAsync(job.request())
                    .thenCompose(request -> request)
                    .orTimeout(30, TimeUnit.SECONDS)
                    .whenComplete((answer, failure) -> {
                        // The slot is released and the next job started under the lock, before the
                        // caller's result is completed outside it. If close() already failed the
                        // result, the complete calls below have no effect.
                        synchronized (this) {
                            running.remove(job.result());
                            pump();
                        }
                        if (failure == null) job.result().complete(answer);
                        else job.result().completeExceptionally(failure);
                    });
        }
    }

    private static CompletableFuture<String> rejected(String message) {
        return CompletableFuture.failedFuture(new RejectedExecutionException(message));
    }

    @Override
    public synchronized void close() {
        closed = true;
        RejectedExecutionException failure = new RejectedExecutionException("World AI queue stopped");
        for (Job job : waiting) job.result().completeExceptionally(failure);
        waiting.clear();
        // Running results are failed here, but the underlying calls go on. When they finish, their
        // handlers find the set cleared, and pump() does nothing because closed is set.
        for (CompletableFuture<String> result : Set.copyOf(running)) {
            result.completeExceptionally(failure);
        }
        running.clear();
    }
}
