/*
 * Watches each online player every 100 server ticks and turns lasting changes in their situation
 * into short spirit narrations. For each player, quest progress is advanced first. Then four
 * signals are sampled: biome, low-health danger, exposure to a storm, and a progress token. These
 * feed a per-player Tracker that emits at most one event per sample. An event becomes a Russian
 * prompt for SpiritAi, along with a relevance check that rereads the player's live state when
 * narration happens. Trackers are removed on disconnect and all cleared by reset.
 */
package dev.drateren.chronicles;

import dev.drateren.chronicles.ai.SpiritAi;
import dev.drateren.chronicles.ai.SpiritJourneyContext;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.SpiritSenses;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class SpiritProactive {
    /**
     * At the normal 20 ticks per second, this is a check every 5 seconds.
     */
    private static final int CHECK_EVERY_TICKS = 100;
    /**
     * Trackers keyed by player UUID, created lazily on the first check after a player joins.
     */
    private static final Map<UUID, Tracker> WATCH = new HashMap<>();
    public enum Cause { PERSONAL_PROGRESS, BIOME, DANGER, STORM }
    public record Signals(String biome, boolean danger, boolean storm, String progressToken) {
        public Signals { Objects.requireNonNull(biome); Objects.requireNonNull(progressToken); }
    }
    public record Event(Cause cause, String subject) {}
    /**
     * For each kind, keeps when it last changed and whether its event has fired since then. A
     * change restarts the timer and rearms the kind.
     */
    public static final class Tracker {
        private Signals previous;
        private long lastSample, biomeSince, dangerSince, stormSince, progressSince;
        private boolean biomeConsumed, dangerConsumed, stormConsumed, progressConsumed;
        /**
         * now is wall-clock milliseconds, so the thresholds below are 10 and 30 seconds.
         */
        public Optional<Event> sample(Signals current, long now) {
            if (now < 0) throw new IllegalArgumentException("Negative observation clock");
            // The first sample, or a clock that has gone backwards, sets a baseline. The current
            // biome and progress count as already seen. Danger and storm stay armed if already
            // active, so a player who joins mid-storm is still warned after 30 s.
            if (previous == null || now < lastSample) {
                previous = current; progressSince = biomeSince = dangerSince = stormSince = lastSample = now;
                progressConsumed = biomeConsumed = true;
                dangerConsumed = !current.danger(); stormConsumed = !current.storm();
                return Optional.empty();
            }
            // Turning danger or storm off also rearms that kind, but it cannot fire until the
            // condition is true again, because the checks below require current.danger() or
            // current.storm().
            if (!current.biome().equals(previous.biome())) { biomeSince = now; biomeConsumed = false; }
            if (current.danger() != previous.danger()) { dangerSince = now; dangerConsumed = false; }
            if (current.storm() != previous.storm()) { stormSince = now; stormConsumed = false; }
            if (!current.progressToken().equals(previous.progressToken())) { progressSince = now; progressConsumed = false; }
            previous = current; lastSample = now;
            // Example: danger starts at a sample at t=0. The samples at 5 s see only 5000 ms
            // elapsed, and the sample at 10 s fires it. A progress token that changes again within
            // 10 s restarts its wait. The biome "unknown" never fires.
            boolean danger = current.danger() && !dangerConsumed && now - dangerSince >= 10_000;
            boolean storm = current.storm() && !stormConsumed && now - stormSince >= 30_000;
            boolean progress = !progressConsumed && now - progressSince >= 10_000;
            boolean biome = !biomeConsumed && !"unknown".equals(current.biome()) && now - biomeSince >= 30_000;
            // Each event kind is consumed independently of the others.
            if (danger) dangerConsumed = true;
            if (storm) stormConsumed = true;
            if (progress) progressConsumed = true;
            if (biome) biomeConsumed = true;
            // Priority order: danger, storm, progress, then biome.
            if (danger) return Optional.of(new Event(Cause.DANGER, ""));
            if (storm) return Optional.of(new Event(Cause.STORM, ""));
            if (progress) return Optional.of(new Event(Cause.PERSONAL_PROGRESS, current.progressToken()));
            if (biome) return Optional.of(new Event(Cause.BIOME, current.biome()));
            return Optional.empty();
        }
    }
    private SpiritProactive() {}
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(SpiritProactive::onTick);
        // Removing the tracker means a rejoining player starts from a fresh baseline.
        ServerPlayConnectionEvents.DISCONNECT.register((handler,server)->WATCH.remove(handler.player.getUUID()));
    }
    public static void reset() { WATCH.clear(); }
    private static void onTick(MinecraftServer server) {
        if (server.getTickCount()%CHECK_EVERY_TICKS!=0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Quest progress is advanced before the signals are read, so the progress token
            // reflects this tick's update.
            SpiritQuests.tickProgress(player);
            Signals current = signals(player);
            // Wall-clock time, not tick count, is passed; a clock jump backwards makes the tracker
            // take a new baseline.
            Optional<Event> event = WATCH.computeIfAbsent(player.getUUID(), ignored->new Tracker()).sample(current, System.currentTimeMillis());
            if (event.isEmpty()) continue;
            Event fact = event.get();
            SpiritAi.narrate(server, player, prompt(fact), ()->relevant(player, fact));
        }
    }
    private static Signals signals(ServerPlayer player) {
        return new Signals(SpiritSenses.biomeName(player), danger(player), storm(player), SpiritJourneyContext.capture(player).progressToken());
    }
    /**
     * Health 6 or less is three hearts. At least one hostile must also be counted by SpiritSenses.
     */
    private static boolean danger(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && player.getHealth()<=6f && SpiritSenses.countHostiles(player)>0;
    }
    private static boolean storm(ServerPlayer player) {
        // Only the overworld counts, and the player's block must see the sky, so being under cover
        // or in another dimension never counts as a storm.
        return player.level().dimension()==Level.OVERWORLD && player.level().isThundering() && player.level().canSeeSky(player.blockPosition());
    }
    /**
     * Checked when narration happens: progress and biome events stay relevant only while their
     * subject is unchanged, and danger and storm only while the condition still holds.
     */
    private static boolean relevant(ServerPlayer player, Event fact) {
        return switch (fact.cause()) {
            case PERSONAL_PROGRESS -> fact.subject().equals(SpiritJourneyContext.capture(player).progressToken());
            case BIOME -> fact.subject().equals(SpiritSenses.biomeName(player));
            case DANGER -> danger(player);
            case STORM -> storm(player);
        };
    }
    private static String prompt(Event event) {
        return switch (event.cause()) {
            case PERSONAL_PROGRESS -> "У игрока только что изменились подтверждённые личные находки или ход вылазки. Одной короткой фразой отреагируй на актуальный выбор, прогресс либо результат из сохранённой личной памяти. Не называй выбор победой и не выдумывай завершение цели.";
            // Drops everything up to the first colon and turns underscores into spaces, e.g.
            // "minecraft:dark_forest" becomes "dark forest". With no colon, indexOf gives -1 and
            // the whole name is kept.
            case BIOME -> "Игрок уже не менее тридцати секунд исследует новый для этой прогулки биом: " + event.subject().substring(event.subject().indexOf(':')+1).replace('_',' ') + ". Коротко отметь конкретную особенность этой местности, не обещая скрытых построек и сокровищ.";
            case DANGER -> "У игрока уже некоторое время мало здоровья и видимые враги рядом. Одной короткой полезной фразой предложи отступить в безопасное место; без поздравлений и отвлечённой болтовни.";
            case STORM -> "Игрок находится снаружи, и уже некоторое время продолжается гроза. Одной короткой уместной фразой напомни о возможности укрыться.";
        };
    }
}
