/*
 * Stores one discovery snapshot per player in a shared JSON store, keyed by the player UUID
 * string, and applies observations to it. Each instance is tied to the world session and world
 * active when it was created, and refuses access once that session is no longer current. observe
 * computes the transition, writes the updated map, and restores the previous entry if saving
 * fails.
 */
package dev.drateren.chronicles.exploration;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.discovery.DiscoveryTransitions;
import dev.drateren.chronicles.core.discovery.Observation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DiscoveryRepository {
    /**
     * Shared by every instance; the map's keys are player UUID strings.
     */
    private static final JsonStore<Map<String, DiscoverySnapshot>> STORE =
            new JsonStore<>("discoveries.json", new TypeToken<Map<String, DiscoverySnapshot>>() {});

    /**
     * Captured at construction; records() compares it against the live session on every access.
     */
    private final UUID sessionId = WorldStorageContext.sessionId();
    private final UUID worldId = WorldStorageContext.worldId();

    private Map<String, DiscoverySnapshot> records() {
        if (!WorldStorageContext.matchesSession(sessionId)) {
            throw new IllegalStateException("Discovery repository belongs to an inactive world session");
        }
        // observe edits this returned map directly before calling saveChecked.
        return STORE.get(HashMap::new);
    }

    public DiscoverySnapshot snapshot(UUID playerId) {
        DiscoverySnapshot snapshot = records().get(playerId.toString());
        // A player with no record gets a fresh empty snapshot, which is not stored until an
        // observation changes it.
        if (snapshot == null) return DiscoveryTransitions.empty(worldId, playerId);
        // A stored snapshot for another world or owner is rejected rather than overwritten.
        if (!snapshot.worldId().equals(worldId) || !snapshot.ownerId().equals(playerId)) {
            throw new IllegalStateException("Discovery snapshot world/owner mismatch; source preserved");
        }
        return snapshot;
    }

    public DiscoveryTransitions.Change observe(UUID playerId, Observation observation)
            throws IOException {
        var all = records();
        // Reading through snapshot() repeats the world and owner check before the transition is
        // applied.
        DiscoverySnapshot previous = snapshot(playerId);
        var change = DiscoveryTransitions.observe(previous, playerId, observation, null);
        // Observations that change nothing skip the save entirely.
        if (!change.changed()) return change;
        boolean existed = all.containsKey(playerId.toString());
        all.put(playerId.toString(), change.snapshot());
        try {
            STORE.saveChecked();
            return change;
        } catch (IOException | RuntimeException error) {
            // Rollback puts the map back to how it was before this call, whether the entry existed
            // or was new, then rethrows to the caller.
            if (existed) all.put(playerId.toString(), previous);
            else all.remove(playerId.toString());
            throw error;
        }
    }
}
