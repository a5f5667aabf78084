/*
 * Runs party encounters at a player's known station, from lobby to reward. A leader's prepare
 * opens a lobby with a deadline, others join or leave, and start checks the arena, saves a frozen
 * plan and then opens a Gateway portal through the bridge. Each server tick drains Gateway
 * completions, enforces arena presence and timeouts, and keeps tracked mobs inside the arena.
 * Claims turn saved reward grants into items. Every call shares one static RuntimeState tied to
 * the server and the world storage session; state() rebuilds it, and recovery aborts whatever was
 * live, whenever either changes.
 */
package dev.drateren.chronicles.encounter;

import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.encounter.CombatantSnapshot;
import dev.drateren.chronicles.core.encounter.EncounterInstance;
import dev.drateren.chronicles.core.encounter.EncounterMode;
import dev.drateren.chronicles.core.encounter.EncounterPlan;
import dev.drateren.chronicles.core.encounter.EncounterReward;
import dev.drateren.chronicles.core.encounter.EncounterStatus;
import dev.drateren.chronicles.core.encounter.EncounterTransitions;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import dev.drateren.chronicles.inventory.InventoryDelivery;
import dev.drateren.chronicles.station.PlaceManifest;
import dev.drateren.chronicles.station.StationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EncounterService {

    /**
     * Party size cap checked in join: a fifth player is refused once consenting() holds four
     * UUIDs.
     */
    public static final int MAX_PARTY = 4;
    /**
     * Lobby lifetime in milliseconds, 5 × 60000 = 300000; prepare sets deadlineAt to creation time
     * plus this.
     */
    private static final long LOBBY_TIME = 5 * 60_000;
    /**
     * Execution lifetime in milliseconds, 8 × 60000 = 480000; start replaces the lobby deadline
     * with its clamped start time plus this.
     */
    private static final long EXECUTION_TIME = 8 * 60_000;

    private static final Logger LOGGER = LoggerFactory.getLogger("drateren_chronicles.encounter");
    /**
     * Only reward item id this service grants; start and abort build instances with it, and claim
     * refuses any instance whose reward is a different id or a count other than 1.
     */
    private static final String RELIC = "drateren_chronicles:wayfarer_lantern";
    /**
     * Success listeners are static, so they outlive any single RuntimeState; completion calls them
     * in registration order for each online member.
     */
    private static final List<BiConsumer<ServerPlayer, CompletedEncounter>> COMPLETED = new ArrayList<>();
    /**
     * The one live runtime, bound to a server and a world storage session; state() replaces it
     * when either changes and SERVER_STOPPED clears it.
     */
    private static RuntimeState current;
    /**
     * Guards register() so the event handlers are hooked only once per JVM, even if it is called
     * again.
     */
    private static boolean registered;

    /**
     * Grace period outside the arena: 100 ticks, which at 20 ticks per second is the 5 seconds
     * promised in the start message.
     */
    static final int RETURN_GRACE_TICKS = 100;

    private EncounterService() {}

    /** Called for each online participant after a saved encounter success. */
    public static void onCompleted(BiConsumer<ServerPlayer, CompletedEncounter> listener) {
        // A null listener is rejected at registration, so completion never has to skip nulls.
        COMPLETED.add(Objects.requireNonNull(listener));
    }

    /**
     * Fact handed to completion listeners and returned by completionSince; finishedAt is the
     * finished time stored in the saved instance.
     */
    public record CompletedEncounter(
        UUID id,
        DiscoveryKey place,
        long finishedAt
    ) {
    }

    /**
     * Outcome of a player command; encounterId is null when no session applies, such as a failed
     * prepare or an unavailable runtime.
     */
    public record ActionResult(
        boolean success,
        String message,
        UUID encounterId
    ) {
    }

    /**
     * Read-only snapshot for one player: status is "LOBBY" before start and the instance status
     * name afterwards, and rewards hold only that player's grants.
     */
    public record View(
        UUID id,
        DiscoveryKey place,
        EncounterMode mode,
        String status,
        boolean leader,
        List<UUID> participants,
        List<EncounterReward> rewards
    ) {

        /**
         * Copying both lists makes the view immutable; List.copyOf throws on a null list or a null
         * element.
         */
        public View {
            participants = List.copyOf(participants);
            rewards = List.copyOf(rewards);
        }

    }

    /**
     * Hooks commands and all server events; every handler first checks that current belongs to the
     * server in question, so a stale runtime is never driven.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        EncounterCommands.register();
        // Builds the runtime at startup so recovery of sessions left live by a previous run
        // happens at once; a failure is logged instead of stopping server start.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            try {
                state(server);
            } catch (RuntimeException error) {
                LOGGER.error("Encounters unavailable; source preserved", error);
            }
        });
        // Ticking is skipped while no runtime exists or while the world storage session no longer
        // matches the one the runtime was built for.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (current == null || current.server != server
                || !WorldStorageContext.matchesSession(current.sessionId))
                return;
            current.tick();
        });
        // A disconnect cancels every live lobby or encounter that lists the player.
        ServerPlayConnectionEvents.DISCONNECT.register(
            (handler, server) -> abortFor(handler.getPlayer().getUUID(), server, "Участник вышел из игры"));
        // Only player deaths matter; a mob's death does not abort anything here.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player)
                abortFor(player.getUUID(), player.level().getServer(), "Участник погиб");
        });
        // No player damage to or from members of an active party, and encounter
        // mobs only hurt the party of their own session.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((victim, source, amount) -> {
            // Returning true lets damage through, so non-player victims and any time without a
            // matching runtime are never blocked by this guard.
            if (!(victim instanceof ServerPlayer player)
                || current == null
                || current.server != player.level().getServer()
                || !WorldStorageContext.matchesSession(current.sessionId)) return true;
            Entity sourceEntity = source.getEntity();
            // Player-versus-player damage is refused when either side is in an active (started)
            // party; lobby members can still be hit.
            if (sourceEntity instanceof ServerPlayer attacker
                && (current.inActiveParty(player.getUUID())
                    || current.inActiveParty(attacker.getUUID()))) return false;
            // Damage with no causing entity, such as falls or fire, is always allowed.
            if (sourceEntity == null) return true;
            // A mob still tracked by a session may only hurt that session's consenting members
            // while it is active; untracked mobs and ended sessions are not restricted.
            UUID encounterId = current.mobOwners.get(sourceEntity.getUUID());
            EncounterSession session = encounterId == null ? null : current.find(encounterId);
            return session == null || !session.active()
                || session.consenting().contains(player.getUUID());
        });
        // Every loaded entity is checked so leftover portals and tagged mobs from dead sessions
        // are closed or removed as chunks load.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (current != null && current.server == level.getServer()) current.entityLoaded(entity);
        });
        // Live sessions are aborted and saved while the server is still running, before
        // SERVER_STOPPED drops the runtime.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            if (current != null && current.server == server)
                current.abortAll("Сервер останавливается");
        });
        // Dropping the runtime and the bridge listener means the next state() call builds a fresh
        // runtime and runs recovery again.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (current != null && current.server == server) {
                current = null;
                GatewayBridge.clearListener();
            }
        });
    }

    /**
     * Goes through state(), so it throws off the server thread, without an active world, or after
     * a stored runtime failure.
     */
    public static boolean gatewayAvailable(MinecraftServer server) {
        return state(server).bridge.available();
    }

    /**
     * Checks in order: Gateway availability, a known station with an arena, the leader's own
     * position and state, then one live session per player and per place; only then is a lobby
     * created and saved.
     */
    public static ActionResult prepare(ServerPlayer player, DiscoveryKey placeKey, EncounterMode mode) {
        return action(player, runtime -> {
            if (!runtime.bridge.available())
                return fail(runtime.bridge.unavailableReason(), null);
            PlaceManifest place = StationService.knownStation(player, placeKey).orElse(null);
            if (place == null || place.arena() == null)
                return fail("Сначала лично изучи станцию с двором для испытания.", null);
            String invalid = validateMember(player, place, false);
            if (invalid != null)
                return fail(invalid, null);
            // Ended sessions are skipped, so a place or a player becomes free again as soon as its
            // session is no longer live.
            for (EncounterSession existing : runtime.ledger.all().values()) {
                if (!existing.live())
                    continue;
                if (existing.consenting().contains(player.getUUID()))
                    return fail("Ты уже участвуешь в подготовке или испытании: "
                        + existing.id(), existing.id());
                if (existing.place().key().equals(placeKey))
                    return fail("На этом месте уже готовится или идёт испытание.", existing.id());
            }
            // The lobby starts with the leader as the only consenting member, no plan, no instance
            // and a deadline of now plus LOBBY_TIME.
            long now = System.currentTimeMillis();
            EncounterSession session = new EncounterSession(UUID.randomUUID(), player.getUUID(), place,
                Objects.requireNonNull(mode), List.of(player.getUUID()), null, null, now, now + LOBBY_TIME);
            // The session is saved before gear capture and preview; an IOException here reaches
            // action() and nothing further runs.
            runtime.ledger.put(session);
            // Gear comes only from members who are online, so the preview reflects who is present
            // right now.
            List<CombatDiagnostics.Gear> gear = runtime.captureGear(session);
            List<CombatantSnapshot> party = gear.stream().map(CombatDiagnostics.Gear::combatant).toList();
            EncounterPlanningService.preview(runtime.server, session.id(), session.mode(), party,
                runtime.diagnostics.recentForm(party));
            runtime.diagnostics.prepared(session, gear);
            return ok("Подготовка " + mode + ". Для друзей: /spirit encounter join "
                + session.id() + ". Встаньте во дворе и запустите: /spirit encounter start "
                + session.id(), session.id());
        });
    }

    /**
     * A session with an instance has been started or cancelled, so only a pure lobby accepts new
     * members.
     */
    public static ActionResult join(ServerPlayer player, UUID encounterId) {
        return action(player, runtime -> {
            EncounterSession session = runtime.find(encounterId);
            if (session == null || session.encounter() != null)
                return fail("Подготовка уже закончилась или недоступна.", encounterId);
            String invalid = validateMember(player, session.place(), false);
            if (invalid != null)
                return fail(invalid, encounterId);
            // A repeated join is reported as success without saving anything, so it never counts
            // twice toward the cap.
            if (session.consenting().contains(player.getUUID()))
                return ok("Ты уже подтвердил участие.", encounterId);
            // The cap check comes before the other-session check, so a full lobby is refused even
            // for a player busy elsewhere.
            if (session.consenting().size() >= MAX_PARTY)
                return fail("В этой группе уже четыре участника.", encounterId);
            if (runtime.inAnyLiveSession(player.getUUID()))
                return fail("Сначала выйди из другой подготовки или испытания.", encounterId);
            // The member list is rebuilt and saved as a new session value, then the preview is
            // refreshed for the larger party.
            ArrayList<UUID> members = new ArrayList<>(session.consenting());
            members.add(player.getUUID());
            EncounterSession joined = session.withConsent(members);
            runtime.ledger.put(joined);
            List<CombatantSnapshot> party = runtime.captureGear(joined).stream()
                .map(CombatDiagnostics.Gear::combatant).toList();
            EncounterPlanningService.preview(runtime.server, joined.id(), joined.mode(), party,
                runtime.diagnostics.recentForm(party));
            runtime.tell(joined, player.getScoreboardName()
                + " подтвердил участие. Состав до старта: " + members.size());
            return ok("Участие подтверждено. Испытание ещё не началось.", encounterId);
        });
    }

    /**
     * Only the leader may start, and only once; an expired lobby is aborted here rather than
     * waiting for the tick to notice the deadline.
     */
    public static ActionResult start(ServerPlayer player, UUID encounterId) {
        return action(player, runtime -> {
            EncounterSession session = runtime.find(encounterId);
            if (session == null || !session.leader().equals(player.getUUID()))
                return fail("Запустить подготовку может её создатель.", encounterId);
            if (session.encounter() != null)
                return fail("Этот запуск уже состоялся или отменён.", encounterId);
            if (System.currentTimeMillis() > session.deadlineAt()) {
                runtime.abort(session, "Время подготовки истекло");
                return fail("Подготовка истекла. Создай новую.", encounterId);
            }
            if (!runtime.bridge.available())
                return fail(runtime.bridge.unavailableReason(), encounterId);
            // With arena set to true every member must be online, alive and inside the arena, and
            // no other living non-spectator may stand in it.
            String invalid = runtime.validateParty(session, true);
            if (invalid != null)
                return fail(invalid, encounterId);
            ServerLevel level = runtime.level(session);
            // The arena is re-checked against the live world: anchor within the border, both arena
            // corners loaded, and anchor and safe exit standable.
            if (level == null || !validArena(level, session.place()))
                return fail("Двор или безопасный выход изменены: запуск недоступен.", encounterId);
            // The clock is clamped so the start never precedes creation: with createdAt 1000 and a
            // current reading of 900, now becomes 1000.
            long now = Math.max(System.currentTimeMillis(), session.createdAt());
            // The instance is created and moved to started in one step; the same clamped time
            // feeds both transitions and the deadline.
            EncounterInstance prepared = EncounterTransitions.prepare(session.id(),
                session.place().worldId(), session.place().key(), session.mode(),
                session.consenting(), new RewardDefinition(RELIC, 1), now);
            EncounterTransitions.Change started = EncounterTransitions.start(prepared, player.getUUID(),
                encounterId, now);
            // Gear is captured again at start so the plan fits this attempt's loadout.
            List<CombatDiagnostics.Gear> gear = runtime.captureGear(session);
            List<CombatantSnapshot> party = gear.stream()
                .map(CombatDiagnostics.Gear::combatant).toList();
            EncounterPlan plan = EncounterPlanningService.select(runtime.server, session.id(),
                session.mode(), party, runtime.diagnostics.recentForm(party));
            // The plan is saved before the Gateway opens; if the save fails,
            // nothing is started.
            EncounterSession frozen = session.withPlan(plan, gear)
                .withEncounter(started.instance(), null,
                    now + EXECUTION_TIME);
            // Saving before opening the portal means a failed save throws to action() before any
            // Gateway state exists.
            runtime.ledger.put(frozen);
            PlaceManifest.Point anchor = session.place().anchor();
            // The portal is centred on the anchor block by adding 0.5 on X and Z.
            GatewayBridge.OpenResult opened = runtime.bridge.open(started.instance(), session.leader(),
                level, new Vec3(anchor.x() + 0.5D, anchor.y(), anchor.z() + 0.5D), plan);
            // A failed open aborts the frozen session, which records ABORTED and runs cleanup, and
            // the bridge's failure text is returned.
            if (!opened.success()) {
                runtime.abort(frozen, "Gateway не запустился");
                return fail(opened.failure(), encounterId);
            }
            // Only after a successful open does the session gain the portal id that tick and
            // completion later compare against.
            EncounterSession running = frozen.withEncounter(frozen.encounter(),
                opened.portalId(), frozen.deadlineAt());
            // If this save fails the open portal is torn down by aborting the frozen session,
            // whose cleanup closes the source by session id, and the error is rethrown to
            // action().
            try {
                runtime.ledger.put(running);
            } catch (IOException error) {
                runtime.abort(frozen, "Запуск не удалось сохранить");
                throw error;
            }
            runtime.diagnostics.started(running);
            runtime.tell(running, "Испытание началось. Состав зафиксирован: "
                + running.consenting().size()
                + ". Светящиеся искры отмечают двор. При выходе есть 5 секунд, чтобы вернуться. "
                + "Смерть или выход из игры отменяют встречу без награды.");
            return ok("Испытание запущено: " + session.mode(), encounterId);
        });
    }

    /**
     * Leaving a started encounter, or the leader leaving a lobby, cancels the whole session; any
     * other lobby member is simply removed.
     */
    public static ActionResult leave(ServerPlayer player, UUID encounterId) {
        return action(player, runtime -> {
            EncounterSession session = runtime.find(encounterId);
            if (session == null || !session.consenting().contains(player.getUUID()))
                return fail("Ты не участник этой встречи.", encounterId);
            if (!session.live())
                return fail("Встреча уже закончилась.", encounterId);
            if (session.encounter() != null || session.leader().equals(player.getUUID())) {
                runtime.abort(session, "Участник прекратил испытание");
                return ok("Встреча отменена. Штрафа и награды нет.", encounterId);
            }
            // The remaining party is saved and previewed again, the same way join does for a
            // larger party.
            ArrayList<UUID> members = new ArrayList<>(session.consenting());
            members.remove(player.getUUID());
            EncounterSession remaining = session.withConsent(members);
            runtime.ledger.put(remaining);
            List<CombatantSnapshot> party = runtime.captureGear(remaining).stream()
                .map(CombatDiagnostics.Gear::combatant).toList();
            EncounterPlanningService.preview(runtime.server, remaining.id(), remaining.mode(), party,
                runtime.diagnostics.recentForm(party));
            return ok("Ты вышел из подготовки.", encounterId);
        });
    }

    /**
     * Searches every started session the player belongs to for a pending grant with this reward
     * id, and delivers the first one that the transition accepts.
     */
    public static ActionResult claim(ServerPlayer player, UUID rewardId) {
        return action(player, runtime -> {
            // Rewards go only to a living, non-spectating player; otherwise the
            // grant stays pending.
            if (!player.isAlive() || player.isSpectator())
                return fail("Получить реликвию можно после возрождения вне режима наблюдателя.",
                    null);
            // The ledger is copied because the delivery callback writes to it during the loop.
            for (EncounterSession session : List.copyOf(runtime.ledger.all().values())) {
                if (session.encounter() == null
                    || !session.consenting().contains(player.getUUID()))
                    continue;
                EncounterTransitions.Change change = EncounterTransitions.acknowledgeReward(
                    session.encounter(), player.getUUID(), rewardId);
                // An already claimed grant ends the search; any other unchanged result just moves
                // on to the next session.
                if (change.outcome() == EncounterTransitions.Outcome.ALREADY_CLAIMED)
                    return fail("Эта награда уже получена.", session.id());
                if (!change.changed())
                    continue;
                RewardDefinition reward = session.encounter().reward();
                // The stored reward must still be exactly one relic; otherwise nothing is
                // delivered and the grant stays pending.
                if (!reward.itemId().equals(RELIC) || reward.count() != 1)
                    return fail("Награда не соответствует серверному профилю.", session.id());
                Holder.Reference<Item> item = BuiltInRegistries.ITEM
                    .get(Identifier.parse(reward.itemId())).orElse(null);
                if (item == null)
                    return fail("Реликвия сейчас недоступна. Право на награду сохранено.",
                        session.id());
                // The callback saves the session with the acknowledged reward and reports whether
                // that save succeeded; the switch below maps the three delivery results to
                // messages.
                InventoryDelivery.Result delivery = InventoryDelivery.deliver(player,
                    List.of(new ItemStack(item.value(), 1)), () -> {
                        try {
                            runtime.ledger.put(session.withEncounter(change.instance(),
                                session.portalId(), session.deadlineAt()));
                            return true;
                        } catch (IOException error) {
                            LOGGER.warn("Encounter reward save failed", error);
                            return false;
                        }
                    });
                return switch (delivery) {
                    case DELIVERED -> {
                        // Diagnostics record the reward only for the DELIVERED result.
                        runtime.diagnostics.rewarded(session, player.getUUID(), rewardId);
                        yield ok("Реликвия получена. Её действие можно использовать из руки.",
                            session.id());
                    }
                    case FULL -> fail("Освободи место в инвентаре: награда останется ждать.",
                        session.id());
                    case SAVE_FAILED -> fail(
                        "Не удалось сохранить получение. Награда остаётся ждать.",
                        session.id());
                };
            }
            // Reached when no session held a claimable grant with this id for the player.
            return fail("Ожидающая личная награда не найдена.", null);
        });
    }

    /**
     * Lists at most 32 sessions the player is in, newest first by creation time, with each reward
     * list filtered to the player's own grants.
     */
    public static List<View> knownEncounters(ServerPlayer player) {
        RuntimeState runtime = state(player.level().getServer());
        return runtime.ledger.all().values().stream()
            .filter(session -> session.consenting().contains(player.getUUID()))
            .sorted(Comparator.comparingLong(EncounterSession::createdAt).reversed())
            .limit(32)
            .map(session -> new View(session.id(), session.place().key(), session.mode(),
                session.encounter() == null ? "LOBBY" : session.encounter().status().name(),
                session.leader().equals(player.getUUID()), session.consenting(),
                session.encounter() == null ? List.of() : session.encounter().rewards().stream()
                    .filter(reward -> reward.ownerId().equals(player.getUUID())).toList()))
            .toList();
    }

    /** The frozen plan is visible only to its consenting party. */
    public static EncounterPlan frozenPlan(ServerPlayer player, UUID encounterId) {
        // Returns null for an unknown id or a non-member; for a member of a lobby that has not
        // started, the plan may still be empty.
        EncounterSession session = state(player.level().getServer()).find(encounterId);
        return session == null || !session.consenting().contains(player.getUUID())
            ? null : session.plan();
    }

    /** The player's latest saved success at this place since acceptedAt. */
    public static Optional<CompletedEncounter> completionSince(ServerPlayer player,
        DiscoveryKey place, long acceptedAt) {
        // Only sessions the player consented to, that finished with SUCCESS at the given place no
        // earlier than acceptedAt, qualify; the latest finish wins.
        return state(player.level().getServer()).ledger.all().values().stream()
            .filter(session -> session.consenting().contains(player.getUUID())
                && session.encounter() != null
                && session.encounter().status() == EncounterStatus.SUCCESS
                && session.place().key().equals(place)
                && session.encounter().finishedAt() >= acceptedAt)
            .max(Comparator.comparingLong(session -> session.encounter().finishedAt()))
            .map(session -> new CompletedEncounter(session.id(), session.place().key(),
                session.encounter().finishedAt()));
    }

    /**
     * Rules every entry point obeys: server thread only and an active world session; a new runtime
     * and its recovery appear when the server or session changes.
     */
    static RuntimeState state(MinecraftServer server) {
        if (!server.isSameThread())
            throw new IllegalStateException("Encounters are server-thread only");
        UUID session = WorldStorageContext.sessionId();
        if (!WorldStorageContext.matchesSession(session))
            throw new IllegalStateException("World is not active");
        // Rebuilding loses all in-memory tracking (mob owners, timers, queued completions);
        // recover() aborts the live sessions that this loss would leave unmanaged.
        if (current == null || current.server != server || !current.sessionId.equals(session)) {
            current = new RuntimeState(server, session, WorldStorageContext.worldId());
            current.recover();
        }
        // A stored failure is sticky: every later state() call throws until a new runtime replaces
        // this one.
        if (current.failure != null)
            throw new IllegalStateException("Encounter save is unavailable", current.failure);
        return current;
    }

    /**
     * Wraps each command so that I/O and runtime errors, including those thrown by state() itself,
     * become a generic failure result with a null id.
     */
    private static ActionResult action(ServerPlayer player, Action action) {
        try {
            return action.run(state(player.level().getServer()));
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("Encounter action unavailable; source preserved", error);
            return fail("Испытания сейчас недоступны. Данные сохранены; сообщи администратору.", null);
        }
    }

    @FunctionalInterface
    private interface Action {
        /**
         * May throw IOException so ledger saves can abort a command without a local try block.
         */
        ActionResult run(RuntimeState runtime) throws IOException;
    }

    private static ActionResult ok(String message, UUID id) {
        return new ActionResult(true, message, id);
    }

    private static ActionResult fail(String message, UUID id) {
        return new ActionResult(false, message, id);
    }

    /**
     * Returns null when the player may take part, otherwise the first failing check's message;
     * arena selects arena bounds instead of station bounds for the final position check.
     */
    private static String validateMember(ServerPlayer player, PlaceManifest place, boolean arena) {
        if (!player.isAlive() || player.isSpectator())
            return "Для участия нужно быть живым игроком вне режима наблюдателя.";
        // World id and dimension must both match the manifest; the dimension is compared as its
        // identifier string.
        if (!place.worldId().equals(WorldStorageContext.worldId())
            || !place.dimension().equals(player.level().dimension().identifier().toString()))
            return "Ты находишься в другом мире или измерении.";
        // The player's own known copy must equal this manifest, so a station that has changed
        // since it was learned is rejected.
        if (StationService.knownStation(player, place.key()).filter(place::equals).isEmpty())
            return "Сначала лично изучи эту станцию.";
        PlaceManifest.Bounds bounds = arena ? place.arena() : place.bounds();
        if (!bounds.contains(player.blockPosition()))
            return arena ? "Перед стартом все участники должны войти во двор испытания."
                : "Для подготовки нужно находиться на станции.";
        return null;
    }

    /**
     * Used only by start; the anchor must lie inside the world border before anything else is
     * checked.
     */
    private static boolean validArena(ServerLevel level, PlaceManifest place) {
        if (!level.getWorldBorder().isWithinBounds(place.anchor().blockPos()))
            return false;
        PlaceManifest.Bounds arena = place.arena();
        // Loaded chunks at the two opposite arena corners are required so start does not run
        // against an unloaded arena.
        if (arena == null
            || !level.hasChunkAt(new BlockPos(arena.minX(), arena.minY(), arena.minZ()))
            || !level.hasChunkAt(new BlockPos(arena.maxX(), arena.maxY(), arena.maxZ())))
            return false;
        return safePoint(level, place.anchor().blockPos())
            && safePoint(level, place.safeExit().blockPos());
    }

    /**
     * A standing spot: loaded, inside the border, full collision block below, no collision at feet
     * or head, and no fluid at either height.
     */
    private static boolean safePoint(ServerLevel level, BlockPos point) {
        return level.hasChunkAt(point)
            && level.getWorldBorder().isWithinBounds(point)
            && level.getBlockState(point.below()).isCollisionShapeFullBlock(level, point.below())
            && level.getBlockState(point).getCollisionShape(level, point).isEmpty()
            && level.getBlockState(point.above()).getCollisionShape(level, point.above()).isEmpty()
            && level.getFluidState(point).isEmpty()
            && level.getFluidState(point.above()).isEmpty();
    }

    /**
     * Silently ignores servers without a runtime; a read error is stored as the runtime failure,
     * so every later state() call throws.
     */
    private static void abortFor(UUID owner, MinecraftServer server, String reason) {
        if (current == null || current.server != server) return;
        try {
            for (EncounterSession session : List.copyOf(current.ledger.all().values()))
                if (session.live() && session.consenting().contains(owner))
                    current.abort(session, reason);
        } catch (RuntimeException error) {
            current.failure = error;
            LOGGER.error("Encounter abort could not read saved state", error);
        }
    }

    /**
     * Bounds are inclusive block coordinates, so one is added to each maximum: minX 0 and maxX 9
     * cover X from 0 to 10.
     */
    private static AABB area(PlaceManifest.Bounds bounds) {
        return new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
            bounds.maxX() + 1D, bounds.maxY() + 1D, bounds.maxZ() + 1D);
    }

    /**
     * Per-server, per-session runtime; its maps are filled by tick and entity loads and emptied by
     * cleanup.
     */
    static final class RuntimeState {

        final MinecraftServer server;
        final UUID sessionId;
        final EncounterLedger ledger;
        final GatewayBridge bridge;
        /**
         * Filled by the bridge listener and drained on the server tick; the concurrent queue
         * allows completions to arrive from any thread.
         */
        final Queue<GatewayBridge.Completion> completions = new ConcurrentLinkedQueue<>();
        /**
         * Session ids whose abort is in progress or whose save failed; tick keeps re-aborting
         * them, and completion and entityLoaded treat them as ended.
         */
        final Set<UUID> aborting = new HashSet<>();
        /**
         * Mob UUID to owning session id, refreshed every tick from the bridge's tracked list and
         * used by the damage guard and cleanup.
         */
        final Map<UUID, UUID> mobOwners = new HashMap<>();
        /**
         * Per session, the tick at which each member was first seen outside the arena.
         */
        final Map<UUID, Map<UUID, Integer>> outsideSince = new HashMap<>();
        /**
         * Last position where each mob stood safely inside the inset arena; containMob prefers it
         * as a return target.
         */
        final Map<UUID, Vec3> lastSafeMobPositions = new HashMap<>();
        /**
         * Tick before which containMob will not try again to return a mob that had no safe spot.
         */
        final Map<UUID, Integer> retryMobReturnAt = new HashMap<>();
        final CombatDiagnostics diagnostics = new CombatDiagnostics();
        /**
         * Set by a recovery, tick, damage guard or abort read error; tick and state() stop working
         * once it is set.
         */
        Throwable failure;

        RuntimeState(MinecraftServer server, UUID sessionId, UUID worldId) {
            this.server = server;
            this.sessionId = sessionId;
            this.ledger = new EncounterLedger(worldId);
            // The bridge only enqueues completions; they are applied later, on the tick.
            this.bridge = new GatewayBridge(completions::add);
        }

        EncounterSession find(UUID id) {
            // The ledger is keyed by the UUID's string form; a null id finds nothing.
            return id == null ? null : ledger.all().get(id.toString());
        }

        boolean inAnyLiveSession(UUID owner) {
            return ledger.all().values().stream()
                .anyMatch(session -> session.live()
                    && session.consenting().contains(owner));
        }

        /**
         * A read error turns the damage guard off by storing the failure and returning false,
         * which lets damage through.
         */
        boolean inActiveParty(UUID owner) {
            if (failure != null) return false;
            try {
                return ledger.all().values().stream()
                    .anyMatch(session -> session.active()
                        && session.consenting().contains(owner));
            } catch (RuntimeException error) {
                failure = error;
                LOGGER.error("Encounter damage guard disabled; saved source preserved", error);
                return false;
            }
        }

        /**
         * Resolves the stored dimension string; the result is null if the server has no such
         * level.
         */
        ServerLevel level(EncounterSession session) {
            return server.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(session.place().dimension())));
        }

        /**
         * Offline members are dropped, so the list can be shorter than the party.
         */
        List<CombatDiagnostics.Gear> captureGear(EncounterSession session) {
            return session.consenting().stream()
                .map(server.getPlayerList()::getPlayer)
                .filter(Objects::nonNull)
                .map(CombatDiagnostics::capture)
                .toList();
        }

        /**
         * True if any online member is flagged for debug diagnostics.
         */
        boolean debugParty(EncounterSession session) {
            return session.consenting().stream()
                .map(server.getPlayerList()::getPlayer)
                .filter(Objects::nonNull)
                .anyMatch(CombatDiagnostics::debug);
        }

        /**
         * Sessions still live from before this runtime existed are aborted; ended ones have their
         * Gateway source closed. Then every already loaded entity goes through the load check.
         */
        void recover() {
            try {
                for (EncounterSession session : List.copyOf(ledger.all().values())) {
                    if (session.live())
                        abort(session, "Предыдущий запуск прерван перезапуском сервера");
                    else
                        bridge.closeSource(session.id());
                }
                for (ServerLevel level : server.getAllLevels()) {
                    // Entities are copied first because entityLoaded may discard them while the
                    // level is being iterated.
                    ArrayList<Entity> loaded = new ArrayList<>();
                    level.getAllEntities().forEach(loaded::add);
                    for (Entity entity : loaded)
                        entityLoaded(entity);
                }
            } catch (RuntimeException error) {
                failure = error;
                LOGGER.error("Encounter recovery stopped; source preserved", error);
            }
        }

        String validateParty(EncounterSession session, boolean arena) {
            // The first offline or invalid member stops the check and its message is returned.
            for (UUID owner : session.consenting()) {
                ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player == null) return "Участник группы не в игре.";
                String invalid = validateMember(player, session.place(), arena);
                if (invalid != null) return invalid;
            }
            // At start, any living non-spectator in the arena who is not in the party blocks the
            // launch.
            if (arena) {
                for (ServerPlayer player : server.getPlayerList().getPlayers())
                    if (!player.isSpectator() && player.isAlive()
                        && player.level().dimension().identifier().toString()
                        .equals(session.place().dimension())
                        && session.place().arena().contains(player.blockPosition())
                        && !session.consenting().contains(player.getUUID()))
                        return "Во дворе находится игрок без подтверждённого участия.";
            }
            return null;
        }

        /**
         * Order per tick: apply queued completions, then for each live session handle deadline and
         * abort retries, lobby upkeep, party checks, portal existence, boundary particles and mob
         * containment.
         */
        void tick() {
            if (failure != null) return;
            try {
                // The size is taken once and capped at 64, so events re-queued by a failed save
                // are not retried within the same tick.
                int pending = Math.min(completions.size(), 64);
                for (int i = 0; i < pending; i++) {
                    GatewayBridge.Completion event = completions.poll();
                    if (event != null)
                        completion(event);
                }
                // A copy is iterated because abort and completion save into the ledger during the
                // loop.
                for (EncounterSession session : List.copyOf(ledger.all().values())) {
                    if (!session.live()) continue;
                    // Pending aborts are retried every tick until their save succeeds; deadlines
                    // are wall-clock milliseconds, not ticks.
                    if (aborting.contains(session.id())
                        || System.currentTimeMillis() > session.deadlineAt()) {
                        abort(session, "Время подготовки или испытания истекло");
                        continue;
                    }
                    // A lobby is cancelled as soon as any member goes offline; otherwise its arena
                    // outline is shown once every 20 ticks.
                    if (session.encounter() == null) {
                        if (session.consenting().stream().anyMatch(
                            owner -> server.getPlayerList().getPlayer(owner) == null))
                            abort(session, "Участник вышел из игры");
                        else if (server.getTickCount() % 20 == 0)
                            showBoundary(session, level(session));
                        continue;
                    }
                    String invalid = validateActiveParty(session);
                    if (invalid != null) {
                        abort(session, invalid);
                        continue;
                    }
                    // A started session without a portal id, or whose portal the bridge no longer
                    // knows, is cancelled.
                    if (session.portalId() == null || !bridge.exists(session.portalId())) {
                        abort(session, "Портал испытания исчез");
                        continue;
                    }
                    ServerLevel level = level(session);
                    if (server.getTickCount() % 20 == 0)
                        showBoundary(session, level);
                    // Tracked mobs are re-registered as owned every tick and tagged with the
                    // session's source id, so cleanup and later loads can find them.
                    List<UUID> tracked = bridge.trackedMobs(session.portalId());
                    diagnostics.observe(session, tracked, server.getPlayerList()::getPlayer);
                    for (UUID mobId : tracked) {
                        mobOwners.put(mobId, session.id());
                        Entity mob = level == null ? null : level.getEntity(mobId);
                        if (mob == null) continue;
                        mob.addTag(GatewayBridge.sourceId(session.id()));
                        containMob(session, level, mob);
                    }
                }
            } catch (RuntimeException error) {
                LOGGER.error("Encounter runtime stopped; aborting active encounters", error);
                abortAll("Ошибка исполнителя испытания");
                failure = error;
            }
        }

        /**
         * Keeps a tracked mob on the party: retargets it if needed, records safe spots, and
         * teleports it back when it leaves the arena.
         */
        void containMob(EncounterSession session, ServerLevel level, Entity entity) {
            if (!entity.isAlive() || level == null) return;
            // A mob whose target is not a consenting player inside the arena is
            // retargeted to the nearest consenting player in the arena.
            PlaceManifest.Bounds arena = session.place().arena();
            if (entity instanceof Mob mob) {
                LivingEntity target = mob.getTarget();
                // A target that is not a consenting player inside the arena is replaced; with no
                // member alive in the arena the target is set to null.
                if (!(target instanceof ServerPlayer player)
                    || !session.consenting().contains(player.getUUID())
                    || !arena.contains(player.blockPosition())) {
                    ServerPlayer nearest = session.consenting().stream()
                        .map(server.getPlayerList()::getPlayer)
                        .filter(nearby -> nearby != null && nearby.isAlive()
                            && nearby.level() == level && arena.contains(nearby.blockPosition()))
                        .min(Comparator.comparingDouble(entity::distanceToSqr))
                        .orElse(null);
                    mob.setTarget(nearest);
                }
            }
            // Remember the last safe spot inside the inset arena. A mob still within
            // the arena bounds is left alone; one outside is moved back to a safe spot.
            if (insideInset(arena, entity.position())
                && safeReturn(level, entity, entity.position())) {
                lastSafeMobPositions.put(entity.getUUID(), entity.position());
                retryMobReturnAt.remove(entity.getUUID());
                return;
            }
            // A mob still inside the full arena bounds, but on the outer ring or on an unsafe
            // spot, is left where it is.
            if (arena.contains(entity.blockPosition())) return;
            // With no entry the default of 0 never blocks, since the tick count is not negative.
            if (server.getTickCount() < retryMobReturnAt.getOrDefault(entity.getUUID(), 0))
                return;
            // The stored safe spot is used only if it is still inside the inset and still safe;
            // otherwise the nearest safe candidate is searched.
            Vec3 destination = lastSafeMobPositions.get(entity.getUUID());
            if (destination == null || !insideInset(arena, destination)
                || !safeReturn(level, entity, destination))
                destination = returnPosition(session, level, entity);
            if (destination == null) {
                // With no safe spot anywhere the mob is left outside and tried again 20 ticks
                // later.
                retryMobReturnAt.put(entity.getUUID(), server.getTickCount() + 20);
                return;
            }
            // Navigation is stopped and motion and fall distance reset, so the mob neither walks
            // straight back out nor takes fall damage on arrival.
            if (entity instanceof Mob mob)
                mob.getNavigation().stop();
            entity.teleportTo(destination.x, destination.y, destination.z);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.resetFallDistance();
            diagnostics.returned(session.id());
            lastSafeMobPositions.put(entity.getUUID(), destination);
            retryMobReturnAt.remove(entity.getUUID());
        }

        /**
         * Tries every block column of the inset arena at every arena height, nearest to the mob
         * first; for X and Z from 0 to 9 and Y from 0 to 4 that is 8 × 8 × 5 = 320 candidates,
         * each centred in its block.
         */
        private Vec3 returnPosition(EncounterSession session, ServerLevel level, Entity entity) {
            PlaceManifest.Bounds arena = session.place().arena();
            ArrayList<Vec3> candidates = new ArrayList<>();
            for (int x = arena.minX() + 1; x < arena.maxX(); x++)
                for (int z = arena.minZ() + 1; z < arena.maxZ(); z++)
                    for (int y = arena.minY(); y <= arena.maxY(); y++)
                        candidates.add(new Vec3(x + 0.5D, y, z + 0.5D));
            candidates.sort(Comparator.comparingDouble(
                candidate -> candidate.distanceToSqr(entity.position())));
            for (Vec3 point : candidates)
                if (safeReturn(level, entity, point))
                    return point;
            return null;
        }

        /**
         * The inset drops the outermost block on X and Z but keeps the full height: with minX 0
         * and maxX 9, X must lie in [1, 9).
         */
        private static boolean insideInset(PlaceManifest.Bounds arena, Vec3 point) {
            return point.x >= arena.minX() + 1D && point.x < arena.maxX()
                && point.z >= arena.minZ() + 1D && point.z < arena.maxZ()
                && point.y >= arena.minY() && point.y <= arena.maxY();
        }

        /**
         * The feet block must be a safe standing spot and the mob's bounding box, shifted to the
         * point, must hit no blocks.
         */
        private static boolean safeReturn(ServerLevel level, Entity entity, Vec3 point) {
            BlockPos feet = BlockPos.containing(point);
            return safePoint(level, feet) && level.noBlockCollision(entity,
                entity.getBoundingBox().move(point.subtract(entity.position())));
        }

        /**
         * Returns the first reason that ends the encounter, or null. Offline, dead, spectating or
         * other-dimension members end it at once; leaving the arena only starts a 100-tick
         * countdown.
         */
        String validateActiveParty(EncounterSession session) {
            int tick = server.getTickCount();
            Map<UUID, Integer> departed = outsideSince.computeIfAbsent(
                session.id(), ignored -> new HashMap<>());
            for (UUID owner : session.consenting()) {
                ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player == null)
                    return "Участник группы не в игре";
                if (!player.isAlive() || player.isSpectator())
                    return "Участник погиб или перешёл в режим наблюдателя";
                if (!session.place().dimension().equals(player.level()
                    .dimension().identifier().toString()))
                    return "Участник покинул измерение испытания";
                // Coming back inside removes the departure record and tells the player only if one
                // existed.
                if (session.place().arena().contains(player.blockPosition())) {
                    if (departed.remove(owner) != null)
                        player.sendOverlayMessage(Component.literal(
                            "Ты снова во дворе — испытание продолжается"));
                    continue;
                }
                // The first tick outside is recorded, so elapsed is 0 on that tick and grows by
                // one per tick.
                int elapsed = tick - departed.computeIfAbsent(owner, ignored -> tick);
                if (elapsed >= RETURN_GRACE_TICKS)
                    return "Участник покинул двор испытания";
                // The countdown rounds up: elapsed 0 shows (100 + 19) / 20 = 5 s, elapsed 20 shows
                // 99 / 20 = 4 s, elapsed 80 shows 1 s, and elapsed 100 ends the encounter.
                if (elapsed % 20 == 0)
                    player.sendOverlayMessage(Component.literal(
                        "Вернись за светящуюся границу: "
                            + ((RETURN_GRACE_TICKS - elapsed + 19) / 20) + " с"));
            }
            return null;
        }

        /**
         * Sends the outline only to party members in the arena's level, just above the floor of
         * its lowest block layer.
         */
        private void showBoundary(EncounterSession session, ServerLevel level) {
            if (level == null) return;
            PlaceManifest.Bounds arena = session.place().arena();
            for (UUID owner : session.consenting()) {
                ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player == null || player.level() != level) continue;
                double y = arena.minY() + 0.12D;
                // The step is 2 blocks along all four edges; the X edges run the width and the Z
                // edges the depth.
                for (int offset = 0; offset <= Math.max(arena.width(), arena.depth()); offset += 2) {
                    double x = arena.minX() + offset;
                    double z = arena.minZ() + offset;
                    if (offset <= arena.width()) {
                        boundaryParticle(level, player, x, y, arena.minZ());
                        // The far edges use maxX + 1 and maxZ + 1 so the outline sits on the outer
                        // face of the last block.
                        boundaryParticle(level, player, x, y, arena.maxZ() + 1D);
                    }
                    if (offset <= arena.depth()) {
                        boundaryParticle(level, player, arena.minX(), y, z);
                        boundaryParticle(level, player, arena.maxX() + 1D, y, z);
                    }
                }
            }
        }

        private static void boundaryParticle(ServerLevel level, ServerPlayer player,
            double x, double y, double z) {
            // This overload sends the particle to the given player only.
            level.sendParticles(player, ParticleTypes.END_ROD, false, false,
                x, y, z, 1, 0D, 0.02D, 0D, 0D);
        }

        /**
         * Maps a Gateway outcome onto a saved status; an event whose source id is malformed, or
         * that does not match a live, non-aborting session with the same portal, dimension and
         * world, is dropped.
         */
        void completion(GatewayBridge.Completion event) {
            // Applies a Gateway completion to the matching active session of this world.
            if (event.server() != server || !WorldStorageContext.matchesSession(sessionId)
                || event.sourceId() == null) return;
            String prefix = "drateren_chronicles:encounter/";
            if (!event.sourceId().startsWith(prefix)) return;
            UUID id;
            try {
                // An id that is not a valid UUID makes the event be ignored rather than throw.
                id = UUID.fromString(event.sourceId().substring(prefix.length()));
            } catch (IllegalArgumentException invalid) {
                return;
            }
            EncounterSession session = find(id);
            if (session == null || !session.active() || aborting.contains(id)
                || !event.portalId().equals(session.portalId())
                || !event.dimension().equals(session.place().dimension())
                || !session.place().worldId().equals(WorldStorageContext.worldId()))
                return;
            // "COMPLETED" maps to SUCCESS and "FAILED" to FAILURE; any other outcome string counts
            // as ABORTED.
            EncounterStatus status = switch (event.outcome()) {
                case "COMPLETED" -> EncounterStatus.SUCCESS;
                case "FAILED" -> EncounterStatus.FAILURE;
                default -> EncounterStatus.ABORTED;
            };
            // Success counts only if it arrives before the deadline and the party is still valid
            // at that moment; otherwise it is recorded as ABORTED.
            if (status == EncounterStatus.SUCCESS
                && (System.currentTimeMillis() > session.deadlineAt()
                    || validateActiveParty(session) != null))
                status = EncounterStatus.ABORTED;
            // The finish time is clamped so it is never earlier than the start.
            EncounterTransitions.Change change = EncounterTransitions.finish(
                session.encounter(), id, status,
                Math.max(System.currentTimeMillis(), session.encounter().startedAt()));
            // An unchanged transition, such as an instance that already has an ending, does
            // nothing.
            if (!change.changed()) return;
            try {
                EncounterSession ended = session.withEncounter(change.instance(),
                    session.portalId(), session.deadlineAt());
                // The result is saved before cleanup and listeners; a save IOException puts the
                // event back on the queue, so a later tick retries the whole completion.
                ledger.put(ended);
                diagnostics.finished(ended, "EXECUTOR_" + event.outcome(), debugParty(session));
                cleanup(session);
                if (status == EncounterStatus.SUCCESS) {
                    CompletedEncounter fact = new CompletedEncounter(
                        session.id(), session.place().key(),
                        change.instance().finishedAt());
                    // Listeners run only for members who are online now; a throwing listener is
                    // logged and does not stop the others.
                    for (UUID owner : session.consenting()) {
                        ServerPlayer player = server.getPlayerList().getPlayer(owner);
                        if (player == null) continue;
                        for (BiConsumer<ServerPlayer, CompletedEncounter> listener : COMPLETED)
                            try {
                                listener.accept(player, fact);
                            } catch (RuntimeException error) {
                                LOGGER.warn("Encounter completion listener deferred; reward remains saved: {}", error.toString());
                            }
                    }
                    // Each saved grant's owner gets the claim command with that grant's id.
                    for (EncounterReward grant : change.instance().rewards())
                        send(grant.ownerId(), "Испытание пройдено. Получить реликвию: /spirit encounter claim " + grant.id());
                } else {
                    tell(session, "Испытание закончено: " + status
                        + ". Штрафа и награды нет.");
                }
            } catch (IOException error) {
                completions.add(event);
                LOGGER.warn("Encounter outcome could not be saved; will retry", error);
            }
        }

        /**
         * Records ABORTED and cleans up; an already ended session is only cleaned up. The id stays
         * in aborting until the save succeeds, so tick retries it.
         */
        void abort(EncounterSession session, String reason) {
            if (!session.live()) {
                cleanup(session);
                return;
            }
            aborting.add(session.id());
            // A lobby has no instance yet, so one is built from the session with its creation time
            // to carry the ABORTED status.
            EncounterInstance instance = session.encounter() == null
                ? EncounterTransitions.prepare(session.id(), session.place().worldId(),
                    session.place().key(), session.mode(), session.consenting(),
                    new RewardDefinition(RELIC, 1), session.createdAt())
                : session.encounter();
            // The finish time is at least the later of prepared and started times.
            EncounterInstance ended = EncounterTransitions.finish(instance,
                session.id(), EncounterStatus.ABORTED,
                Math.max(System.currentTimeMillis(),
                    Math.max(instance.preparedAt(), instance.startedAt()))).instance();
            try {
                EncounterSession finished = session.withEncounter(ended,
                    session.portalId(), session.deadlineAt());
                ledger.put(finished);
                diagnostics.finished(finished, cancelReason(session, reason), debugParty(session));
                aborting.remove(session.id());
                tell(session, reason + ". Встреча отменена без штрафа и награды.");
            } catch (IOException | RuntimeException error) {
                LOGGER.warn("Encounter abort awaiting durable save", error);
            }
            cleanup(session);
        }

        /**
         * An enumeration failure is logged, and sessions already aborted before it stay aborted.
         */
        void abortAll(String reason) {
            try {
                for (EncounterSession session : List.copyOf(ledger.all().values()))
                    if (session.live()) abort(session, reason);
            } catch (RuntimeException error) {
                LOGGER.error("Cannot enumerate encounter save; source preserved", error);
            }
        }

        /**
         * Maps the reason text to a diagnostics code by substring, first match wins; so the
         * dead-or-spectator reason maps to DEATH, and a timeout maps by whether the pre-abort
         * session was active.
         */
        private String cancelReason(EncounterSession session, String reason) {
            if (reason.contains("погиб")) return "DEATH";
            if (reason.contains("истекло")) return session.active() ? "EXECUTION_TIMEOUT" : "LOBBY_TIMEOUT";
            if (reason.contains("перезапуск")) return "RESTART";
            if (reason.contains("останавливается")) return "SERVER_STOP";
            if (reason.contains("вышел из игры") || reason.contains("не в игре"))
                return "DISCONNECT";
            if (reason.contains("покинул двор")) return "LEFT_ARENA";
            if (reason.contains("прекратил")) return "EXPLICIT_LEAVE";
            if (reason.contains("Gateway") || reason.contains("Портал"))
                return "EXECUTOR_UNAVAILABLE";
            return "VALIDATION_OR_STORAGE";
        }

        /**
         * Removes everything a session left in the world, then its in-memory state; it can run
         * more than once for the same session.
         */
        void cleanup(EncounterSession session) {
            ServerLevel level = level(session);
            // Owned mob ids are collected before anything is discarded, for the projectile check
            // and the map cleanup at the end.
            List<UUID> owned = mobOwners.entrySet().stream()
                .filter(entry -> entry.getValue().equals(session.id()))
                .map(Map.Entry::getKey).toList();
            if (level != null) {
                // The search box is the station bounds, not only the arena, widened by 16 blocks
                // on each side.
                AABB area = EncounterService.area(session.place().bounds()).inflate(16.0D);
                for (Entity entity : level.getEntities((Entity) null, area,
                    candidate -> candidate.entityTags().contains(
                        GatewayBridge.sourceId(session.id()))))
                    entity.discard();
                for (UUID id : owned) {
                    Entity entity = level.getEntity(id);
                    if (entity != null) entity.discard();
                }
                // Projectiles fired by this session's mobs are removed as well.
                for (Projectile projectile : level.getEntitiesOfClass(
                    Projectile.class, area)) {
                    Entity owner = projectile.getOwner();
                    if (owner != null && owned.contains(owner.getUUID()))
                        projectile.discard();
                }
                // Members still inside the arena are moved to the safe exit only if that exit is
                // standable right now.
                for (UUID owner : session.consenting()) {
                    ServerPlayer player = server.getPlayerList().getPlayer(owner);
                    PlaceManifest.Point exit = session.place().safeExit();
                    if (player != null && player.isAlive() && player.level() == level
                        && session.place().arena().contains(player.blockPosition())
                        && safePoint(level, exit.blockPos()))
                        player.teleportTo(exit.x() + 0.5D, exit.y(), exit.z() + 0.5D);
                }
            }
            // The Gateway source is closed even when the level is not loaded.
            bridge.closeSource(session.id());
            // The timers and per-mob maps are cleared even when the level is not loaded.
            outsideSince.remove(session.id());
            for (UUID id : owned) {
                mobOwners.remove(id);
                lastSafeMobPositions.remove(id);
                retryMobReturnAt.remove(id);
            }
        }

        /**
         * Runs on every entity load: portals of this mod's encounter sources are closed and tagged
         * entities discarded unless their session is active, not aborting, and matches.
         */
        void entityLoaded(Entity entity) {
            try {
                String source = bridge.sourceOf(entity);
                if (source != null && source.startsWith("drateren_chronicles:encounter/")) {
                    UUID id = UUID.fromString(source.substring(
                        "drateren_chronicles:encounter/".length()));
                    EncounterSession session = find(id);
                    // A portal is closed if its session is gone, ended or aborting, sits in
                    // another dimension, or has a recorded portal id different from this entity's.
                    if (session == null || !session.active() || aborting.contains(id)
                        || !session.place().dimension()
                            .equals(entity.level().dimension().identifier().toString())
                        || session.portalId() != null
                            && !session.portalId().equals(entity.getUUID()))
                        bridge.closeLoadedOwnedPortal(entity);
                }
                // Any encounter tag naming a session that is not active, or that is aborting,
                // removes the entity.
                for (String tag : entity.entityTags()) {
                    if (!tag.startsWith("drateren_chronicles:encounter/")) continue;
                    UUID id = UUID.fromString(tag.substring(
                        "drateren_chronicles:encounter/".length()));
                    EncounterSession session = find(id);
                    if (session == null || !session.active() || aborting.contains(id))
                        entity.discard();
                }
            } catch (RuntimeException error) {
                LOGGER.warn("Encounter entity load check failed", error);
            }
        }

        /**
         * Sends to every consenting member who is online.
         */
        void tell(EncounterSession session, String message) {
            for (UUID owner : session.consenting())
                send(owner, message);
        }

        /**
         * Offline owners are skipped, and a delivery error is logged per player so the other
         * members still get the message.
         */
        void send(UUID owner, String message) {
            ServerPlayer player = server.getPlayerList().getPlayer(owner);
            if (player != null)
                try {
                    player.sendSystemMessage(Component.literal(message));
                } catch (RuntimeException error) {
                    LOGGER.warn("Encounter message delivery failed", error);
                }
        }

    }

}
