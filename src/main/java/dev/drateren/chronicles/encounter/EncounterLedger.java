/*
 * Persists encounter sessions as a JSON map keyed by each session's id string, tied to one world
 * id. `all` loads the map and rejects it if the active world differs or any entry's key, id or
 * place world does not match. `put` goes through `all`, stores the session and saves, undoing the
 * in-memory change if the save fails.
 */
package dev.drateren.chronicles.encounter;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class EncounterLedger {
    private static final JsonStore<Map<String, EncounterSession>> STORE = new JsonStore<>(
            "encounters.json", new TypeToken<Map<String, EncounterSession>>() {
    });

    private final UUID worldId;

    EncounterLedger(UUID worldId) {
        this.worldId = worldId;
    }

    Map<String, EncounterSession> all() {
        // Fails before loading anything if the active storage context belongs to another world.
        if (!this.worldId.equals(WorldStorageContext.worldId())) {
            throw new IllegalStateException("Encounter ledger belongs to another world");
        }
        Map<String, EncounterSession> all = STORE.get(HashMap::new);
        for (Map.Entry<String, EncounterSession> entry : all.entrySet()) {
            // A null entry, a key that differs from the session id, or a place from another world
            // aborts the whole load.
            if (entry.getValue() == null || !entry.getKey().equals(entry.getValue().id().toString())
                    || !entry.getValue().place().worldId().equals(this.worldId)) {
                throw new IllegalStateException("Encounter save identity mismatch; source preserved");
            }
        }
        return all;
    }

    void put(EncounterSession value) throws IOException {
        Map<String, EncounterSession> all = all();
        String id = value.id().toString();
        // `put` returns the old session, if any, so a failed save can put it back or remove the
        // new key.
        EncounterSession previous = all.put(id, value);
        try {
            STORE.saveChecked();
        } catch (IOException | RuntimeException error) {
            if (previous == null) {
                all.remove(id);
            } else {
                all.put(id, previous);
            }
            // An `IOException` is rethrown unchanged; a runtime error is wrapped, so callers only
            // need to handle `IOException`.
            if (error instanceof IOException io) {
                throw io;
            }
            throw new IOException("Cannot save encounter", error);
        }
    }
}
