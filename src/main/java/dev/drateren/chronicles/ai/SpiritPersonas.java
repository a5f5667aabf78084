/*
 * Defines four fixed companion personas and remembers each player's chosen persona id in
 * `personas.json`. `set` stores a choice and saves it at once. `of` resolves the stored id through
 * `ALL` and falls back to the firefly persona when the player has no stored id or the id is not
 * one of the four keys.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Персоны компаньона. У каждой — характер, короткая реплика и цвет свечения; выбор
 * игрока хранится на сервере, по умолчанию — светлячок.
 */
public final class SpiritPersonas {
    private SpiritPersonas() {}

    /**
     * `color` is written as a six-digit hex value with no alpha byte; `joinLine` is the persona's
     * short line that mentions the G key.
     */
    public record Persona(String id, String title, String character, String joinLine, int color) {}

    /** Ключи — id персоны. */
    public static final Map<String, Persona> ALL = Map.of(
            "firefly", new Persona("firefly", "Светлячок",
                    "робкий, влюблённый в свет и звёзды, чуть заикается от волнения",
                    "Я рядом. Если понадобится огонёк — позови! Нажми G, чтобы открыть дневник.",
                    0xFFE97F),
            "fox", new Persona("fox", "Лиса",
                    "хитрая плутовка, всё знает про слухи сервера, подтрунивает над игроком",
                    "Ну что, пойдём искать приключения? Нажми G — заглянем в дневник.",
                    0xFFA040),
            "owl", new Persona("owl", "Сова",
                    "мудрая и неспешная, говорит загадками и метафорами, любит луну",
                    "Я буду рядом, пока ты ищешь свой путь. Нажми G — твой путь записан в дневнике.",
                    0xB89FFF),
            "cat", new Persona("cat", "Кот",
                    "ленивый саркастичный циник, втайне преданный",
                    "Я тут. Постарайся не вляпаться без меня. Дневник — на G.",
                    0x9FE8FF)
    );

    private static final JsonStore<Map<String, String>> STORE =
            new JsonStore<>("personas.json", new TypeToken<Map<String, String>>() {});
    private static volatile long lastSave;

    /**
     * Unknown or stale ids never fail here; they resolve to the default persona.
     */
    public static Persona of(UUID playerId) {
        String id = STORE.get(ConcurrentHashMap::new).get(playerId.toString());
        Persona p = id == null ? null : ALL.get(id);
        return p != null ? p : ALL.get("firefly");
    }

    /**
     * The id is stored as given, without checking it against `ALL`, and is written to disk
     * immediately on every call.
     */
    public static void set(UUID playerId, String personaId) {
        STORE.get(ConcurrentHashMap::new).put(playerId.toString(), personaId);
        STORE.save();
    }
}
