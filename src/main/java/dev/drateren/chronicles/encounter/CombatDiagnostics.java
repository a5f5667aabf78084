/*
 * Records diagnostics for combat encounters and keeps a short history of their results. `capture`
 * turns a player's equipment and attributes into a bounded `Gear` snapshot. `started` creates an
 * in-memory `Running` entry for an encounter, `observe` and `returned` update it only while that
 * entry exists, and `finished` removes it and appends a `Result` to the persisted history. Each
 * step also writes a JSON event line to the logger and to a per-world file that rotates by size.
 * `recentForm` reads the history back to score a party. Storage and logging failures are reported
 * once through `warning` and never thrown to callers.
 */
package dev.drateren.chronicles.encounter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.encounter.CombatantSnapshot;
import dev.drateren.chronicles.core.encounter.RecentForm;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CombatDiagnostics {
    private static final Gson JSON = new Gson();
    private static final Logger LOG = LoggerFactory.getLogger("drateren_chronicles.combat");
    /**
     * Persisted result history, oldest first; `finished` trims it to the newest `HISTORY_LIMIT`
     * entries.
     */
    private static final JsonStore<List<Result>> HISTORY = new JsonStore<>("combat-history.json",
            new TypeToken<List<Result>>() {
            });
    private static final int HISTORY_LIMIT = 64;
    /**
     * When an append could push `combat-events.jsonl` past 1 MiB, `event` moves the file aside to
     * `combat-events.previous.jsonl` first.
     */
    private static final long MAX_LOG_BYTES = 1_048_576L;
    /**
     * Holds one entry per encounter from `started` until `finished` removes it, so `observe` and
     * `returned` do nothing for encounters outside that window.
     */
    private final Map<UUID, Running> running = new HashMap<>();
    /**
     * Set by the first failure, so later failures from this instance are not logged again.
     */
    private boolean warned;

    record Gear(UUID playerId, String gameMode, String mainHand, String offHand, List<String> armorItems,
                double attackDamage, double armor, double maxHealth, int enchantmentLevels, boolean shield,
                boolean ranged, boolean debug) {
        /**
         * Copying the list keeps later changes to the caller's armor list out of this record;
         * `List.copyOf` also rejects null elements.
         */
        Gear {
            armorItems = List.copyOf(armorItems);
        }

        /**
         * Keeps only the combat numbers and flags. The item ids, game mode and enchantment total
         * are logged but not passed on.
         */
        CombatantSnapshot combatant() {
            return new CombatantSnapshot(
                    playerId, attackDamage, armor, maxHealth, shield, ranged, debug
            );
        }
    }

    record Result(UUID encounterId, List<UUID> participants, long elapsedMillis, String outcome,
                  String reason, boolean skillEligible, int observedMobs, int returns, String strategyId) {
        /**
         * Copies the participant list so a stored result does not follow later changes to the
         * session's list.
         */
        Result {
            participants = List.copyOf(participants);
        }
    }

    /**
     * Per-encounter counters. `previous` is the mob set from the last `observe` call, and
     * `observed` collects every mob id seen, up to 64.
     */
    private static final class Running {
        final Set<UUID> observed = new HashSet<>();
        Set<UUID> previous = Set.of();
        int wave;
        int returns;
        boolean debug;
    }

    static Gear capture(ServerPlayer player) {
        List<EquipmentSlot> armor = List.of(
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        );
        // The order is fixed as main hand, off hand, then the four armor slots. Indexes 0 and 1
        // and `subList(0, 2)` below rely on it.
        ArrayList<ItemStack> stacks = new ArrayList<>();
        stacks.add(player.getMainHandItem());
        stacks.add(player.getOffhandItem());
        for (EquipmentSlot slot : armor) {
            stacks.add(player.getItemBySlot(slot));
        }
        int levels = 0;
        for (ItemStack stack : stacks) {
            for (Object2IntMap.Entry<Holder<Enchantment>> enchantment :
                    stack.getEnchantments().entrySet()) {
                // Each enchantment adds at most 255 and the running total stops at 255. For
                // example, levels 200, 100 and 5 give 200, then 255, then 255.
                levels = Math.min(255, levels + Math.min(255, enchantment.getIntValue()));
            }
        }
        // Only the two hands are checked: any item carrying the `BLOCKS_ATTACKS` component counts
        // as a shield.
        boolean shield = stacks.subList(0, 2).stream()
                .anyMatch(stack -> stack.has(DataComponents.BLOCKS_ATTACKS));
        // Ranged means a projectile weapon such as a bow or crossbow, or a trident, held in either
        // hand.
        boolean ranged = stacks.subList(0, 2).stream().anyMatch(stack ->
                stack.getItem() instanceof ProjectileWeaponItem || stack.is(Items.TRIDENT));
        return new Gear(
                player.getUUID(),
                player.gameMode().getSerializedName(),
                itemId(stacks.get(0)),
                itemId(stacks.get(1)),
                armor.stream().map(slot -> itemId(player.getItemBySlot(slot))).toList(),
                finite(player.getAttributeValue(Attributes.ATTACK_DAMAGE), 256.0),
                finite(player.getArmorValue(), 80.0),
                finite(player.getMaxHealth(), 200.0),
                levels,
                shield,
                ranged,
                debug(player)
        );
    }

    /**
     * Creative, spectator and invulnerable players are marked debug, which `finished` uses to keep
     * their results out of skill scoring.
     */
    static boolean debug(ServerPlayer player) {
        return player.gameMode() == GameType.CREATIVE
                || player.gameMode() == GameType.SPECTATOR
                || player.getAbilities().invulnerable;
    }

    /**
     * Non-finite values become 0 and the rest are clamped into the range 0 to `max`. For example,
     * `finite(300, 256)` gives 256 and `finite(-1, 80)` gives 0.
     */
    private static double finite(double value, double max) {
        return Double.isFinite(value) ? Math.clamp(value, 0.0, max) : 0.0;
    }

    private static String itemId(ItemStack stack) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Registry ids longer than 160 characters are cut down to their first 160 characters.
        return id.length() <= 160 ? id : id.substring(0, 160);
    }

    /**
     * Scans the history from newest to oldest and scores at most 8 results. A result counts only
     * if it is skill-eligible and shares at least one participant with the party. Results that are
     * neither a success nor a failure are skipped and do not use up one of the 8 places. Any error
     * returns `RecentForm.EMPTY`.
     */
    RecentForm recentForm(List<CombatantSnapshot> party) {
        try {
            Set<UUID> members = party.stream().map(CombatantSnapshot::playerId).collect(Collectors.toSet());
            List<Result> results = HISTORY.get(ArrayList::new);
            int wins = 0;
            int failures = 0;
            int considered = 0;
            for (int i = results.size() - 1; i >= 0 && considered < 8; i--) {
                Result result = results.get(i);
                if (!result.skillEligible() || Collections.disjoint(result.participants(), members)) {
                    continue;
                }
                // A failure is a `FAILURE` outcome, or a `DEATH` or `EXECUTION_TIMEOUT` reason,
                // whatever the outcome was.
                if (result.outcome().equals("SUCCESS")) {
                    wins++;
                } else if (result.outcome().equals("FAILURE")
                        || result.reason().equals("DEATH")
                        || result.reason().equals("EXECUTION_TIMEOUT")) {
                    failures++;
                } else {
                    continue;
                }
                considered++;
            }
            return new RecentForm(wins, failures);
        } catch (RuntimeException error) {
            warning(error);
            return RecentForm.EMPTY;
        }
    }

    /**
     * Only logs the prepared party; no running stats exist until `started`.
     */
    void prepared(EncounterSession session, List<Gear> gear) {
        event("PREPARE", session, Map.of("party", gear));
    }

    void started(EncounterSession session) {
        Running stats = new Running();
        // The encounter starts as debug if any captured gear was debug. `observe` and `finished`
        // can also set it later, but never clear it.
        stats.debug = session.gear().stream().anyMatch(Gear::debug);
        running.put(session.id(), stats);
        event("START", session, Map.of("party", session.gear(), "plan", session.plan()));
    }

    void observe(EncounterSession session, List<UUID> tracked, Function<UUID, ServerPlayer> players) {
        Running stats = running.get(session.id());
        if (stats == null) {
            return;
        }
        // Players are re-checked on every call, so one who switches to creative mid-fight still
        // marks the whole encounter as debug.
        for (UUID owner : session.consenting()) {
            ServerPlayer player = players.apply(owner);
            if (player != null && debug(player)) {
                stats.debug = true;
            }
        }
        Set<UUID> present = Set.copyOf(tracked);
        // A new wave is counted when mobs are present and one of three cases holds. It is the
        // first wave, or the previous set was non-empty and shares no id with this one, or the
        // previous set was empty and some mob has not been seen before. For example, previous {a,
        // b} and present {c} starts a wave. Previous {} and present {a}, where a was already seen,
        // does not.
        if (!present.isEmpty() && (stats.wave == 0
                || !stats.previous.isEmpty() && Collections.disjoint(stats.previous, present)
                || stats.previous.isEmpty() && present.stream().anyMatch(id -> !stats.observed.contains(id)))) {
            // Without a plan at most 2 waves are counted, otherwise one per planned wave. The
            // logged mob count is capped at 32.
            int limit = session.plan() == null ? 2 : session.plan().waves().size();
            if (stats.wave < limit) {
                stats.wave++;
                event("WAVE", session, Map.of("wave", stats.wave, "trackedMobs", Math.min(32, present.size())));
            }
        }
        for (UUID id : present) {
            // The seen-id set stops growing at 64. After that, newly appearing mobs stay unseen,
            // so with an empty previous set they still trigger the wave check.
            if (stats.observed.size() < 64) {
                stats.observed.add(id);
            }
        }
        // The whole set is replaced on each call, so the disjointness test always compares two
        // consecutive calls.
        stats.previous = present;
    }

    void returned(UUID encounterId) {
        Running stats = running.get(encounterId);
        if (stats != null) {
            // Capped at 1,000,000 so the counter cannot overflow.
            stats.returns = Math.min(1_000_000, stats.returns + 1);
        }
    }

    void finished(EncounterSession session, String reason, boolean debugNow) {
        // Removing the entry first means a later `observe` or `returned` for this encounter
        // becomes a no-op.
        Running stats = running.remove(session.id());
        boolean debug = debugNow || session.gear().isEmpty()
                || session.gear().stream().anyMatch(Gear::debug)
                || stats != null && stats.debug;
        String outcome = session.encounter().status().name();
        // A startedAt of -1 means the encounter never started; elapsed is then 0 and the result is
        // never skill-eligible.
        long elapsed = session.encounter().startedAt() < 0
                ? 0
                : Math.max(0, System.currentTimeMillis() - session.encounter().startedAt());
        // Only encounters that were not debug and have a positive `startedAt` are skill-eligible,
        // so a `startedAt` of 0 is excluded too.
        Result result = new Result(
                session.id(),
                session.consenting(),
                elapsed,
                outcome,
                reason,
                !debug && session.encounter().startedAt() > 0,
                stats == null ? 0 : stats.observed.size(),
                stats == null ? 0 : stats.returns,
                session.plan() == null ? "legacy" : session.plan().strategyId()
        );
        // An `ABORTED` status is logged as `CANCEL`; every other status is logged as `END`.
        event(outcome.equals("ABORTED") ? "CANCEL" : "END", session, Map.of("result", result));
        try {
            List<Result> history = HISTORY.get(ArrayList::new);
            // If the encounter is already in the history, a repeated `finished` still logs its
            // event but does not add a second result.
            if (history.stream().anyMatch(previousResult -> previousResult.encounterId().equals(session.id()))) {
                return;
            }
            // The history list is changed in place and then saved through the store. This copy
            // lets a failed save put the in-memory list back before the error reaches the outer
            // `warning`.
            ArrayList<Result> previous = new ArrayList<>(history);
            history.add(result);
            // Drops the oldest entries until at most 64 remain.
            while (history.size() > HISTORY_LIMIT) {
                history.removeFirst();
            }
            try {
                HISTORY.saveChecked();
            } catch (Exception error) {
                history.clear();
                history.addAll(previous);
                throw error;
            }
        } catch (Exception error) {
            warning(error);
        }
    }

    void rewarded(EncounterSession session, UUID owner, UUID rewardId) {
        event("REWARD", session, Map.of("owner", owner, "rewardId", rewardId));
    }

    /**
     * Builds one JSON line: fixed fields first, in insertion order, followed by the caller's
     * details.
     */
    private void event(String type, EncounterSession session, Map<String, ?> details) {
        LinkedHashMap<String, Object> event = new LinkedHashMap<>();
        event.put("event", type);
        event.put("time", System.currentTimeMillis());
        event.put("encounter", session.id());
        event.put("mode", session.mode());
        event.put("partySize", session.consenting().size());
        event.putAll(details);
        String line = JSON.toJson(event);
        // A line longer than 12,000 characters is dropped entirely, from both the logger and the
        // file, and only a warning is raised.
        if (line.length() > 12_000) {
            warning(new IllegalStateException("Combat diagnostic exceeded its size limit"));
            return;
        }
        LOG.info("{}", line);
        try {
            Path file = WorldStorageContext.directory().resolve("combat-events.jsonl");
            // The size estimate charges 4 bytes per character as an upper bound for UTF-8. For
            // example, a 1,040,000-byte file plus a 3,000-character line gives 1,052,000 bytes,
            // which is over 1,048,576, so the file is rotated. Any earlier backup is replaced and
            // the line starts a fresh file.
            if (Files.exists(file) && Files.size(file) + line.length() * 4L > MAX_LOG_BYTES) {
                Files.move(file, file.resolveSibling("combat-events.previous.jsonl"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception error) {
            warning(error);
        }
    }

    /**
     * Logs only the first failure. Every caller ignores the error after this, so diagnostics never
     * change the result of the operation that triggered them.
     */
    private void warning(Exception error) {
        if (!warned) {
            warned = true;
            LOG.warn("Combat diagnostics unavailable; gameplay and rewards remain unchanged: {}", error.toString());
        }
    }
}
