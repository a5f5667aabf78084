package dev.drateren.chronicles.ai;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drateren.chronicles.compat.LegacyCompatibility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.LoggerFactory;

/**
 * Server settings for the spirit, read from {@code config/drateren-chronicles.json}. Callers read
 * the fields of get() on every use, so a reload after reset() applies without a restart.
 */
public final class SpiritConfig {
    private static final Gson GSON = new Gson();
    private static SpiritConfig cached;

    /** One LLM endpoint; environment variables in LlmProviders override these. */
    public static final class Endpoint {
        public String apiKey;
        public String baseUrl;
        public String model;

        public Endpoint() {
        }

        Endpoint(String baseUrl, String model) {
            this.baseUrl = baseUrl;
            this.model = model;
        }
    }

    public String provider = "deepseek";
    public long cooldownMs = 5_000;
    public int maxTurnsPerHour = 30;
    public boolean proactive = true;
    public int maxTokens = 400;
    public double temperature = 0.8;
    public boolean encounterAiPlanning = true;
    public boolean firstLightAiNarration = true;
    public Endpoint deepseek = new Endpoint("https://api.deepseek.com", "deepseek-chat");
    public Endpoint openai = new Endpoint("https://api.openai.com/v1", "gpt-4o-mini");
    public Endpoint ollama = new Endpoint("http://localhost:11434", "llama3.1");
    // Custom is listed only once an admin sets both its base URL and model.
    public Endpoint custom = new Endpoint("", "");

    /** Never null: a missing or unreadable file gives the defaults. */
    public static synchronized SpiritConfig get() {
        if (cached == null) cached = load();
        return cached;
    }

    public static synchronized void reset() {
        cached = null;
    }

    /** A null or blank secret means none. */
    public static String resolveSecret(String raw) {
        return raw == null || raw.isBlank() ? null : raw;
    }

    private static SpiritConfig load() {
        try {
            Path file = LegacyCompatibility.configurationFile(FabricLoader.getInstance().getConfigDir());
            if (!Files.exists(file)) return new SpiritConfig();
            // The file is laid over the defaults, so a section that only sets apiKey keeps the
            // default base URL and model.
            JsonObject merged = GSON.toJsonTree(new SpiritConfig()).getAsJsonObject();
            merge(merged, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            return GSON.fromJson(merged, SpiritConfig.class);
        } catch (IOException | RuntimeException error) {
            LoggerFactory.getLogger("drateren_chronicles.config")
                    .warn("[Drateren: Chronicles] Config unreadable, using defaults: {}", error.toString());
            return new SpiritConfig();
        }
    }

    private static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
            if (entry.getValue().isJsonObject() && into.get(entry.getKey()) instanceof JsonObject section) {
                merge(section, entry.getValue().getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }
}
