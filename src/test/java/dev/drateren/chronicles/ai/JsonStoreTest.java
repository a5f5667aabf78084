/*
 * Tests JsonStore inside a world opened by WorldStorageContext in a temporary folder. Files are
 * wrapped as schemaVersion 1 with a data field. A value loads into the container the caller
 * supplies, and the live object is what gets saved. Files that are malformed or have a wrong
 * version throw on load and are never overwritten. Values never carry over from one world session
 * to the next, and stores that were never loaded are not written by a flush.
 */
package dev.drateren.chronicles.ai;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonStoreTest {
    @TempDir Path temp;

    @AfterEach
    void close() {
        // The storage context is static, so it is closed after each test so the next one starts
        // with no open world.
        WorldStorageContext.close();
    }

    private static JsonStore<Map<String, List<String>>> store(String name) {
        // The TypeToken's type is inferred from the method's return type.
        return new JsonStore<>(name, new TypeToken<>() {});
    }

    private Path open(String world) throws Exception {
        // The returned directory is the one the stores read and write, so tests place their files
        // there rather than in the folder passed to open.
        WorldStorageContext.open(temp.resolve(world));
        return WorldStorageContext.directory();
    }

    @Test
    void loadsIntoTheCallersContainerAndSavesTheLiveValue() throws Exception {
        Path dir = open("w");
        Files.writeString(dir.resolve("a.json"), "{\"schemaVersion\":1,\"data\":{\"p\":[\"x\"]}}");
        JsonStore<Map<String, List<String>>> store = store("a.json");
        Map<String, List<String>> value = store.get(ConcurrentHashMap::new);
        assertInstanceOf(ConcurrentHashMap.class, value);
        assertEquals(Map.of("p", List.of("x")), value);
        // A second get returns the same object and ignores the new supplier.
        assertSame(value, store.get(HashMap::new));
        value.get("p").add("y");
        // Saving writes the live object, so the "y" added in place appears in the file.
        store.saveChecked();
        JsonObject root = JsonParser.parseString(Files.readString(dir.resolve("a.json"))).getAsJsonObject();
        assertEquals(1, root.get("schemaVersion").getAsInt());
        assertEquals("[\"x\",\"y\"]", root.getAsJsonObject("data").get("p").toString());

        // A list store must come back mutable (CombatDiagnostics removes from it).
        Files.writeString(dir.resolve("l.json"), "{\"schemaVersion\":1,\"data\":[\"a\",\"b\"]}");
        List<String> list = new JsonStore<List<String>>("l.json", new TypeToken<>() {}).get(ArrayList::new);
        assertEquals("a", list.removeFirst());
    }

    @Test
    void rejectsBadFilesAndNeverOverwritesThem() throws Exception {
        Path dir = open("w");
        for (String bad : List.of("{\"schemaVersion\":2,\"data\":{}}", "{\"schemaVersion\":1}",
                "{\"schemaVersion\":1,\"data\":null}", "{\"schemaVersion\":1,\"data\":[1]}", "{oops")) {
            Path file = dir.resolve("bad.json");
            Files.writeString(file, bad);
            JsonStore<Map<String, List<String>>> store = store("bad.json");
            assertThrows(RuntimeException.class, () -> store.get(HashMap::new), bad);
            // Both a direct save and a flush run after the failed load, and the file must still
            // hold the original bad bytes.
            store.save();
            JsonStore.flushAll();
            assertEquals(bad, Files.readString(file));
        }
    }

    @Test
    void worldSessionsDoNotShareValues() throws Exception {
        JsonStore<Map<String, List<String>>> store = store("s.json");
        Path first = open("one");
        store.get(HashMap::new).put("a", List.of("1"));
        store.saveChecked();
        // Closing ends the session, so the same store object must load fresh from the second
        // world.
        WorldStorageContext.close();

        Path second = open("two");
        Map<String, List<String>> value = store.get(HashMap::new);
        assertEquals(Map.of(), value);
        value.put("b", List.of("2"));
        // flush runs after beginStopping and must still write to this world.
        WorldStorageContext.beginStopping();
        WorldStorageContext.flush();
        assertTrue(Files.readString(second.resolve("s.json")).contains("\"b\""));
        assertFalse(Files.readString(first.resolve("s.json")).contains("\"b\""));
        WorldStorageContext.close();
        // With no world open, a save must not fall back to writing into the first world.
        store.save();
        assertFalse(Files.readString(first.resolve("s.json")).contains("\"b\""));
    }

    @Test
    void flushSkipsStoresNeverLoaded() throws Exception {
        Path dir = open("w");
        String existing = "{\"schemaVersion\":1,\"data\":{\"keep\":[]}}";
        Files.writeString(dir.resolve("kept.json"), existing);
        JsonStore<Map<String, List<String>>> kept = store("kept.json");
        // Neither store is ever read with get. The flush and save must leave the existing file
        // byte for byte and create no file for the other store.
        store("never.json");
        JsonStore.flushAll();
        kept.save();
        assertEquals(existing, Files.readString(dir.resolve("kept.json")));
        assertFalse(Files.exists(dir.resolve("never.json")));
    }
}
