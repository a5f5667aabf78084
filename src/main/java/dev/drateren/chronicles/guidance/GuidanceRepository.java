/*
 * Stores each player's guidance intent in a JSON-backed map keyed by the player UUID's string
 * form. Each repository is tied to the world and session that were active when it was built, and
 * every access first checks that this session is still the active one. current returns the stored
 * intent, or a fresh initial intent when the player has none, and rejects null or foreign entries.
 * save is an optimistic update: it writes only when the caller's previous intent is still current
 * and the next intent is exactly one revision ahead. If the disk write fails, the in-memory map is
 * rolled back.
 */
package dev.drateren.chronicles.guidance;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.guidance.GuidanceIntent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GuidanceRepository {
    private static final JsonStore<Map<String, GuidanceIntent>> STORE =
            new JsonStore<>("guidance.json", new TypeToken<>() {});

    private final UUID worldId;
    private final UUID sessionId;

    public GuidanceRepository() {
        this.worldId = WorldStorageContext.worldId();
        this.sessionId = WorldStorageContext.sessionId();
    }

    /**
     * Throws once the world session has moved on, so an instance kept past a world switch cannot
     * read or write the new world's data.
     */
    private Map<String, GuidanceIntent> records() {
        if (!WorldStorageContext.matchesSession(sessionId)) {
            throw new IllegalStateException("Guidance repository belongs to an inactive world");
        }
        return STORE.get(HashMap::new);
    }

    public GuidanceIntent current(UUID playerId) {
        Map<String, GuidanceIntent> all = records();
        GuidanceIntent value = all.get(playerId.toString());
        if (value == null) {
            // A present key mapped to null is treated differently from an absent key: absent
            // yields an initial intent, while a stored null throws rather than being silently
            // replaced.
            if (all.containsKey(playerId.toString())) {
                throw new IllegalStateException("Null guidance intent; source preserved");
            }
            return GuidanceIntent.initial(worldId, playerId);
        }
        if (value.worldId().equals(worldId) && value.ownerId().equals(playerId)) {
            return value;
        }
        throw new IllegalStateException("Guidance world/owner mismatch; source preserved");
    }

    public void save(UUID playerId, GuidanceIntent previous, GuidanceIntent next) throws IOException {
        Map<String, GuidanceIntent> all = records();
        // The current call re-runs the session check and compares against the live map. For
        // example, if previous has revision 4, next must have revision 5 and carry this
        // repository's world and the given player as owner.
        if (!current(playerId).equals(previous)
                || !next.worldId().equals(worldId)
                || !next.ownerId().equals(playerId)
                || next.revision() != previous.revision() + 1L) {
            throw new IllegalArgumentException("Stale or foreign guidance mutation");
        }
        // Captured before the put so a failed write can tell whether to restore the old entry or
        // remove the new one.
        boolean existed = all.containsKey(playerId.toString());
        all.put(playerId.toString(), next);
        try {
            STORE.saveChecked();
        } catch (IOException | RuntimeException error) {
            if (existed) {
                all.put(playerId.toString(), previous);
            } else {
                all.remove(playerId.toString());
            }
            // IOExceptions propagate unchanged; runtime failures from the store are wrapped so
            // callers only have to handle IOException.
            if (error instanceof IOException io) {
                throw io;
            }
            throw new IOException("Guidance save failed; previous intention preserved", error);
        }
    }
}
