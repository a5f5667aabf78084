/*
 * Keeps each player's recent dialogue with the spirit (up to eight turns) in a JSON-backed map
 * keyed by UUID string. `append` rebuilds the list from `turns`, which also drops expired entries,
 * and then stores it with a fresh timestamp. Disk writes from `append` are throttled to one every
 * 30 seconds; `flush` writes at once, and `reset` clears the throttle.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Память per-player: короткая история диалога игрока с духом. Записи с протухшим
 * TTL отбрасываются лениво при обращении; запись на диск — с дросселем.
 */
public final class SpiritMemoryStore {
    private static final int MAX_TURNS = 8;
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, counted from the last `append`.
     */
    private static final long TTL_MS = 7L * 24 * 60 * 60 * 1000;
    private static final long SAVE_EVERY_MS = 30_000;

    public record Turn(String user, String spirit) {}

    private record Entry(long touched, List<Turn> turns) {}

    private static final JsonStore<Map<String, Entry>> STORE =
            new JsonStore<>("memory.json", new TypeToken<Map<String, Entry>>() {});
    /**
     * Time of the last throttled save; 0 lets the next `append` save immediately.
     */
    private static volatile long lastSave;

    private SpiritMemoryStore() {}

    private static Map<String, Entry> mem() {
        return STORE.get(ConcurrentHashMap::new);
    }

    public static List<Turn> turns(UUID playerId) {
        Entry e = mem().get(playerId.toString());
        if (e == null) return List.of();
        // The expired entry is removed only in memory and reaches disk with the next save.
        if (System.currentTimeMillis() - e.touched() > TTL_MS) {
            mem().remove(playerId.toString());
            return List.of();
        }
        return e.turns();
    }

    public static void append(UUID playerId, String user, String spirit) {
        var turns = new ArrayList<>(turns(playerId));
        // At the cap the oldest turn is dropped first, so a full history of 8 stays at 8 after the
        // new turn is added.
        if (turns.size() >= MAX_TURNS) turns.remove(0);
        turns.add(new Turn(user, spirit));
        // The timestamp is refreshed only here, so merely reading the history never extends its
        // lifetime.
        mem().put(playerId.toString(), new Entry(System.currentTimeMillis(), List.copyOf(turns)));
        saveThrottled();
    }

    /** Немедленный сброс на диск. */
    public static void flush() {
        STORE.save();
    }

    /**
     * Resets only the save throttle; stored dialogue is kept.
     */
    public static void reset() {
        lastSave = 0;
    }

    private static void saveThrottled() {
        long now = System.currentTimeMillis();
        // For example, with the last save at 10,000 ms, an append at 35,000 ms is skipped (25,000
        // < 30,000) and stays in memory until a later save or `flush`.
        if (now - lastSave < SAVE_EVERY_MS) return;
        lastSave = now;
        STORE.save();
    }
}
