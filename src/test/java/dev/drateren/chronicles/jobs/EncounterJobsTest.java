/*
 * Drives the encounter trials on a running server through ModHost: commands are sent as players,
 * ticks are advanced and chat, entities and saved files are inspected. The static helpers are
 * shared with EncounterRulesJobsTest. A player must first observe the station from the courtyard
 * with a spyglass. prepare then yields a lobby id from the reply, other observed players join, the
 * leader starts, win clears the waves and yields a claim code, and claim hands out the lantern.
 * until and awaitWave advance ticks until a condition holds, and a test fails if 400 ticks pass
 * first.
 */
package dev.drateren.chronicles.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mrstilu2k6.gateway_of_doom.entity.GatewayPortalEntity;
import dev.drateren.chronicles.ModHost;
import dev.drateren.chronicles.ai.SpiritConfig;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.ai.llm.LlmProviders;
import dev.drateren.chronicles.station.StationService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.llm.LlmStandIn;

/** J33-J37: courtyard trials at the abandoned station the fixed seed puts at (240..255, 48..63). */
class EncounterJobsTest {
    /**
     * Mobs are later held within x 244..255 and z 50..61 around this point, and z 48.5 is the safe
     * exit just outside.
     */
    static final double X = 250.5, Y = 64, Z = 55.5; // the courtyard's anchor
    @TempDir Path world;

