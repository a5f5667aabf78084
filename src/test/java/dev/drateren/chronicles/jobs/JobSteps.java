package dev.drateren.chronicles.jobs;

import dev.drateren.chronicles.ModHost;

import java.util.Arrays;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** What the player does and sees in the job tests. */
final class JobSteps {
    /** The south wall of the igloo generated near spawn (world seed 12345). */
    static final Vec3 IGLOO = new Vec3(-23.5, 70.5, -69);

    static String screen(ModHost h) {
        // Joined with | so one awaited string can span neighbouring lines, as in "Progress:
        // 3/3|Status: …".
        return String.join("|", h.client.screenText());
    }

    static String bar(ModHost h) {
        return String.join("|", ModHost.text(h.player.actionBarMessages));
    }

    /** Waits until the screen shows every text at once. */
    static void await(ModHost h, String... texts) {
        h.tickUntil(() -> shows(h, texts));
    }

    private static boolean shows(ModHost h, String... texts) {
        String screen = screen(h);
        return Arrays.stream(texts).allMatch(screen::contains);
    }

    /**
     * Clicks until the screen shows every text: a click the server turned away ("One moment…") or
     * that found the button busy is made again, as a player would.
     */
    static void act(ModHost h, String label, String... texts) {
        // Ten seconds in all; after each click up to one second passes for the texts or a
        // turn-away before the next click.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!shows(h, texts)) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError(screen(h));
            click(h, label);
            long retry = System.currentTimeMillis() + 1_000;
            h.tickUntil(() -> shows(h, texts) || screen(h).contains("One moment…") || System.currentTimeMillis() > retry);
        }
    }

    /**
     * Clicks once the widget is there and active (it is not while a request is in flight), and not
     * sooner than 150 ms after the last request, which the server would turn away.
     */
    static void click(ModHost h, String label) {
        try {
            // 160 ms leaves 10 ms of margin over the 150 ms the server requires between requests.
            Thread.sleep(160);
        } catch (InterruptedException interrupted) {
            throw new AssertionError(interrupted);
        }
        h.tickUntil(() -> h.client.click(label));
    }

    static void journal(ModHost h, String tab) {
        h.client.pressKey(71);
        h.tick(1);
        click(h, tab);
    }

    static void stand(ModHost h, int x, int z) {
        // NO_LEAVES puts the player on the ground beneath any leaves rather than on a canopy; no
        // tick follows.
        h.player.teleportTo(x + 0.5, h.player.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
    }

    /** Looks at the point through a spyglass for 45 ticks. */
    static void observe(ModHost h, Vec3 at) {
        // Whatever was in slot 0 is replaced by the spyglass.
        h.player.getInventory().setItem(0, new ItemStack(Items.SPYGLASS));
        h.player.getInventory().setSelectedSlot(0);
        h.player.lookAt(at);
        h.player.startUsingItem(InteractionHand.MAIN_HAND);
        h.tick(45);
        h.player.releaseUsingItem();
    }

    static Mob spawn(ModHost h, EntityType<? extends Mob> type, int dx, int dz) {
        // Monsters leave creative players alone, so they stay in view.
        h.player.setGameMode(GameType.CREATIVE);
        var level = h.player.level();
        int x = h.player.blockPosition().getX() + dx, z = h.player.blockPosition().getZ() + dz;
        Mob mob = type.create(level, EntitySpawnReason.COMMAND);
        // Set on the ground beneath any leaves, like stand.
        mob.setPos(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
        level.addFreshEntity(mob);
        return mob;
    }

    /** Spawns the creature beside the player, watches it and lets it go. */
    static void observe(ModHost h, EntityType<? extends Mob> type, int dx, int dz) {
        Mob mob = spawn(h, type, dx, dz);
        observe(h, mob.getBoundingBox().getCenter());
        // The mob is gone and a tick has passed before the next step runs.
        mob.discard();
        h.tick(1);
    }

    private JobSteps() {}
}
