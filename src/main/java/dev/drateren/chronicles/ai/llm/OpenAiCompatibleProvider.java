package dev.drateren.chronicles.ai.llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

/** Chat completions over the OpenAI API shape (DeepSeek, OpenAI and custom endpoints). */
final class OpenAiCompatibleProvider implements LlmProvider {
    /**
     * One client shared by every provider instance; Ollama requests also go through it.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String id;
    private final String baseUrl;
    private final String model;
    /** Null for a custom endpoint without authentication; no Authorization header is sent then. */
    private final String apiKey;

    OpenAiCompatibleProvider(String id, String baseUrl, String model, String apiKey) {
        this.id = id;
        this.baseUrl = baseUrl;
        this.model = model;
        this.apiKey = apiKey;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public CompletableFuture<String> complete(LlmRequest request) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages(request));
        body.addProperty("max_tokens", request.maxTokens());
        body.addProperty("temperature", request.temperature());
        if (request.jsonObject()) {
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            body.add("response_format", format);
        }
        // baseUrl is joined as it stands, so it must end just before /chat/completions; a trailing
        // slash gives a doubled slash in the path.
        HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(baseUrl + "/chat/completions"));
        if (apiKey != null) http.header("Authorization", "Bearer " + apiKey);
        // The content is returned verbatim; callers strip or parse it themselves.
        return post(http, body).thenApply(answer -> answer.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString());
    }

    /** The system prompt first, then the conversation in order. */
    static JsonArray messages(LlmRequest request) {
        JsonArray messages = new JsonArray();
        // The system message always comes first, before any user or assistant message.
        messages.add(message("system", request.system()));
        for (LlmMessage message : request.messages()) messages.add(message(message.role(), message.content()));
        return messages;
    }

    /** Sends the JSON body; a non-2xx status or a body that is not a JSON object fails the future. */
    static CompletableFuture<JsonObject> post(HttpRequest.Builder http, JsonObject body) {
        HttpRequest request = http.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // Integer division: every status from 200 to 299 gives 2, so any 2xx passes.
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("HTTP " + response.statusCode() + " from " + request.uri());
            }
            // A body that parses to an array or a primitive throws here and fails the future like
            // a bad status.
            return JsonParser.parseString(response.body()).getAsJsonObject();
        });
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }
}
