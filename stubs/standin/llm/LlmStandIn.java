// Stand-in for the LLM service (an OpenAI-compatible chat-completions endpoint and Ollama's chat API):
// a small HTTP server on 127.0.0.1 that prints each request and answers it with the next line of a
// replies file, or, once those run out, with a reply formed from the request's last user message.
package standin.llm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LlmStandIn {
    private final Deque<String> replies;
    private final HttpServer server;
    /** The bodies of the chat requests answered, oldest first (for a host that checks what was asked). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public LlmStandIn(int port, List<String> replies) throws IOException {
        this.replies = new ArrayDeque<>(replies);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Usage: LlmStandIn PORT [REPLIES_FILE] — one reply a line. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        List<String> replies = args.length > 1 ? Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank()).toList() : List.of();
        LlmStandIn standIn = new LlmStandIn(port, replies);
        standIn.start();
        System.out.println("LLM stand-in on http://127.0.0.1:" + standIn.port() + " with " + replies.size() + " replies");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("LLM stand-in <- " + exchange.getRequestMethod() + " " + path + " " + body);
        boolean ollama = path.endsWith("/api/chat");
        if (!"POST".equals(exchange.getRequestMethod()) || !ollama && !path.endsWith("/chat/completions")) {
            send(exchange, 404, "{\"error\":\"unknown endpoint\"}");
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException malformed) {
            send(exchange, 400, "{\"error\":\"malformed request\"}");
            return;
        }
        requests.add(body);
        String content = nextReply(request);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject response = new JsonObject();
        response.addProperty("model", request.has("model") ? request.get("model").getAsString() : "stand-in");
        if (ollama) {
            response.add("message", message);
            // Always answers with one complete JSON object marked done, whatever the request's
            // stream field says, whereas Ollama's chat API streams newline-delimited chunks unless
            // stream is false.
            response.addProperty("done", true);
        } else {
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            // The body carries only model and choices, and any stream flag is ignored, whereas the
            // real chat-completions endpoint also returns id, object, created and usage fields and
            // streams events when asked.
            response.add("choices", choices);
        }
        send(exchange, 200, response.toString());
    }

    private synchronized String nextReply(JsonObject request) {
        if (!replies.isEmpty()) return replies.poll();
        String last = "";
        if (request.has("messages")) {
            for (var element : request.getAsJsonArray("messages")) {
                JsonObject message = element.getAsJsonObject();
                if ("user".equals(message.get("role").getAsString())) last = message.get("content").getAsString();
            }
        }
        return "I hear you: " + last;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
        System.out.println("LLM stand-in -> " + status + " " + body);
    }
}
