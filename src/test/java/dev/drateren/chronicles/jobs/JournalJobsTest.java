/*
 * Checks the journal's client side: key 71 opening the dialog screen with its tabs, and the
 * Journey tab leading the player through one issued task. It also covers the settings page, which
 * saves to a client file in the shared config folder and sends the remarks pair to the server. The
 * last test covers the extra tooltip lines of the mod's items. Most clicks go through a local
 * helper that asserts the widget was there and then ticks twice, while JobSteps.act is used for
 * server steps that may need another click. The settings tests put the defaults back before they
 * finish, because the settings file outlives each world.
 */
package dev.drateren.chronicles.jobs;

import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.SpiritSpeechPreferences;
import dev.drateren.chronicles.ai.SpiritSpeechPreferences.Preferences;
import dev.drateren.chronicles.client.SpiritDialogScreen;
import dev.drateren.chronicles.core.quest.QuestDefinition;
import dev.drateren.chronicles.core.quest.QuestType;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import dev.drateren.chronicles.item.ChroniclesItems;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J39 journal key and Journey tab, J40 journal settings, J41 item tooltips. */
class JournalJobsTest {
    @TempDir Path world;

    /** The client's settings file; the config folder is known once the host has started. */
    private static Path settings() {
        // The file sits in the config folder, not in the world, so settings written by one test or
        // world are read by the next.
        return FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles-client.json");
    }

    private static void shows(ModHost host, String text) {
        // screenText() is a collection, so the text must equal one whole screen line, not just a
        // part of one.
        host.tickUntil(() -> host.client.screenText().contains(text));
    }

    private static void click(ModHost host, String label) {
        // Fails at once, with the label as the message, if the widget is missing or inactive,
        // instead of waiting for it.
        assertTrue(host.client.click(label), label);
        host.tick(2);
    }

    /** Opens the journal with G, then its settings page, and resets the settings to the defaults. */
    private static void openSettings(ModHost host) {
        // G is pressed only when no screen is open, so a journal that is already open is reused.
        if (host.client.gui.screen() == null) host.client.pressKey(71);
        host.tick(2);
        click(host, "Journal settings");
        // Reset puts every setting back to its default, so each test starts from the same values
        // whatever an earlier run saved.
        click(host, "Reset");
    }

    private static Preferences serverPreferences(ModHost host) {
        // Reads what the server holds for this player: the remarks switch and interval the client
        // sends over.
        return SpiritSpeechPreferences.current(host.player.getUUID());
    }

    @Test
    void theKeyOpensTheJournalAndJourneyLeadsThroughATask() {
        try (ModHost host = ModHost.start(world)) {
            assertTrue(host.client.pressKey(71));
            host.tick(2);
            assertInstanceOf(SpiritDialogScreen.class, host.client.gui.screen());
            assertTrue(host.client.screenText().containsAll(
                    List.of("Next step", "Journey", "Tasks", "Atlas", "Map", "Research", "Trials", "Talk")));
            shows(host, "Make your first discovery");

            SpiritQuests.issue(host.player.getUUID(), new QuestDefinition("drateren_chronicles:collect/minecraft/coal",
                    1, QuestType.COLLECT, "minecraft:coal", 8, new RewardDefinition("minecraft:diamond", 2)));
            shows(host, "Current task");
            click(host, "Open tasks");
            // Next step belongs only to the Journey tab, so its absence shows that Open tasks
            // switched tabs.
            assertFalse(host.client.screenText().contains("Next step"), "the Tasks tab is shown");
            click(host, "Journey");

            host.player.getInventory().add(new ItemStack(Items.COAL, 8));
            shows(host, "Task complete");
            // Turning in and claiming go to the server, so these use the repeating act, which
            // clicks again after a click the server turned away.
            JobSteps.act(host, "Turn in", "Reward waiting");
            assertEquals(0, host.player.getInventory().countItem(Items.COAL));
            JobSteps.act(host, "Claim reward", "Make your first discovery");
            assertEquals(2, host.player.getInventory().countItem(Items.DIAMOND));

            click(host, "Go observe");
            // A null screen means the journal closed.
            assertNull(host.client.gui.screen(), "the observe step sends the player out");
        }
    }