    /** Stands on the anchor and observes the station through a spyglass. */
    static void observe(ModHost host, ServerPlayer player) {
        // Three ticks let the teleport settle before the player turns to pitch 90, straight down.
        player.teleportTo(X, Y, Z);
        host.tick(3);
        player.setXRot(90);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(Items.SPYGLASS));
        player.startUsingItem(InteractionHand.MAIN_HAND);
        // The spyglass stays in use for 45 ticks before release.
        host.tick(45);
        player.releaseUsingItem();
    }

    static ServerPlayer join(ModHost host, String name) {
        // A name-based UUID gives the same player id for the same name.
        ServerPlayer player = host.server.getPlayerList().join(name, UUID.nameUUIDFromBytes(name.getBytes()));
        observe(host, player);
        return player;
    }

    /** Runs a command as this player; the chat lines sent back. */
    static List<String> run(ModHost host, ServerPlayer player, String command) {
        // Only messages added after this size count as the reply; two ticks give the server time
        // to send them.
        int before = player.chatMessages.size();
        // strip turns an empty command into the bare listing "spirit encounter".
        player.connection.handleCommand(("spirit encounter " + command).strip());
        host.tick(2);
        return ModHost.text(player.chatMessages.subList(before, player.chatMessages.size()));
    }

    static String lastWord(List<String> lines) {
        // The last word of the last line is where replies put a lobby id or a claim code.
        String line = lines.getLast();
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Prepares a lobby on the courtyard; its id from the printed start command. */
    static String prepare(ModHost host, String mode) {
        return lastWord(run(host, host.player, "prepare " + mode));
    }

    static List<Mob> waveMobs(ModHost host) {
        List<Mob> mobs = new ArrayList<>();
        for (Entity entity : host.server.overworld().getAllEntities())
            if (entity instanceof Mob mob && mob.isAlive() && mob.entityTags().contains(GatewayPortalEntity.WAVE_MOB_TAG)) mobs.add(mob);
        return mobs;
    }

    static long portals(ModHost host) {
        long count = 0;
        for (Entity entity : host.server.overworld().getAllEntities()) if (entity instanceof GatewayPortalEntity) count++;
        return count;
    }

    static void until(ModHost host, BooleanSupplier condition) {
        // Polls one tick at a time; the assert after the loop turns a timeout into a failure
        // message instead of a silent pass.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) host.tick(1);
        assertTrue(condition.getAsBoolean(), "condition not reached in 400 ticks");
    }

    static List<Mob> awaitWave(ModHost host) {
        until(host, () -> !waveMobs(host).isEmpty());
        return waveMobs(host);
    }

    /** The party clears both waves; the chat line with the claim command of the player. */
    static String win(ModHost host, ServerPlayer player) {
        for (int wave = 0; wave < 2; wave++)
            for (Mob mob : awaitWave(host)) mob.hurtServer(host.server.overworld(), DamageSource.playerAttack(player), 1000);
        until(host, () -> player.chatMessages.getLast().getString().contains("claim"));
        // The claim line is the player's last chat message once the condition holds, so its last
        // word is the claim code.
        return lastWord(ModHost.text(player.chatMessages));
    }

    static int lanterns(ServerPlayer player) {
        return player.getInventory().countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse("drateren_chronicles:wayfarer_lantern")));
    }

    static String store(String file) throws Exception {
        // Files come from the current world's storage directory.
        return Files.readString(WorldStorageContext.directory().resolve(file));
    }

    @Test
    void listAndPrepareOpenALobbyOnlyOnAnObservedCourtyard() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            ServerPlayer alex = host.player;
            assertTrue(host.command("spirit encounter").getFirst().contains("/spirit encounter prepare normal"));
            alex.teleportTo(X, Y, Z);
            // Standing on the courtyard is not enough; without the player's own observation the
            // command refuses.
            assertEquals(List.of("Нужна лично изученная станция с двором. Встань на её территории."),
                    host.command("spirit encounter prepare normal"));
            observe(host, alex);
            List<String> reply = run(host, alex, "prepare normal");
            String id = lastWord(reply);
            assertTrue(reply.getFirst().startsWith("Подготовка NORMAL. Для друзей: /spirit encounter join " + id));
            assertEquals(List.of("NORMAL · LOBBY · " + id), host.command("spirit encounter"));
            JsonObject saved = JsonParser.parseString(store("encounters.json")).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonObject(id);
            assertEquals(alex.getUUID().toString(), saved.get("leader").getAsString());
            // The saved deadline is 300,000 ms, five minutes, after creation.
            assertEquals(300_000, saved.get("deadlineAt").getAsLong() - saved.get("createdAt").getAsLong());
            // Particles are cleared first, so only those from the next 20 ticks count; the corner
            // at x 244, z 50 matches the low corner of the mob bounds.
            host.server.overworld().clearParticles();
            host.tick(20);
            assertTrue(host.server.overworld().particles().stream().anyMatch(particle -> particle.options() == ParticleTypes.END_ROD
                    && particle.x() == 244 && particle.z() == 50), "the arena's corner is marked");

            // The courtyard's discovery id lets prepare name the place explicitly.
            String place = StationService.knownCourtyards(alex).getFirst().key().id();
            run(host, alex, "leave " + id);
            assertTrue(store("combat-history.json").contains("\"elapsedMillis\":0,"), "a lobby that never started took no time");
            // Forty blocks away, an explicit place still needs the player on the station.
            alex.teleportTo(X, Y, Z + 40);
            assertEquals(List.of("Для подготовки нужно находиться на станции."), run(host, alex, "prepare empowered " + place));
            alex.teleportTo(X, Y, Z);
            String second = lastWord(run(host, alex, "prepare empowered " + place));
            // The listing shows the newest first: the empowered lobby, then the aborted normal
            // one.
            assertEquals(List.of("EMPOWERED · LOBBY · " + second, "NORMAL · ABORTED · " + id), host.command("spirit encounter"));
        }
    }

    @Test
    void aSecondPlayerJoinsTheLeaderStartsAndTheWinnerClaimsTheLantern() {
        try (ModHost host = ModHost.start(world)) {
            ServerPlayer alex = host.player;
            observe(host, alex);
            String id = prepare(host, "normal");
            // join also runs observe, which the encounter rules require before joining a lobby.
            ServerPlayer bea = join(host, "Bea");
            assertEquals("Участие подтверждено. Испытание ещё не началось.", run(host, bea, "join " + id).getLast());
            // The leader is told the size of the party so far.
            assertEquals("Bea подтвердил участие. Состав до старта: 2", alex.chatMessages.getLast().getString());
            assertEquals(List.of("Ты вышел из подготовки."), run(host, bea, "leave " + id));
            // Rejoining after leaving is allowed before the start.
            run(host, bea, "join " + id);

            assertEquals("Испытание запущено: NORMAL", run(host, alex, "start " + id).getLast());
            assertEquals(1, portals(host));
            // The strategy test gets one or two mobs a wave for a single player.
            assertEquals(4, awaitWave(host).size(), "two players face four zombies a wave");
            String reward = win(host, alex);
            assertTrue(bea.chatMessages.getLast().getString().startsWith("Испытание пройдено."));
            assertEquals(List.of("Реликвия получена. Её действие можно использовать из руки."), run(host, alex, "claim " + reward));
            assertEquals(1, lanterns(alex));
        }
    }

    @Test
    void theTrialsTabPreparesStartsAndLeavesThroughTheJournal() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            observe(host, host.player);
            // A key press, then the Trials tab chosen by its label.
            host.client.pressKey(71);
            host.tick(2);
            host.client.click("Trials");
            host.tickUntil(() -> screen(host).contains("Abandoned station"));
            assertTrue(screen(host).contains("Preparing opens a lobby for 5 minutes. Friends can join before you start."));
            click(host, "Normal", "Trial waiting to start");
            assertTrue(screen(host).contains("Mode: Normal") && screen(host).contains("Party: 1"));
            // With the only member outside the courtyard, the start is refused, and the refusal
            // appears on the screen.
            host.player.teleportTo(X, Y, 48.5); // the safe exit, outside the courtyard
            click(host, "Start trial", "Перед стартом все участники должны войти во двор испытания.");
            // Leaving a lobby that never started ends it with no portal spawned.
            click(host, "Leave", "Trial cancelled");
            assertEquals(0, portals(host));
        }
    }

    /** Clicks once the 150 ms request throttle has passed, then waits for the text. */
    static void click(ModHost host, String label, String expected) throws InterruptedException {
        // Sleeps in real time, 50 ms past the throttle, because the throttle counts wall-clock
        // time, not ticks.
        Thread.sleep(200);
        assertTrue(host.client.click(label), label);
        host.tickUntil(() -> screen(host).contains(expected));
    }

    static String screen(ModHost host) {
        // Joining all screen lines lets one contains check span several widgets.
        return String.join(" ", host.client.screenText());
    }

    @Test
    void theRuntimeHoldsMobsInTheCourtyardGuardsDamageAndCleansUp() throws Exception {
        try (ModHost host = ModHost.start(world)) {
            ServerPlayer alex = host.player;
            observe(host, alex);
            run(host, alex, "start " + prepare(host, "normal"));
            Mob mob = awaitWave(host).getFirst();
            // With its target cleared and placed 30 blocks out, one tick later the mob targets its
            // party member again and stands back inside the bounds checked next.
            mob.setTarget(null);
            mob.teleportTo(X, Y, Z + 30);
            host.tick(1);
            assertSame(alex, mob.getTarget());
            BlockPos back = mob.blockPosition();
            assertTrue(back.getX() >= 244 && back.getX() <= 255 && back.getZ() >= 50 && back.getZ() <= 61, back.toString());

            // A random UUID gives a player outside the party.
            ServerPlayer bea = host.server.getPlayerList().join("Bea", UUID.randomUUID());
            bea.teleportTo(X, Y, 40);
            assertTrue(!bea.attack(alex) && !alex.attack(bea), "no PvP with an active party");
            // Mob damage reaches the party member but not the outsider.
            assertTrue(!bea.hurtServer(host.server.overworld(), DamageSource.mobAttack(mob), 2), "the mob hurts only its party");
            assertTrue(alex.hurtServer(host.server.overworld(), DamageSource.mobAttack(mob), 1));

            win(host, alex);
            assertEquals(List.of(), waveMobs(host));
            assertEquals(0, portals(host));
            // Winning moves the party to the safe exit at z 48.5.
            assertEquals(48.5, alex.getZ(), "moved to the safe exit");
            assertTrue(store("combat-history.json").contains("\"outcome\":\"SUCCESS\""));
            assertTrue(store("combat-events.jsonl").contains("\"event\":\"END\""));
        }
    }

    @Test
    void theSpiritPicksAStrategyAndAnInvalidReplyKeepsTheAuthoredOne() throws Exception {
        // Replies are served in order, one for each lobby prepared below. breather is taken, while
        // frenzy is not taken, so the second wave keeps the authored strategy.
        LlmStandIn llm = new LlmStandIn(0, List.of("{\"strategyId\":\"breather\"}", "{\"strategyId\":\"frenzy\"}"));
        llm.start();
        Path config = FabricLoader.getInstance().getConfigDir().resolve("drateren-chronicles.json");
        // The config points the custom provider at the local port; the two resets then make
        // SpiritConfig and LlmProviders load it.
        Files.writeString(config, "{\"provider\":\"custom\",\"proactive\":false,\"cooldownMs\":0,\"custom\":"
                + "{\"baseUrl\":\"http://127.0.0.1:" + llm.port() + "/v1\",\"model\":\"stand-in\"}}");
        SpiritConfig.reset();
        LlmProviders.reset();
        try (ModHost host = ModHost.start(world)) {
            observe(host, host.player);
            for (int wanted : new int[] {1, 2}) { // breather, then steady: zombies a wave for one unarmed player
                String id = prepare(host, "normal");
                // Ticks for three seconds of wall-clock time, since the reply arrives
                // asynchronously and must land before the start.
                long replied = System.currentTimeMillis() + 3000;
                host.tickUntil(() -> System.currentTimeMillis() > replied); // the plan's reply arrives meanwhile
                run(host, host.player, "start " + id);
                assertEquals(wanted, awaitWave(host).size());
                run(host, host.player, "leave " + id);
                // Leaving can move the player to the safe exit, and the next prepare needs them
                // back on the courtyard.
                host.player.teleportTo(X, Y, Z);
            }
        } finally {
            // The server is stopped, the config deleted and both caches reset, so later tests
            // start from the default provider.
            llm.stop();
            Files.delete(config);
            SpiritConfig.reset();
            LlmProviders.reset();
        }
    }
}
