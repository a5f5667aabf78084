/*
 * Builds the available LLM providers from environment variables, falling back to SpiritConfig
 * values, and picks the active one. presets() builds the map once and caches it. active() takes
 * the map from presets() and caches its choice. reset() clears both caches, so the next call
 * rebuilds them. All three methods synchronize on the class, so the cache and the flags change
 * together. Entries are inserted in the order deepseek, openai, ollama, custom, and that order
 * decides which provider active() falls back to.
 */
package dev.drateren.chronicles.ai.llm;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.SpiritConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Разрешение провайдера: конфиг SpiritConfig + env vars. */
public final class LlmProviders {

    private static Map<String, LlmProvider> cached;
    private static LlmProvider active;
    /**
     * This flag is kept apart from active because active can legitimately be null when no preset
     * exists; without it, every call would resolve again.
     */
    private static boolean resolved;

    private LlmProviders() {}

    /** Доступные пресеты, у которых нашёлся секрет/настройки. */
    public static synchronized Map<String, LlmProvider> presets() {
        if (cached != null) return cached;
        SpiritConfig cfg = SpiritConfig.get();
        LinkedHashMap<String, LlmProvider> map = new LinkedHashMap<>();

        String deepseekKey = env("DEEPSEEK_API_KEY", SpiritConfig.resolveSecret(cfg.deepseek.apiKey));
        // The key is looked up in three places: DEEPSEEK_API_KEY, then the config secret, then
        // SPIRIT_API_KEY. The base URL and model below follow a similar chain: DEEPSEEK_*, then
        // SPIRIT_*, then config.
        if (deepseekKey == null) deepseekKey = env("SPIRIT_API_KEY", null);
        if (deepseekKey != null) {
            map.put("deepseek", new OpenAiCompatibleProvider("deepseek",
                    env("DEEPSEEK_BASE_URL", env("SPIRIT_BASE_URL", cfg.deepseek.baseUrl)),
                    env("DEEPSEEK_MODEL", env("SPIRIT_MODEL", cfg.deepseek.model)),
                    deepseekKey));
        }

        String openaiKey = env("OPENAI_API_KEY", SpiritConfig.resolveSecret(cfg.openai.apiKey));
        if (openaiKey != null) {
            map.put("openai", new OpenAiCompatibleProvider("openai",
                    env("OPENAI_BASE_URL", cfg.openai.baseUrl),
                    env("OPENAI_MODEL", cfg.openai.model),
                    openaiKey));
        }

        // Ollama добавляем только если она явно выбрана.
        if ("ollama".equals(cfg.provider) || "ollama".equals(env("SPIRIT_PROVIDER", null))) {
            map.put("ollama", new OllamaProvider(
                    env("OLLAMA_BASE_URL", cfg.ollama.baseUrl),
                    env("OLLAMA_MODEL", cfg.ollama.model)));
        }

        // custom — только если заданы base URL и модель.
        String customUrl = env("CUSTOM_BASE_URL", cfg.custom.baseUrl);
        String customModel = env("CUSTOM_MODEL", cfg.custom.model);
        // The custom entry needs no key; the key expression below may yield null and is passed on
        // unchanged.
        if (customUrl != null && !customUrl.isBlank() && customModel != null && !customModel.isBlank()) {
            map.put("custom", new OpenAiCompatibleProvider("custom", customUrl, customModel,
                    env("CUSTOM_API_KEY", SpiritConfig.resolveSecret(cfg.custom.apiKey))));
        }
        // The map is wrapped read-only so that callers cannot change the shared cache.
        cached = Collections.unmodifiableMap(map);
        return cached;
    }

    /** Активный провайдер: SPIRIT_PROVIDER/provider из конфига, fallback — первый доступный. */
    public static synchronized LlmProvider active() {
        if (resolved) return active;
        Map<String, LlmProvider> presets = presets();
        String wanted = env("SPIRIT_PROVIDER", SpiritConfig.get().provider);
        LlmProvider provider = presets.get(wanted);
        // An unknown or unavailable choice falls back to the first map entry. For example, wanting
        // "openai" with only a DeepSeek key set selects deepseek and logs a warning. With an empty
        // map, the result stays null and nothing is logged.
        if (provider == null && !presets.isEmpty()) {
            provider = presets.values().iterator().next();
            DraterenChronicles.LOGGER.warn("[Drateren: Chronicles] SPIRIT_PROVIDER={} недоступен, использую {}",
                    wanted, provider.id());
        }
        active = provider;
        resolved = true;
        return active;
    }

    /** Сбросить кэш провайдеров. */
    public static synchronized void reset() {
        cached = null;
        active = null;
        resolved = false;
    }

    /**
     * A variable that is set but blank counts as unset, so it cannot override a config value with
     * an empty string.
     */
    private static String env(String key, String def) {
        String v = System.getenv(key);
        return v == null || v.isBlank() ? def : v;
    }
}
