/*
 * Tracks which players have hidden the spirit, as a persisted set of UUID strings in `prefs.json`;
 * a player is hidden exactly when their id is in the set.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.reflect.TypeToken;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Персональные предпочтения: игроки, скрывшие духа. Хранятся per-player в JSON.
 */
public final class SpiritPrefs {
    private static final JsonStore<Set<String>> STORE =
            new JsonStore<>("prefs.json", new TypeToken<Set<String>>() {});

    private SpiritPrefs() {}

    private static Set<String> hidden() {
        // Passes a concurrent set factory to the store.
        return STORE.get(ConcurrentHashMap::newKeySet);
    }

    public static boolean isHidden(UUID playerId) {
        return hidden().contains(playerId.toString());
    }

    public static void setHidden(UUID playerId, boolean hidden) {
        var set = hidden();
        if (hidden) set.add(playerId.toString());
        else set.remove(playerId.toString());
        // Saves on every call, even when the set did not change.
        STORE.save();
    }
}
