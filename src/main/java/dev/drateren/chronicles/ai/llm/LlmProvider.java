/*
 * Defines the contract for an LLM backend: an identifier and an asynchronous text completion.
 */
package dev.drateren.chronicles.ai.llm;

import java.util.concurrent.CompletableFuture;

public interface LlmProvider {
    String id();
    CompletableFuture<String> complete(LlmRequest request);
}
