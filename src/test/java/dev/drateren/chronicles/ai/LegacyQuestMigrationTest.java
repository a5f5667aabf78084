/*
 * Tests LegacyQuestMigration.read. It turns an old quests file keyed by player UUID into one
 * active quest per player, with status, progress and issue time carried over and a reward drawn
 * from the given list. The same file and world id give an equal result and a different world id
 * gives a different quest id. Every invalid file throws IOException and is left as it was.
 */
package dev.drateren.chronicles.ai;

import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.core.quest.QuestInstance;
import dev.drateren.chronicles.core.quest.QuestStatus;
import dev.drateren.chronicles.core.quest.QuestType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyQuestMigrationTest {
    /**
     * The reward pool that the migrated quests must draw from.
     */
    private static final List<String> REWARDS = List.of("minecraft:diamond", "minecraft:emerald");
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    @TempDir Path temp;

    @Test
    void convertsIdempotently() throws Exception {
        Path file = temp.resolve("quests.json");
        // Player A has an unfinished collect quest (3 of 8 coal). Player B has a finished visit
        // quest.
        Files.writeString(file, "{\"" + A + "\":{\"type\":\"collect\",\"target\":\"minecraft:coal\",\"need\":8,"
                + "\"progress\":3,\"done\":false,\"issuedAt\":42},\"" + B + "\":{\"type\":\"visit\","
                + "\"target\":\"minecraft:desert\",\"need\":1,\"progress\":1,\"done\":true,\"issuedAt\":7}}");
        UUID world = UUID.randomUUID();
        Map<String, SpiritQuests.PlayerQuests> result = LegacyQuestMigration.read(file, world, REWARDS);

        QuestInstance coal = result.get(A.toString()).active();
        assertEquals(A, coal.ownerId());
        assertEquals(QuestType.COLLECT, coal.definition().type());
        // The definition id is built from the type and target: "collect" with "minecraft:coal"
        // gives "drateren_chronicles:collect/minecraft/coal".
        assertEquals("drateren_chronicles:collect/minecraft/coal", coal.definition().id());
        assertEquals(3, coal.progress());
        assertEquals(QuestStatus.ACTIVE, coal.status());
        assertEquals(42, coal.issuedAt());
        assertTrue(REWARDS.contains(coal.definition().reward().itemId()));
        QuestInstance desert = result.get(B.toString()).active();
        // A legacy quest with done set to true becomes READY rather than ACTIVE.
        assertEquals(QuestStatus.READY, desert.status());
        assertEquals(B, desert.ownerId());
        assertNotEquals(coal.id(), desert.id());

        // Reading twice with the same world id must give an equal map, and a new world id must
        // change A's quest id.
        assertEquals(result, LegacyQuestMigration.read(file, world, REWARDS));
        assertNotEquals(coal.id(), LegacyQuestMigration.read(file, UUID.randomUUID(), REWARDS)
                .get(A.toString()).active().id());
    }

    @Test
    void badDataThrowsIoAndLeavesTheFile() throws Exception {
        Path file = temp.resolve("quests.json");
        // The invalid inputs are a key that is not a UUID, an unknown quest type, a need of 0, a
        // null entry, an array as the root, and an empty file.
        for (String bad : List.of("{\"not-a-uuid\":{\"type\":\"collect\",\"target\":\"x\",\"need\":1}}",
                "{\"" + A + "\":{\"type\":\"fish\",\"target\":\"x\",\"need\":1}}",
                "{\"" + A + "\":{\"type\":\"collect\",\"target\":\"x\",\"need\":0}}",
                "{\"" + A + "\":null}", "[1,2]", "")) {
            Files.writeString(file, bad);
            assertThrows(IOException.class, () -> LegacyQuestMigration.read(file, UUID.randomUUID(), REWARDS), bad);
            assertEquals(bad, Files.readString(file));
        }
    }
}
