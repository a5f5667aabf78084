package dev.drateren.chronicles.ai.llm;

/** One chat message; role is "user" or "assistant" (the system prompt travels in LlmRequest). */
public record LlmMessage(String role, String content) {
    /**
     * Roles are sent verbatim as the message role in the request body.
     */
    public static LlmMessage user(String content) {
        return new LlmMessage("user", content);
    }

    public static LlmMessage assistant(String content) {
        return new LlmMessage("assistant", content);
    }
}
