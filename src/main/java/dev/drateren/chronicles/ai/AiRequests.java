package dev.drateren.chronicles.ai;

import dev.drateren.chronicles.ai.llm.LlmProvider;
import dev.drateren.chronicles.ai.llm.LlmQueue;
import dev.drateren.chronicles.ai.llm.LlmRequest;

import java.util.concurrent.CompletableFuture;

/** The world's AI queue: every LLM call of the mod goes through one LlmQueue per world session. */
public final class AiRequests {
    // Server-wide limits shared by every player and feature; the config does not set them.
    static final int PARALLELISM = 2;
    static final int CAPACITY = 16;
    static final int HOURLY_REQUESTS = 600;
    static final int HOURLY_OUTPUT_TOKENS = 300_000;

    /** Created on first use and dropped by reset, so the next world gets a fresh queue and budget. */
    private static LlmQueue queue;

    private AiRequests() {
    }

    /**
     * Never throws: a refusal or any synchronous failure comes back as a failed future, because
     * some callers mark work in flight before calling and release it only in the callback.
     */
    public static synchronized CompletableFuture<String> complete(LlmProvider provider, LlmRequest request) {
        try {
            if (queue == null) {
                queue = new LlmQueue(PARALLELISM, CAPACITY, HOURLY_REQUESTS, HOURLY_OUTPUT_TOKENS,
                        System::currentTimeMillis);
            }
            return queue.submit(request.maxTokens(), () -> provider.complete(request));
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
    }

    /** Fails the waiting and running requests; their callbacks then see the session has ended. */
    public static synchronized void reset() {
        if (queue != null) {
            queue.close();
            queue = null;
        }
    }
}
