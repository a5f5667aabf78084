/*
 * Holds at most one open world session in a volatile field that readers copy once per call, while
 * synchronized methods replace it whole. open reads or creates the metadata file for a stable
 * world id, warns about leftover legacy JSON, resets the world stores and publishes a session with
 * a fresh random session id. beginStopping keeps the ids readable but makes matchesSession refuse
 * queued work, and close clears the session.
 */
package dev.drateren.chronicles.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drateren.chronicles.compat.LegacyCompatibility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/** Resolves the persistent world identity and resets world stores on open. */
public final class WorldStorageContext {
    /**
     * Immutable snapshot; beginStopping swaps in a copy rather than changing fields, so readers
     * see one consistent session.
     */
    record Session(
            Path directory,
            UUID worldId,
            UUID sessionId,
            boolean acceptingAsync
    ) {
    }

    private static volatile Session session;

    private WorldStorageContext() {
    }

    public static synchronized void open(Path worldDirectory) throws IOException {
        open(worldDirectory, null);
    }

    /** Leaves any globally shared legacy data in place and only warns about it. */
    public static synchronized void open(Path worldDirectory, Path legacyDirectory) throws IOException {
        // A second open before close throws and leaves the current session as it is.
        if (session != null) {
            throw new IllegalStateException("A world storage context is already open");
        }
        Path directory = LegacyCompatibility.worldDataDirectory(worldDirectory);
        Path metadata = directory.resolve("world-metadata.json");
        UUID worldId;
        if (Files.exists(metadata)) {
            try {
                // Any parse, schema or UUID error is rethrown as IOException and the metadata file
                // is left unchanged, so no new id replaces the old one.
                JsonObject object = JsonParser.parseString(Files.readString(metadata)).getAsJsonObject();
                JsonStore.requireSchema(object, 1);
                worldId = UUID.fromString(object.get("worldId").getAsString());
            } catch (Exception e) {
                throw new IOException("Invalid world metadata; source preserved: " + metadata, e);
            }
        } else {
            Files.createDirectories(directory);
            // A missing file means a new world: a random id is written with schema version 1, and
            // a write failure propagates with no session opened.
            worldId = UUID.randomUUID();
            JsonObject object = new JsonObject();
            object.addProperty("schemaVersion", 1);
            object.addProperty("worldId", worldId.toString());
            JsonStore.writeAtomically(metadata, object.toString());
        }
        // The legacy folder is checked only when it differs from the world data directory;
        // Files.list looks one level deep, and any file ending in .json triggers the warning.
        if (legacyDirectory != null
                && !legacyDirectory.toAbsolutePath().normalize().equals(directory)
                && Files.isDirectory(legacyDirectory)) {
            try (Stream<Path> files = Files.list(legacyDirectory)) {
                if (files.anyMatch(path -> path.getFileName().toString().endsWith(".json"))) {
                    LoggerFactory.getLogger("drateren_chronicles.storage")
                            .warn("[Drateren: Chronicles] Legacy global data at {} was not imported into {}. " +
                                    "Select the intended world before manual migration.",
                                    legacyDirectory, directory);
                }
            }
        }
        JsonStore.resetWorldStores();
        session = new Session(directory, worldId, UUID.randomUUID(), true);
    }

    public static UUID worldId() {
        return requireSession().worldId();
    }

    public static UUID sessionId() {
        Session current = session;
        // Returns null rather than throwing when nothing is open.
        return current == null ? null : current.sessionId();
    }

    public static boolean matchesSession(UUID expected) {
        Session current = session;
        // A null id, a closed context or one that has begun stopping all give false, so queued
        // work from an earlier opening never matches the fresh id.
        return expected != null
                && current != null
                && current.acceptingAsync()
                && expected.equals(current.sessionId());
    }

    public static Path directory() {
        return requireSession().directory();
    }

    public static boolean isOpen() {
        return session != null;
    }

    static Session requireSession() {
        Session current = session;
        if (current == null) {
            throw new IllegalStateException("World storage is not open");
        }
        return current;
    }

    /** Marks the open session as no longer accepting async work. */
    public static synchronized void beginStopping() {
        Session current = session;
        if (current != null) {
            // Same directory and ids, with only acceptingAsync cleared; does nothing when no
            // session is open.
            session = new Session(
                    current.directory(),
                    current.worldId(),
                    current.sessionId(),
                    false);
        }
    }

    public static void flush() throws IOException {
        JsonStore.flushAll();
    }

    public static synchronized void close() {
        session = null;
        JsonStore.resetWorldStores();
    }
}
