/*
 * Checks that a spirit appears for the joined player and that dismiss removes it. The hidden
 * choice must survive a restart of the same world, and summon must bring the spirit back. The
 * spirits helper counts live SpiritEntity instances in the player's level.
 */
package dev.drateren.chronicles.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.entity.SpiritEntity;

import java.nio.file.Path;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1, J2: the spirit that follows every player, summoned and dismissed. */
class SpiritCompanionJobsTest {
    @TempDir Path world;

    private static long spirits(ModHost host) {
        return StreamSupport.stream(host.player.level().getAllEntities().spliterator(), false)
                .filter(entity -> entity instanceof SpiritEntity && entity.isAlive()).count();
    }

    @Test
    void aSpiritFollowsTheJoinedPlayerAndDismissHidesItAcrossRestarts() {
        try (ModHost host = ModHost.start(world)) {
            // Five ticks are allowed for the spirit to spawn, and 45 ticks for dismiss and for the
            // restart to take effect.
            host.tick(5);
            assertEquals(1, spirits(host));
            assertTrue(host.command("spirit dismiss").stream().anyMatch(line -> line.contains("1")));
            host.tick(45);
            assertEquals(0, spirits(host));
        }
        try (ModHost host = ModHost.start(world)) {
            host.tick(45);
            assertEquals(0, spirits(host), "the hidden preference is saved with the world");
            // Summoning clears the hidden state, and a spirit exists two ticks later.
            host.command("spirit summon");
            host.tick(2);
            assertEquals(1, spirits(host));
        }
    }
}
