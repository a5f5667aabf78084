/*
 * Drives the First Light expedition through a real host: recording a station through the spyglass,
 * opening the journal with key 71, picking a branch, then completing it by field marks, wildlife
 * or the courtyard trial. Each test begins with start(world), which pins the world id so the
 * stations sit where the Fieldwork constants say. Most steps repeat a click until the screen, HUD
 * or action bar shows the expected text. The guidance and LLM tests then open a second host on the
 * same temporary world to check what was kept on disk across the restart.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.Fieldwork.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.client.GuidanceClientState;
import dev.drateren.chronicles.core.guidance.GuidanceTarget;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J27-J29: the First Light expedition from the first waystation to its reward; J26 the guidance
 * toward it or a pinned place; J30 its opening written by the LLM.
 */
class FirstLightJobsTest {
    /**
     * A fresh folder for each test, so the world id, guidance state and expedition progress of one
     * test never reach another; the restart tests reuse it within one method.
     */
    @TempDir Path world;

    /** Records the courtyard station, opens the journal (where the offer is read), picks the survey. */
    private ModHost surveying() throws Exception {
        ModHost host = start(world);
        discover(host, COURTYARD);
        host.client.pressKey(71);
        // The branch buttons appear only after the journal has loaded the offer, so the first act
        // keeps clicking Choose a path until the survey button is on screen.
        act(host, "Choose a path", "Survey the area");
        act(host, "Survey the area", "Expedition progress: 0/2");
        return host;
    }

    @Test
    void theFirstStationOffersFirstLightAndTheSurveyIsChosen() throws Exception {
        try (ModHost host = start(world)) {
            discover(host, COURTYARD);
            host.client.pressKey(71);
            // The courtyard station words its offer as survey or courtyard test; the storehouse
            // test below expects the wildlife wording instead.
            await(host, "A Waylight station waits. Survey its surroundings or test its courtyard.");
            act(host, "Choose a path", "Survey: scout the land to the south and set two field marks.\n"
                    + "Trial: win the courtyard trial at the station.");
            act(host, "Survey the area", "Expedition progress: 0/2");
            act(host, "Talk", "This is a Waylight station");
        }
    }

    @Test
    void atACourtyardTheOtherBranchIsItsTrialWhichGuidanceLeadsTo() throws Exception {
        try (ModHost host = start(world)) {
            discover(host, COURTYARD);
            host.client.pressKey(71);
            act(host, "Choose a path", "Test the courtyard");
            act(host, "Test the courtyard", "Expedition progress: 0/1\nWin the courtyard trial at the station.");
            host.client.closeScreen();
            // Guidance points at the trial's own station, where the player already stands, so the
            // HUD reports arrival instead of a distance.
            hud(host, "Abandoned station\nYou're here.");
        }
    }

    @Test
    void withoutACourtyardTwoNewCreaturesCompleteTheObservingBranch() throws Exception {
        try (ModHost host = start(world)) {
            discover(host, STOREHOUSE);
            host.client.pressKey(71);
            await(host, "Survey its surroundings or record the local wildlife.");
            act(host, "Choose a path", "Record wildlife");
            act(host, "Record wildlife", "Expedition progress: 0/2");
            // Two different creature types are needed; each observe spawns the mob beside the
            // player, watches it for 45 ticks and then removes it.
            JobSteps.observe(host, EntityType.ZOMBIE, -4, 3);
            JobSteps.observe(host, EntityType.SKELETON, -4, -3);
            // Only action bar lines starting with Expedition are kept, so the list proves exactly
            // one progress message and then one completion message, in that order.
            assertEquals(List.of("Expedition progress: 1/2", "Expedition complete. Claim your reward."),
                    ModHost.text(host.player.actionBarMessages).stream()
                            .filter(line -> line.startsWith("Expedition")).toList());
        }
    }

