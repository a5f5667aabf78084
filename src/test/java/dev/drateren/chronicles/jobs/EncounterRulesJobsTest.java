/*
 * Checks the encounter rules the trials depend on. A lobby holds at most four members and ends
 * when its leader leaves. A start needs every member, and only members, inside the courtyard.
 * Members may be outside for up to five seconds. Death, disconnect or leaving aborts the trial
 * with no reward. Each reward is personal, claimed once, and only with free inventory space. After
 * a shutdown or a crash, the next start closes the open trial and keeps unclaimed rewards. The
 * tests use EncounterJobsTest's helpers for observing, preparing, running commands and clearing
 * waves.
 */
package dev.drateren.chronicles.jobs;

import static dev.drateren.chronicles.jobs.EncounterJobsTest.X;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.Y;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.Z;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.awaitWave;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.join;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.lanterns;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.observe;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.portals;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.prepare;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.run;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.waveMobs;
import static dev.drateren.chronicles.jobs.EncounterJobsTest.win;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.WorldStorageContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The encounter rules the trial jobs rest on: lobby, start, containment, aborts, rewards, restarts. */
class EncounterRulesJobsTest {
    /**
     * Suffix of the abort message sent to the other members.
     */
    private static final String CANCELLED = ". Встреча отменена без штрафа и награды.";
    @TempDir Path world;

    private static String last(ServerPlayer player) {
        return player.chatMessages.getLast().getString();
    }

    private static String bar(ServerPlayer player) {
        return player.actionBarMessages.getLast().getString();
    }

    @Test
    void aLobbyTakesUpToFourStationMembersAndEndsWithItsLeader() {
        try (ModHost host = ModHost.start(world)) {
            observe(host, host.player);
            String id = prepare(host, "normal");
            // A player joined directly, without observe, has not studied the station, so the first
            // join is refused.
            ServerPlayer bea = host.server.getPlayerList().join("Bea", UUID.randomUUID());
            bea.teleportTo(X, Y, Z);
            assertEquals(List.of("Сначала лично изучи эту станцию."), run(host, bea, "join " + id));
            observe(host, bea);
            // The place is taken by the lobby already open.
            assertEquals(List.of("На этом месте уже готовится или идёт испытание."), run(host, bea, "prepare normal"));
            // Anything other than an id from the listing is refused.
            assertEquals(List.of("Нужен корректный ID из /spirit encounter."), run(host, bea, "join lobby"));
            run(host, bea, "join " + id);
            assertEquals(List.of("Ты уже подтвердил участие."), run(host, bea, "join " + id));
            assertEquals(List.of("Запустить подготовку может её создатель."), run(host, bea, "start " + id));
            // The leader already belongs to a lobby and cannot open a second one.
            assertEquals(List.of("Ты уже участвуешь в подготовке или испытании: " + id), run(host, host.player, "prepare normal"));
            // With the leader and the first joiner, these two make four members, so the fifth at
            // 438 is turned away.
            for (String name : List.of("Cid", "Dan"))
                assertEquals("Участие подтверждено. Испытание ещё не началось.", run(host, join(host, name), "join " + id).getLast());
            assertEquals(List.of("В этой группе уже четыре участника."), run(host, join(host, "Eve"), "join " + id));

            // The leader leaving aborts the lobby for everyone, and the other member sees it as
            // ABORTED in the listing.
            run(host, host.player, "leave " + id);
            assertEquals("Участник прекратил испытание" + CANCELLED, last(bea));
            assertEquals(List.of("NORMAL · ABORTED · " + id), run(host, bea, ""));
        }
    }

