/*
 * Drives a ModHost game through the research journal, the field desk and the Wayfarer Lantern, and
 * checks what the player sees, holds and is given. Each test starts a fresh host on its own
 * temporary world folder. The JobSteps helpers (observe, journal, await, click, screen, bar)
 * supply the UI steps, and the private helpers here put an item in hotbar slot 1 and count items.
 * Rewards and kits are counted straight from the whole inventory, so anything already in it
 * changes those counts.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.JobSteps.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.item.ChroniclesItems;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22-J24: the research series, the field camp desk and the Wayfarer Lantern. */
class ResearchCampJobsTest {
    @TempDir Path world;

    /**
     * Records three different creature types. That is the number both the Field Notes goal and one
     * supply-kit step ask for.
     */
    private static void discoverThreeCreatures(ModHost h) {
        observe(h, EntityType.ZOMBIE, 6, 0);
        observe(h, EntityType.SKELETON, -6, 0);
        observe(h, EntityType.SPIDER, 0, -6);
    }

    /**
     * Overwrites slot 1 with one item and selects it, so later useItem and useItemOn calls act
     * with that item.
     */
    private static void hold(ModHost h, Item item) {
        h.player.getInventory().setItem(1, new ItemStack(item));
        h.player.getInventory().setSelectedSlot(1);
    }

    private static int count(ModHost h, Item item) {
        return h.player.getInventory().countItem(item);
    }

    @Test
    void threeCreaturesCompleteFieldNotesWhoseRewardIsClaimedOnceWhenItFits() {
        try (ModHost h = ModHost.start(world)) {
            discoverThreeCreatures(h);
            journal(h, "Research");
            await(h, "Field Notes|Goal: record 3 different creatures.|Progress: 3/3|Reward: 8 × Paper|"
                    + "Complete. Your reward is ready to claim.");
            // Fills all 36 main inventory slots with full coal stacks, leaving the 8 paper nowhere
            // to go. The claim must then be refused, and the reward must stay claimable.
            for (int i = 0; i < 36; i++) h.player.getInventory().setItem(i, new ItemStack(Items.COAL, 64));
            click(h, "Claim reward");
            await(h, "Your inventory is full. Make room and try again.");
            // Freeing one slot is enough, because 8 paper fit in a single stack.
            h.player.getInventory().setItem(3, ItemStack.EMPTY);
            click(h, "Claim reward");
            await(h, "Complete. Reward claimed.");
            await(h, "Research reward claimed.");
            assertEquals(8, count(h, Items.PAPER));
            assertFalse(screen(h).contains("Claim reward"));
        }
    }

    @Test
    void aFieldDeskHandsOutAKitForEveryThreeNewDiscoveries() throws Exception {
        try (ModHost h = ModHost.start(world)) {
            // Two tables sit two blocks either side of the player. The first becomes the desk, and
            // the second checks the not-your-desk message and moving the desk by sneaking.
            BlockPos desk = h.player.blockPosition().offset(0, 0, 2);
            BlockPos other = h.player.blockPosition().offset(0, 0, -2);
            h.player.level().setBlock(desk, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 3);
            h.player.level().setBlock(other, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 3);
            hold(h, ChroniclesItems.FIELD_NOTEBOOK);
            // SUCCESS keeps the table's own screen closed.
            assertEquals(InteractionResult.SUCCESS, h.player.useItemOn(desk));
            // A second use on the set-up desk reports progress (0/3) instead of setting it up
            // again. The expected bar text lists the four messages in this order.
            h.player.useItemOn(desk);
            h.player.useItemOn(other);
            h.player.setShiftKeyDown(true);
            h.player.useItemOn(other);
            h.player.setShiftKeyDown(false);
            assertEquals("Field desk set up. Every 3 new discoveries earn a supply kit here.|"
                    + "Next supply kit: 0/3 new discoveries.|"
                    + "This isn't your field desk. Sneak and use it to move your desk here.|"
                    + "Field desk set up. Every 3 new discoveries earn a supply kit here.", bar(h));
            // Three new discoveries make one kit due at the desk, which now stands at other.
            discoverThreeCreatures(h);
            hold(h, ChroniclesItems.FIELD_NOTEBOOK);
            // A folder in the camp file's place makes the save fail: nothing may be handed out.
            Path camps = world.resolve("drateren-chronicles/field-camps.json");
            Files.delete(camps);
            Files.createDirectories(camps.resolve("x"));
            h.player.actionBarMessages.clear();
            h.player.useItemOn(other);
            assertEquals(0, count(h, Items.TORCH));
            // The child goes first because Files.delete refuses a non-empty directory. The use
            // after the folder is gone saves and hands out the kit, and the next use shows the
            // counter back at 0/3.
            Files.delete(camps.resolve("x"));
            Files.delete(camps);
            h.player.useItemOn(other);
            h.player.useItemOn(other);
            assertEquals("The field desk couldn't be saved. Try again later.|Supply kit received.|"
                    + "Next supply kit: 0/3 new discoveries.", bar(h));
            // One kit is 8 torches, 4 bread and 4 paper. These counts also show it was given only
            // once across the three uses.
            assertEquals(8, count(h, Items.TORCH));
            assertEquals(4, count(h, Items.BREAD));
            assertEquals(4, count(h, Items.PAPER));
        }
    }

    @Test
    void theLanternGivesAbsorptionAndSpeedThenRestsForAMinute() {
        try (ModHost h = ModHost.start(world)) {
            hold(h, ChroniclesItems.WAYFARER_LANTERN);
            // Durations are in ticks, so 400 is 20 seconds of Absorption at the lowest level
            // (amplifier 0), and 200 is 10 seconds of Speed.
            assertEquals(InteractionResult.SUCCESS, h.player.useItem(InteractionHand.MAIN_HAND));
            assertEquals(400, h.player.getEffect(MobEffects.ABSORPTION).getDuration());
            assertEquals(0, h.player.getEffect(MobEffects.ABSORPTION).getAmplifier());
            assertEquals(200, h.player.getEffect(MobEffects.SPEED).getDuration());
            // 1199 ticks after use the lantern still refuses. One more tick completes the
            // 1200-tick (60-second) rest, and it works again.
            h.tick(1199);
            assertEquals(InteractionResult.FAIL, h.player.useItem(InteractionHand.MAIN_HAND));
            h.tick(1);
            assertEquals(InteractionResult.SUCCESS, h.player.useItem(InteractionHand.MAIN_HAND));
            assertTrue(h.player.hasEffect(MobEffects.SPEED));
        }
    }
}
