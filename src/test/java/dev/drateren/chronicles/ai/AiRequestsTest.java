/*
 * Tests AiRequests, the shared queue in front of LlmProvider calls. A provider that never
 * completes fills the queue, and the tests check that over-budget requests, null requests and
 * provider exceptions all come back as failed futures rather than thrown exceptions. They also
 * check that reset fails the queued work and leaves a working queue behind.
 */
package dev.drateren.chronicles.ai;

import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ai.llm.LlmProvider;
import dev.drateren.chronicles.ai.llm.LlmRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AiRequestsTest {
    @AfterEach
    void reset() {
        // The queue and its limits are static, so they are reset after each test to keep one
        // test's load from refusing the next test's calls.
        AiRequests.reset();
    }

    /**
     * Each call to complete takes a fresh future from the supplier. This lets a test pick an
     * answered, throwing or never-finishing provider.
     */
    private static LlmProvider provider(Supplier<CompletableFuture<String>> answer) {
        return new LlmProvider() {
            public String id() { return "test"; }
            public CompletableFuture<String> complete(LlmRequest request) { return answer.get(); }
        };
    }

    private static Throwable failure(CompletableFuture<String> future) {
        // failure waits at most 5 s, requires the future to fail, and returns the underlying
        // cause.
        ExecutionException error = assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        return error.getCause();
    }

    @Test
    void refusalsAndErrorsAreFailedFuturesNotThrows() throws Exception {
        LlmProvider ok = provider(() -> CompletableFuture.completedFuture("hi"));
        assertEquals("hi", AiRequests.complete(ok, new LlmRequest("s", List.of(), 10, 0.5)).get(5, TimeUnit.SECONDS));
        assertInstanceOf(RejectedExecutionException.class, failure(AiRequests.complete(ok,
                new LlmRequest("s", List.of(), AiRequests.HOURLY_OUTPUT_TOKENS + 1, 0.5))));
        assertNotNull(failure(AiRequests.complete(ok, null)));
        // The supplier throws inside complete itself. The test expects that exception as the
        // future's cause, not thrown to the caller.
        LlmProvider broken = provider(() -> { throw new IllegalStateException("boom"); });
        assertInstanceOf(IllegalStateException.class, failure(AiRequests.complete(broken,
                new LlmRequest("s", List.of(), 10, 0.5))));
    }

    @Test
    void fullQueueRefusesAndResetFailsWaitingWork() throws Exception {
        // Each call returns a future that never completes, so every request stays running or
        // queued.
        LlmProvider hanging = provider(CompletableFuture::new);
        LlmRequest request = new LlmRequest("s", List.of(), 10, 0.5);
        List<CompletableFuture<String>> pending = new ArrayList<>();
        // PARALLELISM requests occupy the running slots and CAPACITY more fill the waiting queue,
        // so the next call is refused.
        for (int i = 0; i < AiRequests.PARALLELISM + AiRequests.CAPACITY; i++) {
            pending.add(AiRequests.complete(hanging, request));
        }
        assertTrue(pending.stream().noneMatch(CompletableFuture::isDone));
        assertInstanceOf(RejectedExecutionException.class, failure(AiRequests.complete(hanging, request)));
        AiRequests.reset();
        for (CompletableFuture<String> future : pending) {
            assertEquals("World AI queue stopped", failure(future).getMessage());
        }
        // The next world gets a fresh queue.
        LlmProvider ok = provider(() -> CompletableFuture.completedFuture("again"));
        assertEquals("again", AiRequests.complete(ok, request).get(5, TimeUnit.SECONDS));
    }
}
