package dev.drateren.chronicles.jobs;

import dev.drateren.chronicles.ModHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** What the player does in the map, First Light and story jobs (seed 12345 places the stations). */
final class Fieldwork {
    /** Courtyard station at chunk (-3, -19): where to stand and a floor block to watch. */
    static final double[] COURTYARD = {-42.5, 64, -295.5, -38.5, 63.5, -295.5};
    /** Ransacked storehouse at chunk (-11, -4), no courtyard. */
    static final double[] STOREHOUSE = {-170.5, 66, -55.5, -166.5, 65.5, -55.5};

    /** Starts on a world whose id is fixed, so the expedition area always lies the same way. */
    static ModHost start(Path world) throws Exception {
        // Written before the host starts, so the mod finds this fixed world id when it loads the
        // world.
        Path data = Files.createDirectories(world.resolve("drateren-chronicles"));
        Files.writeString(data.resolve("world-metadata.json"),
                "{\"schemaVersion\":1,\"worldId\":\"00000000-0000-4000-8000-000000000003\"}");
        return ModHost.start(world);
    }

    /** Stands at the station and watches it through a spyglass until it is recorded. */
    static void discover(ModHost host, double[] station) {
        // Indices 0-2 are where to stand and 3-5 the point watched through the spyglass.
        host.player.teleportTo(station[0], station[1], station[2]);
        host.tick(3);
        JobSteps.observe(host, new Vec3(station[3], station[4], station[5]));
    }

    /** Moves to the top of the column, dy blocks above (below when negative). */
    static void moveTo(ModHost host, int x, int z, int dy) {
        // MOTION_BLOCKING gives the first free y above the column's top blocking block, so dy 0
        // stands on the surface and -6 puts the player six blocks into the ground.
        int y = host.player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        host.player.teleportTo(x + 0.5, y + dy, z + 0.5);
        host.tick(3);
    }

    /** Clicks once the labelled widget is there and active (a request in flight disables it). */
    static void click(ModHost host, String label) {
        // One tick first, so a screen opened by the step before is in place when the label is
        // looked up.
        host.tick(1);
        host.tickUntil(() -> host.client.click(label));
    }

    /**
     * Clicks until the screen shows the result, as a player clicks again when a click met a
     * request in flight or a server that asks to wait.
     */
    static void act(ModHost host, String label, String result) {
        act(host, label, () -> screen(host).contains(result));
    }

    static void act(ModHost host, String label, BooleanSupplier done) {
        // While not done, the click's result is ANDed with false, so a successful click never ends
        // the wait; clicking repeats until done turns true.
        await(host, () -> done.getAsBoolean() || host.client.click(label) && false);
    }

    static void await(ModHost host, String text) {
        await(host, () -> screen(host).contains(text));
    }

    static void await(ModHost host, BooleanSupplier done) {
        try {
            host.tickUntil(done);
        } catch (AssertionError notReached) {
            // A timeout reports what the screen showed and keeps the original failure as the
            // cause.
            throw new AssertionError(screen(host), notReached);
        }
    }

    static String screen(ModHost host) {
        return String.join("\n", host.client.screenText());
    }

    /** The LLM stand-in with the given replies as the custom backend, no unasked remarks. */
    static SpiritLlm llm(String... replies) throws Exception {
        SpiritLlm llm = new SpiritLlm(replies);
        // The leading comma splices this field in after the custom backend's other settings.
        llm.custom(",\"proactive\":false");
        return llm;
    }
}