    @Test
    void fieldMarksByButtonOrSpyglassNeedTheSurfaceAndDistanceThenTheRewardComesWhole() throws Exception {
        try (ModHost host = surveying()) {
            host.client.closeScreen();
            // Six blocks below the top of the column counts as underground, so the HUD hint
            // appears and the mark is refused.
            moveTo(host, -43, -200, -6);
            hud(host, "Go up to the surface");
            host.client.pressKey(71);
            click(host, "Expedition details");
            act(host, "Set field mark", "Stand on open ground on the surface to set a mark.");
            moveTo(host, -43, -200, 0);
            act(host, "Set field mark", "Expedition progress: 1/2");
            // The spot at z -180 is only 20 blocks from the first mark at z -200, so it is
            // refused; at z -140, 60 blocks away, the second mark comes from watching a zombie
            // through the spyglass instead of from the button.
            moveTo(host, -43, -180, 0);
            act(host, "Set field mark", "Can't mark here.");
            moveTo(host, -43, -140, 0);
            JobSteps.observe(host, EntityType.ZOMBIE, -4, 0);
            await(host, "Expedition complete. Claim your reward.");
            // All 36 main inventory slots hold full apple stacks, leaving no room for any part of
            // the reward.
            for (int slot = 0; slot < 36; slot++) {
                host.player.getInventory().setItem(slot, new ItemStack(Items.APPLE, 64));
            }
            act(host, "Claim reward", "Your inventory is full.");
            // No torches after the refusal shows the reward is not handed out in part; once the
            // inventory is cleared, all three stacks arrive.
            assertEquals(0, host.player.getInventory().countItem(Items.TORCH));
            host.player.getInventory().clearContent();
            act(host, "Claim reward", "Expedition complete. The reward is yours.");
            assertEquals(8, host.player.getInventory().countItem(Items.TORCH));
            assertEquals(4, host.player.getInventory().countItem(Items.BREAD));
            assertEquals(4, host.player.getInventory().countItem(Items.PAPER));
        }
    }

    @Test
    void guidanceFollowsTheExpeditionOrAPinnedPlaceUntilStopped() throws Exception {
        try (ModHost host = surveying()) {
            host.client.closeScreen();
            moveTo(host, -43, -330, 0);
            // The player stands away from the station here, so the HUD names the expedition's
            // survey target before any place is pinned.
            hud(host, "Survey near “Abandoned station”");
            // A journal box 255 wide: the map fills the width, with the controls in the footer row.
            host.client.resize(395, 480);
            host.client.pressKey(71);
            click(host, "Map");
            click(host, "Abandoned station");
            // Follow is clicked again until the client's target is a pinned place rather than the
            // expedition.
            act(host, "Follow", () -> GuidanceClientState.target() != null
                    && GuidanceClientState.target().kind() == GuidanceTarget.Kind.PLACE);
            host.client.closeScreen();
            hud(host, "Abandoned station\n→ 41 blocks");
            // The station lies at a larger z than the player, so a particle more than two blocks
            // past the player along z is a spark leading toward it.
            host.player.lookAt(new Vec3(-42.5, 65, -288.5));
            host.tickUntil(() -> host.client.level.particles().stream()
                    .anyMatch(spark -> spark.z() > host.player.getZ() + 2));
            // With a zombie four blocks off, 45 ticks after clearing must produce no particle at
            // all.
            JobSteps.spawn(host, EntityType.ZOMBIE, -4, 0);
            host.client.level.clearParticles();
            host.tick(45);
            assertTrue(host.client.level.particles().isEmpty(), "no sparks near a monster");
            host.client.pressKey(71);
            click(host, "Map");
            // Stop is clicked until guidance is off; the window is set back to its normal size
            // before the HUD is checked.
            act(host, "Stop", () -> !GuidanceClientState.enabled());
            host.client.resize(854, 480);
            host.client.closeScreen();
            assertFalse(host.client.hudText().contains("Abandoned station"));
        }
        try (ModHost host = start(world)) {
            // The second host starts on the same world, and the saved guidance file must still
            // record the stopped state.
            assertTrue(Files.readString(world.resolve("drateren-chronicles/guidance.json"))
                    .contains("\"DISABLED\""));
            host.client.pressKey(71);
            click(host, "Expedition details");
            act(host, "Follow expedition", GuidanceClientState::enabled);
            host.client.closeScreen();
            hud(host, "Survey near");
        }
    }

    @Test
    void theOfferOpensWithTheTitleAndMotiveTheLlmWroteKeptAfterARestart() throws Exception {
        String motive = "Ash still marks the courtyard stones; the land to the south may remember its keepers.";
        try (ModHost host = start(world);
                SpiritLlm llm = llm("{\"title\":\"Embers of the Old Courtyard\",\"motive\":\"" + motive + "\"}")) {
            discover(host, COURTYARD);
            host.client.pressKey(71);
            act(host, "Choose a path", "Embers of the Old Courtyard");
            await(host, motive.substring(0, 30));
            // A single request shows the title and motive came from one call; the pattern checks
            // that it names the courtyard trial and asks for a 384 token JSON object reply.
            assertEquals(1, llm.llm.requests.size());
            assertTrue(llm.llm.requests.getFirst().matches(".*courtyard_trial.*\"max_tokens\":384.*json_object.*"));
        }
        try (ModHost host = start(world)) {
            host.client.pressKey(71);
            act(host, "Choose a path", "Embers of the Old Courtyard");
        }
    }

    /**
     * Waits without clicking until the joined HUD lines contain the text; unlike Fieldwork.await,
     * a timeout from tickUntil is not wrapped with the screen text.
     */
    private static void hud(ModHost host, String text) {
        host.tickUntil(() -> String.join("\n", host.client.hudText()).contains(text));
    }
}
