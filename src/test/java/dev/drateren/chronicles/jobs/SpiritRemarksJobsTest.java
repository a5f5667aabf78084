/*
 * Checks remarks the spirit makes without being asked: a warning when health is low and a hostile
 * is in view, and lines about a pet's or the player's death that also show up in later prompts. It
 * also checks the journal settings that switch these remarks off or space them out. Each test
 * starts the LLM server through SpiritLlm and points the mod at it after the host starts. It then
 * inspects the requests the server received and the text on the HUD or in the Talk tab.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.SpiritLlm.talkHas;
import static org.junit.jupiter.api.Assertions.*;

import dev.drateren.chronicles.ModHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10-J12: what the spirit says on its own, and the player's say in it. */
class SpiritRemarksJobsTest {
    @TempDir Path world;

    /**
     * Creates the entity dx blocks along x from the player, at the same height, and adds it to the
     * player's level.
     */
    private static <T extends Entity> T spawn(ModHost host, EntityType<T> type, double dx) {
        T entity = type.create(host.player.level(), EntitySpawnReason.COMMAND);
        entity.setPos(host.player.getX() + dx, host.player.getY(), host.player.getZ());
        host.player.level().addFreshEntity(entity);
        return entity;
    }

    /**
     * Returns an empty string while the file can't be read yet, so tickUntil can keep polling it.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException notYetWritten) {
            return "";
        }
    }

    /** Lets a request that should not have been made reach the stand-in. */
    private static void settle(ModHost host) throws InterruptedException {
        // Real time passes first so an off-thread request could arrive, then two ticks let the
        // server act on anything that came back.
        Thread.sleep(300);
        host.tick(2);
    }

    @Test
    void lowHealthWithAHostileInSightForTenSecondsBringsAWarning() throws Exception {
        try (SpiritLlm llm = new SpiritLlm("Отступи к дому!"); ModHost host = ModHost.start(world)) {
            llm.custom("");
            // Creative mode keeps the zombie from harming the player while health stays at 5.
            host.player.setGameMode(GameType.CREATIVE);
            spawn(host, EntityType.ZOMBIE, 4);
            host.player.setHealth(5);
            // Starts on a server tick that is a multiple of 100, then lets ten seconds of
            // wall-clock time and 100 ticks pass with health still low.
            host.tickUntil(() -> host.server.getTickCount() % 100 == 0);
            Thread.sleep(10_000);
            host.tick(100);
            host.tickUntil(() -> SpiritLlm.hudHas(host, "Отступи к дому!"));
            // The first request's prompt names the low-health-and-enemies situation.
            assertTrue(llm.llm.requests.get(0).contains("мало здоровья и видимые враги"));
        }
    }

    @Test
    void aPetsDeathIsRememberedAndThePlayersDeathGetsOneQuietLine() throws Exception {
        try (SpiritLlm llm = new SpiritLlm(); ModHost host = ModHost.start(world)) {
            // cooldownMs 0 lets the chat after respawn go out as the second request.
            llm.custom(",\"cooldownMs\":0");
            ServerLevel level = host.player.level();
            TamableAnimal wolf = spawn(host, EntityType.WOLF, 2);
            wolf.setCustomName(Component.literal("Бим"));
            wolf.setOwner(host.player);
            // The owned, named wolf dies first and then the player, and the player's death line
            // must appear in the Talk tab.
            wolf.kill(level);
            host.player.kill(level);
            host.tickUntil(() -> talkHas(host, "I hear you: Игрок только что погиб: Alex fell out of the world."));
            host.player.respawn();
            host.player.connection.handleChat("@spirit что нового?");
            host.tickUntil(() -> llm.llm.requests.size() == 2);
            // The prompt for the chat after respawn must list the dead pet and mention both
            // events.
            String prompt = llm.llm.requests.get(1);
            assertTrue(prompt.contains("Погибшие питомцы игрока"), prompt);
            assertTrue(prompt.contains("Слух: Alex fell out of the world. Слух: у Alex погиб питомец (Бим)."), prompt);
        }
        // The pet's name stays on disk in the world's memorial.json after the host closes.
        assertTrue(Files.readString(world.resolve("drateren-chronicles/memorial.json")).contains("Бим"));
    }

    @Test
    void automaticRemarksFollowTheJournalSettingsOnTheServer() throws Exception {
        try (SpiritLlm llm = new SpiritLlm(); ModHost host = ModHost.start(world)) {
            llm.custom("");
            ServerLevel level = host.player.level();
            host.client.pressKey(71);
            host.tick(1);
            host.client.click("Journal settings");
            // Clicking the On button switches automatic remarks off, so the death that follows
            // must send no request.
            host.client.click("Remarks on its own: On");
            host.tick(2);
            host.player.kill(level);
            settle(host);
            assertEquals(0, llm.llm.requests.size(), "no remark when turned off");
            host.player.respawn();
            host.client.click("Remarks on its own: Off");
            host.client.slide("Time between remarks", 0);
            Path saved = world.resolve("drateren-chronicles/speech-preferences.json");
            // Turning remarks back on and setting the slider to 0 is saved as automaticEnabled
            // true with minIntervalMinutes 2.
            host.tickUntil(() -> read(saved).contains("{\"automaticEnabled\":true,\"minIntervalMinutes\":2}"));
            host.client.click("Done");
            host.player.kill(level);
            host.tickUntil(() -> talkHas(host, "Игрок только что погиб"));
            host.player.respawn();
            // A second death inside the interval sends no new request, so the count stays at 1.
            host.player.kill(level);
            settle(host);
            assertEquals(1, llm.llm.requests.size(), "one remark per interval");
            host.client.click("Journal settings");
            // Reset restores the default journal settings before finally deletes the client file.
            host.client.click("Reset");
            host.client.click("Done");
        } finally {
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles-client.json"));
        }
    }
}