    @Test
    void settingsAreSavedLocallyAndTheRemarksPairReachesTheServer() throws Exception {
        try (ModHost host = ModHost.start(world.resolve("a"))) {
            openSettings(host);
            assertTrue(host.client.screenText().contains("Saved on this computer."));
            // Slider position 0 is the smallest journal size, shown as 65%; 18/28 of the way along
            // the remarks slider reads 20 min, as asserted next.
            host.client.slide("Journal size", 0);
            host.client.slide("Time between remarks", 18 / 28.0);
            click(host, "Remarks on its own: On");
            assertTrue(host.client.screenText().containsAll(
                    List.of("Journal size: 65%", "Time between remarks: 20 min", "Remarks on its own: Off")));
            // The remarks pair reaches the server before Done is pressed, while the page is still
            // open.
            host.tickUntil(() -> serverPreferences(host).equals(new Preferences(false, 20)));

            click(host, "Done");
            assertInstanceOf(SpiritDialogScreen.class, host.client.gui.screen());
            host.client.screenText();
            int[] close = host.client.gui.screen().children().stream()
                    .filter(w -> w.getMessage().getString().equals("\u00d7")).findFirst().orElseThrow().placedRect();
            assertEquals(12, close[2] - close[0], 1, "the journal is drawn at 65%");
            String saved = Files.readString(settings());
            assertTrue(saved.contains("\"journalScale\": 0.65") && saved.contains("\"minIntervalMinutes\": 20")
                    && saved.contains("\"automaticRemarksEnabled\": false"), saved);
        }
        // A new server learns the client's pair when the player joins.
        try (ModHost host = ModHost.start(world.resolve("b"))) {
            // Before any setting is touched, the second server already holds (false, 20), learned
            // from the client when the player joined.
            host.tickUntil(() -> serverPreferences(host).equals(new Preferences(false, 20)));
            openSettings(host);
            assertTrue(host.client.screenText().containsAll(
                    List.of("Journal size: 100%", "Time between remarks: 10 min", "Remarks on its own: On")));
            // Resetting sends the defaults to the server, and Done then saves journalScale 1.0,
            // leaving the file at its defaults for other tests.
            host.tickUntil(() -> serverPreferences(host).equals(new Preferences(true, 10)));
            click(host, "Done");
            assertTrue(Files.readString(settings()).contains("\"journalScale\": 1.0"));
        }
    }

    @Test
    void aFailedSaveIsShownAndRetriedOnTheNextClose() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            Path file = settings();
            Files.deleteIfExists(file);
            // A directory at the file's path makes the save fail, while the screen still closes.
            Files.createDirectories(file); // a folder in the way makes the write fail
            try {
                openSettings(host);
                click(host, "Show spirit speech: On");
                click(host, "Done");
                click(host, "Journal settings");
                // The failure is shown on the next visit to the settings page, not when the page
                // closes.
                assertTrue(host.client.screenText().contains("Settings couldn't be saved."));

                Files.delete(file);
                // With the folder gone, the next Done saves the pending change, so the speech
                // toggle reaches the file as false.
                click(host, "Done");
                click(host, "Journal settings");
                assertTrue(host.client.screenText().contains("Saved on this computer."));
                assertTrue(Files.readString(file).contains("\"speechVisible\": false"));
                // Reset and Done write the defaults back so the changed speech setting does not
                // carry into other tests.
                click(host, "Reset");
                click(host, "Done");
            } finally {
                // Removes the folder even when an assertion failed before the delete above.
                if (Files.isDirectory(file)) Files.delete(file);
            }
        }
    }

    @Test
    void theModsItemsExplainThemselvesInTheirTooltips() {
        try (ModHost host = ModHost.start(world)) {
            assertEquals(List.of("Use for Speed (10 s) and Absorption (20 s).", "Cooldown: 60 s"),
                    tooltip(host, ChroniclesItems.WAYFARER_LANTERN).subList(1, 3));
            assertEquals(List.of("Use on a cartography table to set up a field desk."),
                    tooltip(host, ChroniclesItems.FIELD_NOTEBOOK).subList(1, 2));
            // A vanilla compass shows only its name line.
            assertEquals(1, tooltip(host, Items.COMPASS).size(), "other items get no lines");
        }
    }

    private static List<String> tooltip(ModHost host, Item item) {
        // Plain stacks and an empty context are enough here; the client player is passed as the
        // viewer.
        return ModHost.text(new ItemStack(item).getTooltipLines(
                Item.TooltipContext.EMPTY, host.client.player, TooltipFlag.NORMAL));
    }
}
