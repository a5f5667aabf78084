package dev.drateren.chronicles.jobs;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.SpiritConfig;
import dev.drateren.chronicles.ai.llm.LlmProviders;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import standin.llm.LlmStandIn;

/** What the player does in the map, First Light and story jobs (seed 12345 places the stations). */
final class Fieldwork {
    /** Courtyard station at chunk (-3, -19): where to stand and a floor block to watch. */
    static final double[] COURTYARD = {-42.5, 64, -295.5, -38.5, 63.5, -295.5};
    /** Ransacked storehouse at chunk (-11, -4), no courtyard. */
    static final double[] STOREHOUSE = {-170.5, 66, -55.5, -166.5, 65.5, -55.5};

    /** Starts on a world whose id is fixed, so the expedition area always lies the same way. */
    static ModHost start(Path world) throws Exception {
        Path data = Files.createDirectories(world.resolve("drateren-chronicles"));
        Files.writeString(data.resolve("world-metadata.json"),
                "{\"schemaVersion\":1,\"worldId\":\"00000000-0000-4000-8000-000000000003\"}");
        return ModHost.start(world);
    }

    /** Stands at the station and watches it through a spyglass until it is recorded. */
    static void discover(ModHost host, double[] station) {
        host.player.teleportTo(station[0], station[1], station[2]);
        host.tick(3);
        watch(host, new Vec3(station[3], station[4], station[5]));
    }

    /** Spawns a creature six blocks east of the player and dz blocks south. */
    static Entity spawn(ModHost host, EntityType<?> type, int dz) {
        Entity creature = type.create(host.player.level(), EntitySpawnReason.COMMAND);
        creature.setPos(host.player.getX() + 6, host.player.getY(), host.player.getZ() + dz);
        host.player.level().addFreshEntity(creature);
        return creature;
    }

    /** Watches the creature until it is recorded; then it goes, before it can kill the player. */
    static void watch(ModHost host, Entity creature) {
        watch(host, creature.position().add(0, 1, 0));
        creature.discard();
    }

    static void watch(ModHost host, Vec3 target) {
        host.player.getInventory().setItem(0, new ItemStack(Items.SPYGLASS));
        host.player.getInventory().setSelectedSlot(0);
        host.player.lookAt(target);
        host.player.startUsingItem(InteractionHand.MAIN_HAND);
        host.tick(45);
        host.player.releaseUsingItem();
        host.tick(2);
    }

    /** Moves to the top of the column, dy blocks above (below when negative). */
    static void moveTo(ModHost host, int x, int z, int dy) {
        int y = host.player.level().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        host.player.teleportTo(x + 0.5, y + dy, z + 0.5);
        host.tick(3);
    }

    /** Clicks once the labelled widget is there and active (a request in flight disables it). */
    static void click(ModHost host, String label) {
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
        await(host, () -> done.getAsBoolean() || host.client.click(label) && false);
    }

    static void await(ModHost host, String text) {
        await(host, () -> screen(host).contains(text));
    }

    static void await(ModHost host, BooleanSupplier done) {
        try {
            host.tickUntil(done);
        } catch (AssertionError notReached) {
            throw new AssertionError(screen(host), notReached);
        }
    }

    static String screen(ModHost host) {
        return String.join("\n", host.client.screenText());
    }

    /**
     * Points the running mod at an LLM stand-in answering with the given replies (written after
     * the start, when the host has set the game folder).
     */
    static LlmStandIn llm(String... replies) throws Exception {
        LlmStandIn llm = new LlmStandIn(0, List.of(replies));
        llm.start();
        configure("{\"provider\":\"custom\",\"proactive\":false,\"custom\":{\"baseUrl\":\"http://127.0.0.1:"
                + llm.port() + "/v1\",\"model\":\"stand-in\"}}");
        return llm;
    }

    /** Stops the stand-in and drops the config, so later worlds have no provider. */
    static void noLlm(LlmStandIn llm) throws Exception {
        llm.stop();
        configure(null);
    }

    private static void configure(String json) throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles.json");
        if (json == null) Files.deleteIfExists(file); else Files.writeString(file, json);
        SpiritConfig.reset();
        LlmProviders.reset();
    }
}
