/*
 * Checks that the mod keeps its data in a drateren-chronicles folder inside each world, identified
 * by a worldId in world-metadata.json. It also checks how older redzspirit data in the world, the
 * game folder and the config folder is taken over or left alone. Tests start ModHost or a bare
 * MinecraftServer on folders under a temporary directory and then inspect the files left once the
 * host closes. Broken files must either stop the start or be reported through the spirit quest
 * command, and in both cases they must stay unchanged on disk. Config edits go through configure,
 * and the tests that make them restore the config in finally.
 */
package dev.drateren.chronicles.jobs;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.SpiritConfig;
import dev.drateren.chronicles.ai.SpiritMemoryStore;
import dev.drateren.chronicles.ai.llm.LlmProviders;
import dev.drateren.chronicles.entity.SpiritEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.ValueOutput;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.llm.LlmStandIn;

/** J42 per-world save data, J43 legacy "redzspirit" data. */
class SaveDataJobsTest {
    /**
     * This is the reply the spirit quest command must give, as its only line, when the quest store
     * can't be read.
     */
    private static final String UNREADABLE =
            "Не удалось прочитать или сохранить задания. Данные сохранены для восстановления; сообщи администратору.";

    @TempDir Path temp;

    /**
     * Reads the world's metadata file and requires schemaVersion 1. It returns the worldId after a
     * round trip through UUID, so an id that is not a valid UUID fails the test.
     */
    private static String worldId(Path world) throws Exception {
        JsonObject metadata = JsonParser.parseString(
                Files.readString(world.resolve("drateren-chronicles/world-metadata.json"))).getAsJsonObject();
        assertEquals(1, metadata.get("schemaVersion").getAsInt());
        return UUID.fromString(metadata.get("worldId").getAsString()).toString();
    }

    /**
     * Dead entities are filtered out, so a discarded spirit doesn't count.
     */
    private static List<SpiritEntity> spirits(ModHost host) {
        return StreamSupport.stream(host.player.level().getAllEntities().spliterator(), false)
                .filter(entity -> entity instanceof SpiritEntity && entity.isAlive()).map(SpiritEntity.class::cast)
                .toList();
    }

    /**
     * Always deletes drateren-chronicles.json first and then writes json under fileName if json is
     * given, so configure(null, null) just clears the config. Both SpiritConfig and LlmProviders
     * are reset so the next read picks the file up.
     */
    private static void configure(String fileName, String json) throws Exception {
        Path config = FabricLoader.getInstance().getConfigDir();
        Files.createDirectories(config);
        Files.deleteIfExists(config.resolve("drateren-chronicles.json"));
        if (json != null) Files.writeString(config.resolve(fileName), json);
        SpiritConfig.reset();
        LlmProviders.reset();
    }

    @Test
    void eachWorldKeepsItsOwnDataAcrossRestarts() throws Exception {
        Path a = temp.resolve("a");
        Path b = temp.resolve("b");
        String quest;
        try (ModHost host = ModHost.start(a)) {
            // Keeps only the first line of the first reply, the one announcing a newly issued
            // quest.
            quest = host.command("spirit quest").getFirst().lines().findFirst().orElseThrow();
            assertTrue(quest.startsWith("Новое задание от духа: "), quest);
        }
        String id = worldId(a);
        assertTrue(Files.exists(a.resolve("drateren-chronicles/quest-ledger.json")));
        try (ModHost host = ModHost.start(b)) {
            // A fresh world issues its own new quest instead of showing world a's, so the ledger
            // is not shared between worlds.
            assertTrue(host.command("spirit quest").getFirst().startsWith("Новое задание"), "world b starts empty");
        }
        assertNotEquals(id, worldId(b));
        try (ModHost host = ModHost.start(a)) {
            // The same quest again; its progress may have moved on if the player already stands where it asks.
            String again = host.command("spirit quest").getFirst().lines().findFirst().orElseThrow();
            String expected = quest.replace("Новое задание от духа", "Задание");
            // First swaps the new-quest prefix for the existing-quest one, then cuts both lines at
            // the last " (" so the progress is ignored. For example, "Задание: победить 5× zombie
            // (3/5)" becomes "Задание: победить 5× zombie".
            assertEquals(expected.substring(0, expected.lastIndexOf(" (")), again.substring(0, again.lastIndexOf(" (")));
        }
        // Restarting world a keeps its id instead of generating a new one.
        assertEquals(id, worldId(a));
    }

