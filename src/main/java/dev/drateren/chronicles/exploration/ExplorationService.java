/*
 * Turns sustained spyglass aiming into saved discoveries. On each server tick, every online
 * player's view is ray-cast to find the nearest visible mob, or else a viewed block that a place
 * provider recognizes. An ObservationTracker counts focus ticks, and when it reports ready the
 * observation is saved through DiscoveryRepository and listeners are notified. Players not using a
 * spyglass get once-per-second nearby-place hints instead. Per-server state lives in one
 * RuntimeState, rebuilt when the server or world session changes. An unexpected runtime error
 * disables that state, while save or hint failures only hold back the affected player for 100
 * ticks.
 */
package dev.drateren.chronicles.exploration;

import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.discovery.DiscoveryTransitions;
import dev.drateren.chronicles.core.discovery.Observation;
import dev.drateren.chronicles.core.journal.JournalView;
import dev.drateren.chronicles.core.journal.JournalViews;
import dev.drateren.chronicles.entity.SpiritEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExplorationService {
    /**
     * At 20 ticks per second this is two seconds. It is also the denominator of the scan progress
     * percentage.
     */
    public static final int REQUIRED_FOCUS_TICKS = 40;
    /**
     * Ray length in blocks for spyglass observations; hints use the shorter
     * ObservationHints.NEARBY_DISTANCE.
     */
    public static final double MAX_OBSERVATION_DISTANCE = 96.0;

    private static final Logger LOGGER = LoggerFactory.getLogger("drateren_chronicles.exploration");
    /**
     * A mutable list seeded with the structure observer. Order matters because the first provider
     * returning an observation wins.
     */
    private static final List<VisiblePlaceProvider> PLACE_PROVIDERS = new ArrayList<>(List.of(new StructurePlaceObserver()));
    /**
     * LISTENERS are called only when a save changed the snapshot; CONFIRMED listeners are called
     * on every completed focus.
     */
    private static final List<BiConsumer<ServerPlayer, DiscoverySnapshot>> LISTENERS = new ArrayList<>();
    private static final List<ConfirmedListener> CONFIRMED = new ArrayList<>();

    /**
     * Only one state exists at a time; state() replaces it whenever the server or session differs.
     */
    private static RuntimeState current;
    private static boolean registered;

    private ExplorationService() {}

    public static void register() {
        // The static flag keeps repeated calls from registering the event handlers more than once.
        if (registered) return;
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(ExplorationService::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Only per-player runtime maps for the current server are cleared; saved discoveries
            // are untouched.
            if (current == null || current.server != server) return;
            current.focus.remove(handler.player.getUUID());
            current.retryAfter.remove(handler.player.getUUID());
            current.confirmedFocus.remove(handler.player.getUUID());
            current.hints.remove(handler.player.getUUID());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (current != null && current.server == server) current = null;
        });
    }

    /** Inserts the newest provider first, so it is consulted before earlier ones. */
    public static void registerPlaceProvider(VisiblePlaceProvider provider) {
        PLACE_PROVIDERS.addFirst(Objects.requireNonNull(provider));
    }

    public static void onChanged(BiConsumer<ServerPlayer, DiscoverySnapshot> listener) {
        LISTENERS.add(Objects.requireNonNull(listener));
    }

    public static void onConfirmed(ConfirmedListener listener) {
        CONFIRMED.add(Objects.requireNonNull(listener));
    }

    public static DiscoverySnapshot snapshot(ServerPlayer player) {
        var state = state(player.level().getServer());
        // Fails fast with IllegalStateException once the state has recorded a failure.
        state.requireHealthy();
        return state.repository.snapshot(player.getUUID());
    }

    public static JournalView journal(ServerPlayer player, int discoveryOffset,
                                      int historyOffset, int limit) {
        // Combines the saved snapshot with the player's active quest instance and quest history
        // into a paged view.
        SpiritQuests.Quest active = SpiritQuests.active(player.getUUID());
        return JournalViews.create(snapshot(player), player.getUUID(),
                active == null ? null : active.instance(), SpiritQuests.history(player.getUUID()),
                discoveryOffset, historyOffset, limit);
    }

    public static boolean fieldGuideAdapterAvailable(ServerPlayer player) {
        return state(player.level().getServer()).fieldGuide.available();
    }

    /**
     * Applies the same spyglass gate as tick and ray-casts the full distance, but uses no tracker
     * and saves nothing. Returns null when the player is not aiming a spyglass or sees no target.
     */
    static Observation inspectTarget(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !player.isUsingItem()
                || !player.getUseItem().is(Items.SPYGLASS)) return null;
        var target = visibleTarget(player, state(player.level().getServer()));
        return target == null ? null : target.observation;
    }

    private static RuntimeState state(MinecraftServer server) {
        UUID session = WorldStorageContext.sessionId();
        // Throws outside an active session. A new state discards all trackers, backoffs, failed
        // providers and any recorded failure.
        if (server == null || !WorldStorageContext.matchesSession(session)) {
            throw new IllegalStateException("Exploration is unavailable outside an active world");
        }
        if (current == null || current.server != server || !current.sessionId.equals(session)) {
            current = new RuntimeState(server, session);
        }
        return current;
    }

    public static void tick(MinecraftServer server) {
        // Returning here keeps tick from throwing when no world session is active.
        if (!WorldStorageContext.matchesSession(WorldStorageContext.sessionId())) return;
        var state = state(server);
        // Once failed, no player is processed until a new RuntimeState is created.
        if (state.failure != null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Trackers are created per player on first sight and kept across ticks.
            var tracker = state.focus.computeIfAbsent(player.getUUID(), ignored -> new ObservationTracker());
            if (!player.isAlive() || player.isSpectator() || !player.isUsingItem()
                    || !player.getUseItem().is(Items.SPYGLASS)) {
                // Lowering the spyglass resets focus and forgets the confirmed focus, so aiming
                // again at the same target must build focus from zero.
                tracker.reset();
                state.confirmedFocus.remove(player.getUUID());
                long tick = server.getTickCount();
                // The hint path runs once every 20 ticks for living non-spectators, and only after
                // any retryAfter backoff has passed.
                if (player.isAlive() && !player.isSpectator() && tick % 20 == 0
                        && tick >= state.retryAfter.getOrDefault(player.getUUID(), 0L)) {
                    try {
                        var target = visibleTarget(player, state, ObservationHints.NEARBY_DISTANCE);
                        // Only place targets produce an available hint; creatures or no target
                        // fall back to the generic nearby hint.
                        if (target != null && target.observation.key().kind() == DiscoveryKind.PLACE) {
                            boolean known = state.repository.snapshot(player.getUUID()).entries().stream()
                                    .anyMatch(entry -> entry.key().equals(target.observation.key()));
                            state.hints.available(player,
                                    ObservationHints.title(player, target.observation, null),
                                    target.surface, known, tick);
                        } else {
                            state.hints.nearby(player, tick);
                        }
                    } catch (RuntimeException error) {
                        // A hint failure only delays this player for 100 ticks; it never disables
                        // the service.
                        state.retryAfter.put(player.getUUID(), tick + 100L);
                        LOGGER.warn("Nearby observation hint deferred: {}", error.toString());
                    }
                }
                continue;
            }

            long tick = server.getTickCount();
            // During a backoff, focus cannot accumulate.
            if (tick < state.retryAfter.getOrDefault(player.getUUID(), 0L)) { tracker.reset(); continue; }
            try {
                var target = visibleTarget(player, state);
                if (target == null) {
                    tracker.reset();
                    state.confirmedFocus.remove(player.getUUID());
                    state.hints.invalid(player, tick);
                    continue;
                }
                boolean known = state.repository.snapshot(player.getUUID()).entries().stream()
                        .anyMatch(entry -> entry.key().equals(target.observation.key()));
                DiscoveryPosition observerPosition = position(player.level(), player.blockPosition());
                // Combines the target identity with the 128-block cells of the target and the
                // observer. A target at x=300 falls in cell 2, and an observer at x=-5 falls in
                // cell -1. Moving into another cell produces a new key, so the same target can be
                // confirmed again from there.
                String focusKey = target.focusId + '|'
                        + Math.floorDiv(target.observation.position().x(), 128) + '|'
                        + Math.floorDiv(target.observation.position().z(), 128) + '|'
                        + Math.floorDiv(observerPosition.x(), 128) + '|'
                        + Math.floorDiv(observerPosition.z(), 128);
                // Focus already confirmed here only shows a complete scan at 100 and skips the
                // tracker, so it is not recorded twice.
                if (focusKey.equals(state.confirmedFocus.get(player.getUUID()))) {
                    tracker.reset();
                    state.hints.scan(player, target.observation, target.mob, target.surface, 100, true, tick);
                    continue;
                }
                // Field guide confirmation is only consulted for creatures not yet in the
                // snapshot, and its result is passed to the tracker as an extra flag.
                boolean confirmedByFieldGuide = !known && target.mob != null
                        && state.fieldGuide.confirms(player,
                        net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(target.mob.getType()),
                        target.mob.getId());
                boolean ready = tracker.sample(
                        target.focusId, tick, player.getTicksUsingItem(), true, true,
                        confirmedByFieldGuide, REQUIRED_FOCUS_TICKS);
                if (!ready) {
                    // Progress is an integer percentage: 30 focused ticks gives 30 * 100 / 40 =
                    // 75.
                    state.hints.scan(player, target.observation, target.mob, target.surface,
                            tracker.focusedTicks() * 100 / REQUIRED_FOCUS_TICKS, known, tick);
                } else {
                    // May throw IOException, in which case the repository has already restored its
                    // map.
                    DiscoveryTransitions.Change change = state.repository.observe(player.getUUID(), target.observation);
                    tracker.reset();
                    // Remembering the key makes continued aiming take the completed-scan branch
                    // above.
                    state.confirmedFocus.put(player.getUUID(), focusKey);
                    if (change.changed()) {
                        state.hints.recorded(player, target.observation, target.mob, target.surface, tick);
                        // Change listeners run only after the save succeeded; their errors are
                        // logged and never undo the discovery.
                        for (BiConsumer<ServerPlayer, DiscoverySnapshot> listener : LISTENERS) {
                            try { listener.accept(player, change.snapshot()); }
                            catch (RuntimeException error) {
                                LOGGER.warn("Discovery listener failed after persistence: {}", error.toString());
                            }
                        }
                    }
                    // Confirmation listeners run on every completed focus, including observations
                    // that changed nothing.
                    for (ConfirmedListener listener : CONFIRMED) {
                        try {
                            listener.confirmed(player, target.observation, observerPosition);
                        } catch (RuntimeException error) {
                            LOGGER.warn("Field observation listener deferred; discovery preserved: {}", error.toString());
                        }
                    }
                }
            } catch (IOException | java.io.UncheckedIOException error) {
                // On a save failure the player is told, focus restarts, and this player is skipped
                // for 100 ticks.
                tracker.reset();
                state.retryAfter.put(player.getUUID(), tick + 100L);
                LOGGER.warn("Discovery save failed; observation rolled back: {}", error.toString());
                player.sendOverlayMessage(Component.translatable("journal.drateren_chronicles.discovery_save_failed"));
            } catch (RuntimeException error) {
                // Any other runtime error disables the whole state. The return also skips the
                // remaining players for this tick.
                state.failure = error;
                state.focus.clear();
                LOGGER.error("Exploration disabled for this session; existing data preserved", error);
                return;
            }
        }
    }

    /**
     * focusId identifies what is being watched, mob is null for places, and surface is the point
     * used to show hints just in front of the hit.
     */
    private record Target(Observation observation, String focusId, net.minecraft.world.entity.Mob mob, net.minecraft.world.phys.Vec3 surface) {}

    private static Target visibleTarget(ServerPlayer player, RuntimeState state) {
        return visibleTarget(player, state, MAX_OBSERVATION_DISTANCE);
    }

    private static Target visibleTarget(ServerPlayer player, RuntimeState state, double maxDistance) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        var from = player.getEyePosition();
        var to = from.add(player.getViewVector(1).scale(maxDistance));
        // The block ray uses outline shapes and ignores fluids.
        var block = new LoadedBlockView(level).clip(new ClipContext(
                from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        var visibleEnd = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? to : block.getLocation();
        net.minecraft.world.entity.Mob nearest = null;
        // Starting from the blocking-block distance excludes mobs behind it. The <= comparison
        // lets a mob at exactly that distance win over the block.
        double nearestDistance = from.distanceToSqr(visibleEnd);
        // The box around the ray segment, inflated by one block, limits the candidate scan.
        // Spirits, dead, spectating and invisible mobs are filtered out.
        for (var entity : level.getEntities(player, new AABB(from, visibleEnd).inflate(1.0), candidate ->
                candidate instanceof net.minecraft.world.entity.Mob && !(candidate instanceof SpiritEntity)
                        && candidate.isAlive() && !candidate.isSpectator() && !candidate.isInvisibleTo(player))) {
            BlockPos entityPos = entity.blockPosition();
            // Skips mobs standing in chunks that are not currently loaded; the >> 4 shifts turn
            // block coordinates into chunk coordinates.
            if (level.getChunkSource().getChunkNow(entityPos.getX() >> 4, entityPos.getZ() >> 4) == null) continue;
            // A pick margin of at least 0.1 keeps thin hitboxes reachable by the ray.
            AABB box = entity.getBoundingBox().inflate(Math.max(0.1, entity.getPickRadius()));
            // When the eye is inside the box, the hit distance is zero.
            Optional<net.minecraft.world.phys.Vec3> intersect = box.contains(from) ? Optional.of(from) : box.clip(from, visibleEnd);
            if (intersect.isEmpty()) continue;
            double distance = from.distanceToSqr(intersect.get());
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = (net.minecraft.world.entity.Mob) entity;
            }
        }
        long time = System.currentTimeMillis();
        if (nearest != null) {
            Identifier id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(nearest.getType());
            BlockPos pos = nearest.blockPosition();
            String title = nearest.getType().getDescription().getString();
            // Creature titles are cut to 160 characters.
            if (title.length() > 160) title = title.substring(0, 160);
            Observation observation = new Observation(new DiscoveryKey(DiscoveryKind.CREATURE,
                    id.toString()), title, "journal.drateren_chronicles.creature_summary",
                    position(level, pos), time);
            // The hit point is pulled back 0.08 blocks toward the player so the surface marker
            // sits in front of the mob.
            var surface = from.add(player.getViewVector(1).scale(Math.sqrt(nearestDistance)))
                    .subtract(player.getViewVector(1).scale(0.08));
            // Focus is tied to the individual mob's UUID, so switching to another mob of the same
            // type restarts focus.
            return new Target(observation, level.dimension().identifier() + "|entity|"
                    + nearest.getUUID(), nearest, surface);
        }
        // Without a mob, only an actual block hit can yield a place.
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return null;
        BlockPos viewed = block.getBlockPos();
        if (level.getChunkSource().getChunkNow(viewed.getX() >> 4, viewed.getZ() >> 4) == null) return null;
        for (VisiblePlaceProvider provider : PLACE_PROVIDERS) {
            if (state.failedProviders.contains(provider)) continue;
            try {
                Optional<Observation> observation = provider.observe(level, player, viewed, time);
                if (observation.isEmpty()) continue;
                // Providers must return a PLACE in this level's dimension. Any violation is thrown
                // here and caught below, which disables that provider.
                if (observation.get().key().kind() != DiscoveryKind.PLACE
                        || !observation.get().position().dimension().equals(level.dimension().identifier().toString())) {
                    throw new IllegalArgumentException("Place provider returned a foreign dimension or kind");
                }
                var surface = block.getLocation().subtract(player.getViewVector(1).scale(0.08));
                return new Target(observation.get(), level.dimension().identifier() + "|" + observation.get().key().id(), null, surface);
            } catch (java.io.UncheckedIOException error) { throw error; }
            catch (RuntimeException error) {
                // A failing provider is skipped for the rest of this RuntimeState.
                state.failedProviders.add(provider);
                LOGGER.warn("Place observer disabled for this session: {}", error.toString());
            }
        }
        return null;
    }

    private static DiscoveryPosition position(ServerLevel level, BlockPos pos) {
        return new DiscoveryPosition(level.dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ());
    }

    @FunctionalInterface
    public interface ConfirmedListener {
        void confirmed(ServerPlayer player, Observation observation, DiscoveryPosition observerPosition);
    }

    /**
     * Holds everything that lasts only for one server and world session; every map is keyed by
     * player UUID.
     */
    private static final class RuntimeState {
        final MinecraftServer server;
        final UUID sessionId;
        final DiscoveryRepository repository = new DiscoveryRepository();
        final FieldGuideBridge fieldGuide = new FieldGuideBridge();
        final ObservationHints hints = new ObservationHints();
        final Map<UUID, ObservationTracker> focus = new HashMap<>();
        final Map<UUID, String> confirmedFocus = new HashMap<>();
        final Map<UUID, Long> retryAfter = new HashMap<>();
        final Set<VisiblePlaceProvider> failedProviders = new HashSet<>();
        /**
         * When non-null, tick does nothing and requireHealthy throws with this error as the cause.
         */
        RuntimeException failure;

        RuntimeState(MinecraftServer server, UUID sessionId) {
            this.server = server;
            this.sessionId = sessionId;
        }

        void requireHealthy() {
            if (failure != null) {
                throw new IllegalStateException("Exploration data is unavailable; contact an administrator", failure);
            }
        }
    }
}
