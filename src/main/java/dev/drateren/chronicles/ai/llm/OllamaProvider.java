/*
 * Turns an LlmRequest into an Ollama chat body and posts it through OpenAiCompatibleProvider's
 * shared helpers. The system prompt therefore leads the message list, and a non-2xx status or a
 * reply that is not a JSON object fails the future. The result is the text of the reply's message
 * content.
 */
package dev.drateren.chronicles.ai.llm;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.concurrent.CompletableFuture;

/** A local Ollama server through its /api/chat endpoint; it needs no key. */
final class OllamaProvider implements LlmProvider {
    private final String baseUrl;
    private final String model;

    OllamaProvider(String baseUrl, String model) {
        this.baseUrl = baseUrl;
        this.model = model;
    }

    /** The key Ollama is listed under in LlmProviders. */
    @Override
    public String id() {
        return "ollama";
    }

    @Override
    public CompletableFuture<String> complete(LlmRequest request) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", OpenAiCompatibleProvider.messages(request));
        // With streaming off, the reply is a single JSON object, which the message.content read
        // below relies on.
        body.addProperty("stream", false);
        JsonObject options = new JsonObject();
        options.addProperty("temperature", request.temperature());
        // Temperature and the token limit go inside options, not at the top level as in the OpenAI
        // shape.
        options.addProperty("num_predict", request.maxTokens());
        body.add("options", options);
        if (request.jsonObject()) body.addProperty("format", "json");
        return OpenAiCompatibleProvider.post(HttpRequest.newBuilder(URI.create(baseUrl + "/api/chat")), body)
                .thenApply(answer -> answer.getAsJsonObject("message").get("content").getAsString());
    }
}