    @Test
    void aStartNeedsThePartyAloneInTheCourtyardWhichItMayLeaveForFiveSeconds() {
        try (ModHost host = ModHost.start(world)) {
            ServerPlayer alex = host.player;
            // Creative mode keeps the leader from being killed by the waves during the countdown
            // below.
            alex.setGameMode(GameType.CREATIVE); // out of the zombies' reach while Bea is away
            observe(host, alex);
            String id = prepare(host, "normal");
            ServerPlayer bea = join(host, "Bea");
            run(host, bea, "join " + id);
            // This player observed but never joined, so standing in the courtyard blocks the start
            // at 459; moving to z 30 clears the way.
            ServerPlayer cid = join(host, "Cid");
            bea.teleportTo(X, Y, 48.5);
            assertEquals(List.of("Перед стартом все участники должны войти во двор испытания."), run(host, alex, "start " + id));
            bea.teleportTo(X, Y, Z);
            assertEquals(List.of("Во дворе находится игрок без подтверждённого участия."), run(host, alex, "start " + id));
            cid.teleportTo(X, Y, 30);
            assertEquals("Испытание запущено: NORMAL", run(host, alex, "start " + id).getLast());
            // A lobby can be started only once.
            assertEquals(List.of("Этот запуск уже состоялся или отменён."), run(host, alex, "start " + id));

            // One tick after the exit the bar shows 5 s, and 40 ticks later, about two seconds at
            // 20 ticks a second, it shows 3 s.
            bea.teleportTo(X, Y, 48.5);
            host.tick(1);
            assertEquals("Вернись за светящуюся границу: 5 с", bar(bea));
            host.tick(40);
            assertEquals("Вернись за светящуюся границу: 3 с", bar(bea));
            // Returning resets the countdown, so the next exit starts again from five seconds.
            bea.teleportTo(X, Y, Z);
            host.tick(1);
            assertEquals("Ты снова во дворе — испытание продолжается", bar(bea));
            bea.teleportTo(X, Y, 48.5);
            // Still running after 100 ticks, five seconds outside; one tick more aborts the trial
            // and removes its mobs and portal.
            host.tick(100);
            assertEquals(1, portals(host), "five seconds outside are allowed");
            host.tick(1);
            assertEquals("Участник покинул двор испытания" + CANCELLED, last(alex));
            assertEquals(List.of("NORMAL · ABORTED · " + id), run(host, alex, ""));
            assertEquals(List.of(), waveMobs(host));
            assertEquals(0, portals(host));
        }
    }

    @Test
    void deathDisconnectOrLeavingCancelsWithoutReward() {
        try (ModHost host = ModHost.start(world)) {
            ServerPlayer alex = host.player;
            observe(host, alex);
            ServerPlayer bea = join(host, "Bea");
            String id = prepare(host, "normal");
            run(host, bea, "join " + id);
            run(host, alex, "start " + id);
            awaitWave(host);
            // A member's death aborts the trial for the others.
            bea.kill(host.server.overworld());
            host.tick(1);
            assertEquals("Участник погиб" + CANCELLED, last(alex));
            assertEquals(List.of("NORMAL · ABORTED · " + id), run(host, alex, ""));
            assertEquals(List.of(), waveMobs(host));
            assertEquals(48.5, alex.getZ(), "the living member is moved to the safe exit");

            alex.teleportTo(X, Y, Z);
            String lobby = prepare(host, "empowered");
            // The second member respawns and joins the new lobby; disconnecting then aborts it
            // even before a start.
            bea.respawn();
            bea.teleportTo(X, Y, Z);
            run(host, bea, "join " + lobby);
            host.server.getPlayerList().remove(bea);
            assertEquals("Участник вышел из игры" + CANCELLED, last(alex));

            alex.teleportTo(X, Y, Z);
            String solo = prepare(host, "normal");
            run(host, alex, "start " + solo);
            awaitWave(host);
            // Leaving a started trial cancels it with no penalty or reward.
            assertEquals("Встреча отменена. Штрафа и награды нет.", run(host, alex, "leave " + solo).getLast());
            // The listing shows all three aborted encounters, newest first.
            assertEquals(List.of("NORMAL · ABORTED · " + solo, "EMPOWERED · ABORTED · " + lobby, "NORMAL · ABORTED · " + id),
                    run(host, alex, ""));
            assertEquals(0, portals(host));
        }
    }

