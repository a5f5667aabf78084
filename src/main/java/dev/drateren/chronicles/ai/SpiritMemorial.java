package dev.drateren.chronicles.ai;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Краткая «память о смертях» per-player: последние пять описаний смертей игрока,
 * сохраняемые в {@code memorial.json}.
 */
public final class SpiritMemorial {
    private static final int MAX_PER_PLAYER = 5;
    private static final JsonStore<Map<String, List<String>>> STORE = new JsonStore<>("memorial.json",
            new TypeToken<Map<String, List<String>>>() {});

    private SpiritMemorial() {}

    private static Map<String, List<String>> mem() {
        return STORE.get(ConcurrentHashMap::new);
    }

    /** Записать смерть. Вытесняет записи старше пяти последних. */
    public static void add(UUID playerId, String description) {
        // The list is a mutable ArrayList owned by the store map and is trimmed in place. Every
        // call saves at once.
        List<String> list = mem().computeIfAbsent(playerId.toString(), k -> new ArrayList<>());
        list.add(description);
        while (list.size() > MAX_PER_PLAYER) list.remove(0);
        STORE.save();
    }

    /** Последние (но не более {@code n}) записи смертей. */
    public static List<String> recent(UUID playerId, int n) {
        List<String> list = mem().getOrDefault(playerId.toString(), List.of());
        // A copy of the tail: for size 7 and n 3 it gives elements 4 to 6. An n of zero or less
        // gives an empty list.
        return List.copyOf(list.subList(Math.max(0, list.size() - n), list.size()));
    }
}
