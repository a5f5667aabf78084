/*
 * Plays the journal's Stories page through the Fieldwork helpers. Recording the courtyard station
 * allows asking, the fake model's JSON plan is shown as choices, and the chosen one becomes the
 * current task, which a restart restores even after the task file is deleted. The second test
 * gives the fake no answers, so the story falls back to an authored page built on the zombie just
 * observed.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.Fieldwork.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drateren.chronicles.ModHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J31, J32: stories the spirit plans through the LLM, the chosen path's task and its recovery. */
class StoryJobsTest {
    @TempDir Path world;

    /**
     * Two choices, each naming an item goal; the first test chooses the second one, so the task
     * becomes paper.
     */
    private static final String PLAN = "{\"title\":\"Ashes at the Courtyard\",\"motive\":\"The stones remember"
            + " a supply run.\",\"choices\":[{\"id\":\"light\",\"label\":\"Carry light\",\"consequencePreview\":"
            + "\"Torches for the next camp.\",\"goalId\":\"minecraft:torch\"},{\"id\":\"notes\",\"label\":"
            + "\"Bring paper\",\"consequencePreview\":\"Paper for the field notes.\",\"goalId\":\"minecraft:paper\"}]}";

    /** Records the station and opens the Tasks tab's story page. */
    private static void stories(ModHost host) {
        discover(host, COURTYARD);
        // 71 is the G key code; it opens the journal before the tabs are clicked.
        host.client.pressKey(71);
        click(host, "Tasks");
        click(host, "Stories");
    }

    @Test
    void theLlmPlanIsOfferedAndTheChosenPathBecomesTheTaskARestartRestores() throws Exception {
        // The First Light opening the journal asks for first gets (and refuses) the first answer.
        try (ModHost host = start(world); SpiritLlm llm = llm(PLAN, PLAN)) {
            stories(host);
            act(host, "Ask for a story",
                    "Ashes at the Courtyard\nCarry light\nWhat follows: Torches for the next camp.\nGather 4 × Torch");
            act(host, "Bring paper", "Gather 4 × Paper\nReward: 1 × Emerald");
            act(host, "Choose this path", "Past stories:\nPaper for the field notes.");
            // Asking again while the chosen task is open is refused.
            await(host, "Finish your current task before asking for a new story.");
            // The second request, the story one, is checked for the wheat line, a 1024-token cap
            // and JSON object mode, in that order.
            assertTrue(llm.llm.requests.get(1).matches(".*Bring 4 minecraft:wheat.*\"max_tokens\":1024.*json_object.*"));
        }
        // The task's save was lost; the recorded choice gives it back.
        Files.delete(world.resolve("drateren-chronicles/quest-ledger.json"));
        try (ModHost host = start(world)) {
            host.client.pressKey(71);
            click(host, "Tasks");
            // With the ledger gone, the task comes back with its progress at 0/4.
            await(host, "Current task\nGather 4 × Paper\nProgress: 0/4");
        }
    }

    @Test
    void withoutAUsablePlanTheAuthoredOneOffersSuppliesOrFightingTheObservedMonster() throws Exception {
        try (ModHost host = start(world); SpiritLlm llm = llm()) {
            host.client.pressKey(71);
            click(host, "Tasks");
            click(host, "Stories");
            await(host, "Record a discovery first.");
            // Standing at the station and observing a zombie nearby gives both a discovery and a
            // monster for the fallback page.
            host.player.teleportTo(COURTYARD[0], COURTYARD[1], COURTYARD[2]);
            JobSteps.observe(host, EntityType.ZOMBIE, -4, 0);
            act(host, "Ask for a story",
                    "A page for Zombie\nPrepare field supplies\nWhat follows: Bring 4 minecraft:paper.");
            act(host, "Support an expedition", "What follows: Defeat 3 minecraft:zombie.");
            await(host, "Reward: 2 × Experience Bottle");
        }
    }
}