    @Test
    void eachMemberClaimsOnlyTheirOwnRewardOnceAndOnlyWithRoom() {
        try (ModHost host = ModHost.start(world)) {
            ServerPlayer alex = host.player;
            observe(host, alex);
            ServerPlayer bea = join(host, "Bea");
            String id = prepare(host, "normal");
            run(host, bea, "join " + id);
            run(host, alex, "start " + id);
            String reward = win(host, alex);
            // The other member's claim code is the last word of their last message; codes differ
            // between members.
            String beas = EncounterJobsTest.lastWord(List.of(last(bea)));
            assertNotEquals(reward, beas);
            // A member cannot claim another member's reward.
            assertEquals(List.of("Ожидающая личная награда не найдена."), run(host, bea, "claim " + reward));
            // All 36 main inventory slots are filled with coal; the claim is refused but the
            // reward stays pending until slot 5 is emptied.
            for (int slot = 0; slot < 36; slot++) alex.getInventory().setItem(slot, new ItemStack(Items.COAL, 64));
            assertEquals(List.of("Освободи место в инвентаре: награда останется ждать."), run(host, alex, "claim " + reward));
            alex.getInventory().setItem(5, ItemStack.EMPTY);
            run(host, alex, "claim " + reward);
            // A claimed reward cannot be claimed again.
            assertEquals(List.of("Эта награда уже получена."), run(host, alex, "claim " + reward));
            run(host, bea, "claim " + beas);
            assertEquals(List.of(1, 1), List.of(lanterns(alex), lanterns(bea)));
        }
    }

    @Test
    void aServerStopOrCrashMidWaveEndsTheTrialAndTheNextStartKeepsUnclaimedRewards() throws Exception {
        String won, reward, stopped, ledger, history;
        Path data;
        // Closed by hand in finally rather than by try-with-resources, so host and data stay in
        // scope for the checks after shutdown.
        ModHost host = ModHost.start(world);
        try {
            observe(host, host.player);
            won = prepare(host, "normal");
            run(host, host.player, "start " + won);
            reward = win(host, host.player);
            host.player.teleportTo(X, Y, Z);
            stopped = prepare(host, "normal");
            run(host, host.player, "start " + stopped);
            awaitWave(host);
            // The files are read mid-wave, before shutdown rewrites them.
            data = WorldStorageContext.directory();
            ledger = Files.readString(data.resolve("encounters.json"));
            history = Files.readString(data.resolve("combat-history.json"));
        } finally {
            host.close();
        }
        // Shutdown removed the wave mobs and recorded the trial as ended by SERVER_STOP.
        assertEquals(List.of(), waveMobs(host));
        assertTrue(Files.readString(data.resolve("combat-history.json")).contains("\"reason\":\"SERVER_STOP\""));
        // Putting back the mid-wave files leaves an open trial, and the next startup must close it
        // itself.
        Files.writeString(data.resolve("encounters.json"), ledger); // as a crash mid-wave leaves them
        Files.writeString(data.resolve("combat-history.json"), history);
        try (ModHost again = ModHost.start(world)) {
            // Startup ends the open trial with the reason RESTART.
            assertTrue(EncounterJobsTest.store("combat-history.json").contains("\"reason\":\"RESTART\""));
            // The aborted trial and the earlier success are both listed, and the unclaimed reward
            // still shows its claim command.
            assertEquals(List.of("NORMAL · ABORTED · " + stopped, "NORMAL · SUCCESS · " + won,
                    "Реликвия ждёт: /spirit encounter claim " + reward), run(again, again.player, ""));
            run(again, again.player, "claim " + reward);
            assertEquals(1, lanterns(again.player));
            again.player.teleportTo(X, Y, Z);
            // Once the trial is closed, the courtyard accepts a new lobby.
            assertTrue(run(again, again.player, "prepare normal").getFirst().startsWith("Подготовка NORMAL"));
        }
    }
}
