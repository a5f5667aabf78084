/*
 * Starts an in-process HTTP server on a free local port. It records the path, Authorization header
 * and JSON body of each call and answers with a status and reply the test sets. The tests check
 * that the OpenAI-compatible and Ollama providers build the expected request and return the
 * reply's message content. They also check that an error status or an unparseable reply fails the
 * future. The fields are volatile because the handler runs on the server's threads while the test
 * reads them.
 */
package dev.drateren.chronicles.ai.llm;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProvidersTest {
    private HttpServer server;
    private String base;
    private volatile int status = 200;
    private volatile String reply;
    private volatile String path;
    private volatile String auth;
    private volatile JsonObject body;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Every request body is parsed as a JSON object, so each provider call must send a
            // JSON body.
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            // reply must be set before a provider call, while status stays 200 unless a test
            // changes it.
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static LlmRequest request(boolean json) {
        // The request has a system prompt "sys", then user, assistant and user messages, 77 max
        // tokens and temperature 0.5, with the json flag chosen by the caller.
        return new LlmRequest("sys", List.of(LlmMessage.user("q"), LlmMessage.assistant("a"),
                LlmMessage.user("q2")), 77, 0.5, json);
    }

    private static String get(CompletableFuture<String> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static void fails(CompletableFuture<String> future) {
        assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
    }

    @Test
    void openAiCompatibleRequestAndResponse() throws Exception {
        // The message content is itself a JSON string. The provider must return its decoded text,
        // {"a":1}.
        reply = "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"{\\\"a\\\":1}\"}}]}";
        LlmProvider keyed = new OpenAiCompatibleProvider("deepseek", base + "/v1", "m1", "secret");
        assertEquals("deepseek", keyed.id());
        assertEquals("{\"a\":1}", get(keyed.complete(request(true))));
        // The provider adds the path to the base URL: base + "/v1" + "/chat/completions".
        assertEquals("/v1/chat/completions", path);
        assertEquals("Bearer secret", auth);
        assertEquals("m1", body.get("model").getAsString());
        assertEquals(77, body.get("max_tokens").getAsInt());
        assertEquals("json_object", body.getAsJsonObject("response_format").get("type").getAsString());
        // The system prompt is sent first, as a message with the system role, ahead of the
        // conversation in its original order.
        assertEquals("[{\"role\":\"system\",\"content\":\"sys\"},{\"role\":\"user\",\"content\":\"q\"},"
                + "{\"role\":\"assistant\",\"content\":\"a\"},{\"role\":\"user\",\"content\":\"q2\"}]",
                body.get("messages").toString());

        // A null key must send no Authorization header, and json set to false must leave out
        // response_format.
        LlmProvider open = new OpenAiCompatibleProvider("custom", base, "m2", null);
        get(open.complete(request(false)));
        assertNull(auth);
        assertFalse(body.has("response_format"));

        // A 500 status fails the future, and so does a 200 status whose body is not JSON.
        status = 500;
        fails(open.complete(request(false)));
        status = 200;
        reply = "not json";
        fails(open.complete(request(false)));
    }

    @Test
    void ollamaRequestAndResponse() throws Exception {
        reply = "{\"message\":{\"role\":\"assistant\",\"content\":\"hello\"},\"done\":true}";
        LlmProvider ollama = new OllamaProvider(base, "llama");
        assertEquals("ollama", ollama.id());
        assertEquals("hello", get(ollama.complete(request(true))));
        assertEquals("/api/chat", path);
        assertNull(auth);
        // The Ollama body turns streaming off, puts max tokens into num_predict and the
        // temperature into options, and sets format to json only when json output is requested.
        assertFalse(body.get("stream").getAsBoolean());
        assertEquals("json", body.get("format").getAsString());
        assertEquals(77, body.getAsJsonObject("options").get("num_predict").getAsInt());
        assertEquals(0.5, body.getAsJsonObject("options").get("temperature").getAsDouble());
        assertEquals("sys", body.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString());

        get(ollama.complete(request(false)));
        assertFalse(body.has("format"));

        // A 404 status must fail the future.
        status = 404;
        fails(ollama.complete(request(false)));
    }
}