    @Test
    void conversationMemoryIsWrittenWhenTheServerStops() throws Exception {
        // The LLM server answers the two chats in order with these two replies. Its port is read
        // through port() when the config is written.
        LlmStandIn llm = new LlmStandIn(0, List.of("First answer.", "Second answer."));
        llm.start();
        Path memory = temp.resolve("drateren-chronicles/memory.json");
        try (ModHost host = ModHost.start(temp)) {
            // Written after start, so the file lands in the config folder the host uses.
            // cooldownMs is 0 for the two quick chats.
            configure("drateren-chronicles.json", "{\"provider\":\"custom\",\"cooldownMs\":0,\"custom\":"
                    + "{\"baseUrl\":\"http://127.0.0.1:" + llm.port() + "/v1\",\"model\":\"stand-in\"}}");
            UUID id = host.player.getUUID();
            host.player.connection.handleChat("@spirit hello");
            // Waits until the first turn is in memory. The five extra ticks space the second chat
            // from the first.
            host.tickUntil(() -> SpiritMemoryStore.turns(id).size() == 1);
            host.tick(5);
            host.player.connection.handleChat("@spirit again");
            host.tickUntil(() -> SpiritMemoryStore.turns(id).size() == 2);
            // While the server runs, the file must not yet hold the second reply. After the host
            // closes it must, as the check below the try block asserts.
            assertFalse(Files.readString(memory).contains("Second answer."), "later turns wait for the flush");
        } finally {
            llm.stop();
            configure(null, null);
        }
        assertTrue(Files.readString(memory).contains("Second answer."));
    }

    @Test
    void aCorruptStoreIsReportedAndLeftAsItWas() throws Exception {
        // A ledger that is not valid JSON is written before the world starts.
        Path ledger = Files.createDirectories(temp.resolve("w/drateren-chronicles")).resolve("quest-ledger.json");
        Files.writeString(ledger, "{broken");
        try (ModHost host = ModHost.start(temp.resolve("w"))) {
            assertEquals(List.of(UNREADABLE), host.command("spirit quest"));
        }
        // The broken ledger keeps exactly its written content instead of being replaced with an
        // empty store.
        assertEquals("{broken", Files.readString(ledger));

        // Unreadable world metadata stops the start instead of minting a new world id.
        Path metadata = Files.createDirectories(temp.resolve("m/drateren-chronicles")).resolve("world-metadata.json");
        Files.writeString(metadata, "{\"schemaVersion\":2}");
        // A bare server is used because start must throw. The metadata has schemaVersion 2 and no
        // worldId, and stop still runs before the file is checked.
        MinecraftServer server = new MinecraftServer(temp.resolve("m"));
        assertThrows(IllegalStateException.class, server::start);
        server.stop();
        assertEquals("{\"schemaVersion\":2}", Files.readString(metadata));
    }

    @Test
    void legacyWorldDataMovesOnceAndItsQuestsAreImported() throws Exception {
        Path world = temp.resolve("w");
        // The legacy quest map is keyed by this name-based UUID of the world path. The imported
        // quest showing for the host's player below shows the key matches that player's id.
        String alex = UUID.nameUUIDFromBytes(world.toString().getBytes(StandardCharsets.UTF_8)).toString();
        Files.createDirectories(world.resolve("redzspirit"));
        Files.writeString(world.resolve("redzspirit/quests.json"), "{\"" + alex + "\":{\"type\":\"slay\","
                + "\"target\":\"minecraft:zombie\",\"need\":5,\"progress\":3,\"done\":false,\"issuedAt\":42}}");
        // Shared data of the whole game is never taken into a world.
        Path global = FabricLoader.getInstance().getGameDir().resolve("redzspirit/quests.json");
        Files.createDirectories(global.getParent());
        // The same file is copied into the game folder's redzspirit directory and must still exist
        // after start. The finally block deletes it so later tests don't find it.
        Files.copy(world.resolve("redzspirit/quests.json"), global);
        try (ModHost host = ModHost.start(world)) {
            // The world's legacy folder is gone after the move. The slay quest with need 5 and
            // progress 3 shows as 3/5.
            assertFalse(Files.exists(world.resolve("redzspirit")));
            assertEquals("Задание: победить 5× zombie (3/5)", host.command("spirit quest").getFirst().lines().findFirst().orElseThrow());
            assertTrue(Files.exists(world.resolve("drateren-chronicles/quest-ledger.json")));
            assertTrue(Files.exists(global));
        } finally {
            Files.delete(global);
        }
    }

