/*
 * Checks the waystations generated for the fixed seed. Three known chunks each hold one barrel
 * with a given loot table, and the courtyard has a stone-brick floor and two lanterns. The
 * courtyard also has an entry in the station-manifests index, and it is discovered when
 * observation is triggered on the player there. barrel() loads a chunk by teleporting over it and
 * scans the layer just above the floor; box() lists every position of an inclusive cuboid.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.EncounterJobsTest.observe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.exploration.ExplorationService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J38: new overworld chunks get waystations, indexed for the spyglass (stations of the fixed seed). */
class WaystationJobsTest {
    @TempDir Path world;

    /** The loot table of the one barrel of the station whose chunk starts at minX, minZ with the floor at y. */
    private static String barrel(ModHost host, int minX, int y, int minZ) {
        // Stands the player ten blocks over the chunk's centre and ticks twice so the chunk is
        // loaded before its blocks are read.
        host.player.teleportTo(minX + 8, y + 10, minZ + 8);
        host.tick(2);
        String found = null;
        for (BlockPos pos : box(minX, y + 1, minZ, minX + 15, y + 1, minZ + 15))
            if (host.server.overworld().getBlockState(pos).is(Blocks.BARREL)) {
                // A second barrel in the layer fails here.
                assertEquals(null, found, "one barrel");
                found = RandomizableContainer.lootTableAt(pos).identifier().toString();
            }
        return found;
    }

    private static List<BlockPos> box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        List<BlockPos> all = new ArrayList<>();
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++) all.add(new BlockPos(x, y, z));
        return all;
    }

    @Test
    void generatedChunksGetTheThreeStationsAndTheCourtyardIsIndexedForObservation() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            assertEquals("minecraft:chests/village/village_cartographer", barrel(host, 256, 63, 96));
            assertEquals("minecraft:chests/village/village_weaponsmith", barrel(host, 672, 67, 64));
            assertEquals("minecraft:chests/simple_dungeon", barrel(host, 240, 63, 48));
            ServerLevel level = host.server.overworld();
            // 244..255 by 50..61 is a 12×12 floor, one layer below the anchor's y of 64.
            for (BlockPos pos : box(244, 63, 50, 255, 63, 61))
                assertTrue(level.getBlockState(pos).is(Blocks.STONE_BRICKS), "courtyard floor " + pos);
            assertEquals(2, box(240, 64, 48, 255, 69, 63).stream().filter(pos -> level.getBlockState(pos).is(Blocks.LANTERN)).count());
            String index = EncounterJobsTest.store("station-manifests.json");
            assertTrue(index.contains("\"variant\":\"UNDEAD_COURTYARD\"") && index.contains("\"anchor\":{\"x\":250,\"y\":64,\"z\":55}"), index);

            observe(host, host.player);
            // The record notice is the second to last action-bar message, so another message
            // follows it.
            assertEquals("Recorded in your journal: Abandoned station", host.player.actionBarMessages.get(host.player.actionBarMessages.size() - 2).getString());
            DiscoveryEntry place = ExplorationService.snapshot(host.player).entries().getFirst();
            // The anchor is at z 55, but the entry is recorded at z 48, the chunk's minimum z
            // edge, which is the safe exit.
            assertEquals(new DiscoveryPosition("minecraft:overworld", 250, 64, 48), place.position(), "recorded at the safe exit");
        }
    }
}
