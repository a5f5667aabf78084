/*
 * Immutable LLM input holding a system prompt, messages, a token cap, a temperature and a
 * JSON-object flag; the four-argument constructor leaves the flag false.
 */
package dev.drateren.chronicles.ai.llm;

import java.util.List;

/** Вход LLM: system-промпт + диалоговые сообщения. */
public record LlmRequest(
        String system,
        List<LlmMessage> messages,
        int maxTokens,
        double temperature,
        boolean jsonObject
) {
    public LlmRequest(String system, List<LlmMessage> messages, int maxTokens, double temperature) {
        this(system, messages, maxTokens, temperature, false);
    }

    public LlmRequest {
        // List.copyOf isolates the record from later changes to the caller's list, and it rejects
        // null lists or elements.
        messages = List.copyOf(messages);
    }
}