    @Test
    void legacyDataThatCannotBeTakenOverIsLeftInPlace() throws Exception {
        // Both folders: the current one wins, the legacy one stays untouched.
        Path both = temp.resolve("both");
        Files.createDirectories(both.resolve("redzspirit"));
        Files.createDirectories(both.resolve("drateren-chronicles"));
        Files.writeString(both.resolve("redzspirit/prefs.json"), "{}");
        try (ModHost host = ModHost.start(both)) {
            // The start succeeds and writes valid metadata in the current folder, while the legacy
            // prefs keep their content.
            worldId(both);
        }
        assertEquals("{}", Files.readString(both.resolve("redzspirit/prefs.json")));

        // A legacy file that is not valid JSON stops the move and the start.
        Path bad = temp.resolve("bad");
        Files.createDirectories(bad.resolve("redzspirit"));
        Files.writeString(bad.resolve("redzspirit/prefs.json"), "{broken");
        MinecraftServer server = new MinecraftServer(bad);
        // The start throws and neither folder changes: the legacy file stays where it is and no
        // current folder is created.
        assertThrows(IllegalStateException.class, server::start);
        server.stop();
        assertTrue(Files.exists(bad.resolve("redzspirit/prefs.json")));
        assertFalse(Files.exists(bad.resolve("drateren-chronicles")));

        // A legacy quest file that cannot be read is reported and kept for another attempt.
        Path quests = Files.createDirectories(temp.resolve("q/redzspirit")).resolve("quests.json");
        // A JSON array is still valid JSON, so the folder move goes ahead even though the content
        // can't be read as quests.
        Files.writeString(quests, "[1]");
        try (ModHost host = ModHost.start(temp.resolve("q"))) {
            assertEquals(List.of(UNREADABLE), host.command("spirit quest"));
        }
        // The moved file keeps its content and no ledger is made from it, so the import can be
        // tried again.
        assertEquals("[1]", Files.readString(temp.resolve("q/drateren-chronicles/quests.json")));
        assertFalse(Files.exists(temp.resolve("q/drateren-chronicles/quest-ledger.json")));
    }

    @Test
    void anOldSpiritEntityStillLoadsAndIsAdopted() {
        try (ModHost host = ModHost.start(temp)) {
            // A few ticks give the companion spirit time to spawn.
            host.tick(3);
            SpiritEntity current = spirits(host).getFirst();
            ValueOutput.MapStore saved = ValueOutput.create();
            // Saves the current spirit, rewrites its type id to the legacy one and drops its UUID.
            // The original is then discarded so only the rebuilt entity can be found.
            current.save(saved);
            saved.putString("id", "redzspirit:spirit");
            saved.discard("UUID");
            current.discard();
            Entity old = EntityType.create(saved, host.player.level());
            assertTrue(host.player.level().addFreshEntity(old));
            // After 45 ticks the rebuilt legacy entity is the only live spirit, and it keeps its
            // legacy type key.
            host.tick(45);
            assertEquals(List.of(old), spirits(host), "the old spirit follows its owner, no new one is made");
            assertEquals("redzspirit:spirit", BuiltInRegistries.ENTITY_TYPE.getKey(old.getType()).toString());
            // Dismiss reports a count containing 1, so the legacy spirit is counted as the
            // player's.
            assertTrue(host.command("spirit dismiss").getFirst().contains("1"));
        }
    }

    @Test
    void aLegacyConfigFileIsTakenOver() throws Exception {
        try (ModHost host = ModHost.start(temp)) {
            // Only the legacy file exists after this call, because configure deletes the current
            // one first. Afterwards the legacy file is gone, the current one exists and the
            // providers command shows custom as active.
            configure("redzspirit.json", "{\"provider\":\"custom\",\"custom\":"
                    + "{\"baseUrl\":\"http://127.0.0.1:1/v1\",\"model\":\"stand-in\"}}");
            assertTrue(host.command("spirit admin providers").getFirst().contains("активен: custom"));
            Path config = FabricLoader.getInstance().getConfigDir();
            assertFalse(Files.exists(config.resolve("redzspirit.json")));
            assertTrue(Files.exists(config.resolve("drateren-chronicles.json")));
        } finally {
            // Clears the config and resets both caches even when an assertion failed.
            configure(null, null);
        }
    }
}
