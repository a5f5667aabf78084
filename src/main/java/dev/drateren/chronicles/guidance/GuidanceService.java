/*
 * Runs the server side of player guidance, which lets a player follow their active expedition or
 * pin a known place. A client payload is queued onto the server thread, rate-limited per player,
 * and applied through GuidanceTransitions. Any changed intent is saved through a per-session
 * GuidanceRepository, and the player is sent a fresh view. A tick hook also pushes views to
 * connected players about once a second. The static maps of last action and last send times are
 * shared by these paths and cleared on disconnect and server stop. register must run before any of
 * this happens, and it ignores repeat calls.
 */
package dev.drateren.chronicles.guidance;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.core.guidance.GuidanceGeometry;
import dev.drateren.chronicles.core.guidance.GuidanceIntent;
import dev.drateren.chronicles.core.guidance.GuidanceTarget;
import dev.drateren.chronicles.core.guidance.GuidanceTransitions;
import dev.drateren.chronicles.encounter.EncounterService;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.firstlight.FirstLightService;
import dev.drateren.chronicles.net.GuidanceC2SPayload;
import dev.drateren.chronicles.net.GuidanceS2CPayload;
import dev.drateren.chronicles.station.StationVariant;
import dev.drateren.chronicles.terrain.TerrainMapService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class GuidanceService {
    /**
     * Minimum gap between periodic pushes to one player: one second.
     */
    private static final long UPDATE_NANOS = 1_000_000_000L;
    /**
     * Minimum gap between two accepted client actions from one player: 200 ms.
     */
    private static final long ACTION_NANOS = 200_000_000L;
    /**
     * Updated on every incoming action, including ones rejected for arriving too soon. For
     * example, actions at 0, 150 and 300 ms are all refused after the first, because each one
     * resets the window.
     */
    private static final Map<UUID, Long> LAST_ACTION = new HashMap<>();
    /**
     * Written by every send, including replies to actions, so a reply also postpones that player's
     * next periodic push.
     */
    private static final Map<UUID, Long> LAST_SENT = new HashMap<>();
    /**
     * Cached together with the session it was built for, so a new repository is built only when
     * the session changes.
     */
    private static GuidanceRepository repository;
    private static UUID repositorySession;
    private static boolean registered;

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        PayloadTypeRegistry.serverboundPlay().register(GuidanceC2SPayload.TYPE, GuidanceC2SPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(GuidanceS2CPayload.TYPE, GuidanceS2CPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(GuidanceC2SPayload.TYPE,
                (payload, context) -> context.server().execute(() -> handle(context.player(), payload)));
        ServerTickEvents.END_SERVER_TICK.register(GuidanceService::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            LAST_ACTION.remove(handler.player.getUUID());
            LAST_SENT.remove(handler.player.getUUID());
        });
        // Drops all per-player timing and the cached repository so a later server start begins
        // from empty state.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            LAST_ACTION.clear();
            LAST_SENT.clear();
            repository = null;
            repositorySession = null;
        });
    }

    /**
     * GuidanceRepository captures the session in its constructor and throws if that session is no
     * longer active, so the cached instance is replaced whenever the session id changes.
     */
    private static GuidanceRepository repository() {
        UUID session = WorldStorageContext.sessionId();
        if (!WorldStorageContext.matchesSession(session)) {
            throw new IllegalStateException("Guidance world is not active");
        }
        if (repository == null || !Objects.equals(repositorySession, session)) {
            repository = new GuidanceRepository();
            repositorySession = session;
        }
        return repository;
    }

    public static GuidanceIntent current(ServerPlayer player) {
        requireServerThread(player);
        return repository().current(player.getUUID());
    }

    /**
     * Returns null when the intent is not a pin, or when the pinned place is no longer in the
     * player's exploration snapshot.
     */
    public static DiscoveryKey pinnedKey(ServerPlayer player) {
        GuidanceIntent intent = current(player);
        if (intent.mode() != GuidanceIntent.Mode.PIN_PLACE) {
            return null;
        }
        DiscoveryEntry entry = knownPlace(player, intent.placeId());
        return entry == null ? null : entry.key();
    }

    public static View readmodel(ServerPlayer player) {
        return readmodel(player, true);
    }

    /**
     * reconcile chooses between FirstLightService.view and FirstLightService.current for the
     * expedition state. narrative passes false.
     */
    private static View readmodel(ServerPlayer player, boolean reconcile) {
        GuidanceIntent intent = current(player);
        if (!intent.enabled()) {
            return new View(intent, null, false, false, notice("disabled"), false);
        }
        GuidanceTarget target = intent.mode() == GuidanceIntent.Mode.PIN_PLACE
                ? pinnedTarget(player, intent.placeId()) : expeditionTarget(player, reconcile);
        // Pausing applies only when a target exists and the player is a participant in an
        // encounter whose status is ACTIVE.
        boolean paused = target != null && EncounterService.knownEncounters(player).stream()
                .anyMatch(view -> view.status().equals("ACTIVE")
                        && view.participants().contains(player.getUUID()));
        // Because && binds tighter than ||, a same-dimension survey target requires the surface
        // whenever the player is off the surface, or is airborne and not in creative mode.
        boolean surfaceRequired = target != null && target.kind() == GuidanceTarget.Kind.SURVEY
                && !target.otherDimension() && (!TerrainMapService.isSurface(player)
                || !player.onGround() && !player.isCreative());
        // Notices are chosen in priority order: paused, then other dimension, then surface
        // required, then a missing target, whose key depends on the mode. The string is empty only
        // when a target is shown with none of these conditions.
        String feedback = paused ? notice("paused")
                : target != null && target.otherDimension() ? notice("other_dimension")
                : surfaceRequired ? notice("surface_required")
                : target == null
                        ? notice(intent.mode() == GuidanceIntent.Mode.PIN_PLACE
                                ? "place_unavailable" : "no_expedition")
                        : "";
        return new View(intent, target, true, paused, feedback, false);
    }

    /**
     * Any runtime failure while building the view becomes the state "unavailable" with empty
     * fields instead of propagating.
     */
    public static Summary narrative(ServerPlayer player) {
        try {
            View view = readmodel(player, false);
            GuidanceTarget target = view.target();
            String state = !view.enabled() ? "disabled" : view.paused() ? "paused"
                    : target == null ? "none" : "active";
            return new Summary(state, target == null ? "" : target.kind().name(),
                    target == null ? "" : target.label(),
                    target == null ? "" : target.canonicalLabel(),
                    target != null && target.otherDimension());
        } catch (RuntimeException error) {
            return new Summary("unavailable", "", "", "", false);
        }
    }

    public static View apply(ServerPlayer player, UUID expectedWorld, GuidanceC2SPayload.Action action,
            String placeId) throws IOException {
        GuidanceIntent old = current(player);
        if (action == GuidanceC2SPayload.Action.READ) {
            // A READ checks the world only when the client supplied one; a null expectedWorld
            // reads without that check.
            if (expectedWorld != null && !old.worldId().equals(expectedWorld)) {
                throw new IllegalArgumentException("Foreign guidance read");
            }
            return readmodel(player);
        }
        GuidanceIntent next = switch (action) {
            case FOLLOW_EXPEDITION -> GuidanceTransitions.follow(old, player.getUUID(), expectedWorld);
            case PIN_PLACE -> GuidanceTransitions.pin(old, player.getUUID(), expectedWorld,
                    ExplorationService.snapshot(player), player.level().dimension().identifier().toString(),
                    placeId);
            case CLEAR -> GuidanceTransitions.clear(old, player.getUUID(), expectedWorld);
            // Unreachable because READ returned above; the case exists because the switch
            // expression must cover every action.
            case READ -> throw new IllegalStateException("Read was handled before mutations");
        };
        // Saving only on a real change avoids raising the revision for no-op actions.
        if (!next.equals(old)) {
            repository().save(player.getUUID(), old, next);
        }
        return readmodel(player);
    }

    /**
     * Looks up only PLACE entries in the player's current exploration snapshot and takes the first
     * one with the matching id, or null.
     */
    private static DiscoveryEntry knownPlace(ServerPlayer player, String id) {
        return ExplorationService.snapshot(player).entries().stream()
                .filter(entry -> entry.key().kind() == DiscoveryKind.PLACE
                        && entry.key().id().equals(id)).findFirst().orElse(null);
    }

    private static GuidanceTarget pinnedTarget(ServerPlayer player, String placeId) {
        DiscoveryEntry entry = knownPlace(player, placeId);
        if (entry == null) {
            return null;
        }
        DiscoveryPosition position = entry.position();
        String canonical = canonical(player, entry);
        // Adding 0.5 to x and z aims at the block's centre: block x 10 becomes 10.5. y is left as
        // stored.
        return new GuidanceTarget(entry.key().id(), position.dimension(), position.x() + 0.5,
                position.y(), position.z() + 0.5, personalLabel(player, entry, canonical),
                canonical, GuidanceTarget.Kind.PLACE,
                !position.dimension().equals(player.level().dimension().identifier().toString()), true);
    }

    private static GuidanceTarget expeditionTarget(ServerPlayer player, boolean reconcile) {
        FirstLightState thread = FirstLightService.current(player);
        if (thread == null) {
            return null;
        }
        if (reconcile) {
            thread = FirstLightService.view(player);
        }
        // Precedence makes this read as "not active, or a branch other than SURVEY and ENCOUNTER";
        // only active survey and encounter expeditions get a target.
        if (thread.status() != FirstLightState.Status.ACTIVE
                || thread.branch() != FirstLightState.Branch.SURVEY
                        && thread.branch() != FirstLightState.Branch.ENCOUNTER) {
            return null;
        }
        DiscoveryEntry source = knownPlace(player, thread.source().id());
        if (source == null) {
            return null;
        }
        String canonical = canonical(player, source);
        String label = personalLabel(player, source, canonical);
        String dimension = thread.sourcePosition().dimension();
        boolean otherDimension = !dimension.equals(player.level().dimension().identifier().toString());
        // Encounter targets point straight at the source position, unlike surveys, which go
        // through the survey geometry.
        if (thread.branch() == FirstLightState.Branch.ENCOUNTER) {
            DiscoveryPosition point = thread.sourcePosition();
            return new GuidanceTarget(source.key().id(), dimension, point.x() + 0.5,
                    point.y(), point.z() + 0.5, label, canonical,
                    GuidanceTarget.Kind.ENCOUNTER, otherDimension, true);
        }
        // In another dimension the player's coordinates do not relate to the area, so the source
        // position is used as the reference point instead.
        double playerX = otherDimension ? thread.sourcePosition().x() : player.getX();
        double playerZ = otherDimension ? thread.sourcePosition().z() : player.getZ();
        GuidanceGeometry.Point point = GuidanceGeometry.survey(thread.area(),
                thread.sourcePosition(), thread.marks(), playerX, playerZ);
        boolean russian = russian(player);
        String areaLabel = russian ? "Область возле «" + label + "»"
                : "Survey near “" + label + "”";
        // Once any field mark exists, the "survey near" label is replaced by one pointing at the
        // next observation.
        if (!thread.marks().isEmpty()) {
            areaLabel = russian ? "Следующая полевая отметка"
                    : "Next field observation";
        }
        // Including the mark count in the id gives each successive survey point a distinct id. For
        // example, thread "t" with 2 marks yields ".../survey/t/2".
        return new GuidanceTarget("drateren_chronicles:survey/" + thread.id() + "/"
                + thread.marks().size(), dimension, point.x(), thread.sourcePosition().y(),
                point.z(), bounded(areaLabel), canonical,
                GuidanceTarget.Kind.SURVEY, otherDimension, true);
    }

    /**
     * Prefers the player's own non-blank annotation label. A missing annotation, a blank label or
     * an annotation lookup failure all fall back to the canonical title.
     */
    private static String personalLabel(ServerPlayer player, DiscoveryEntry entry, String canonical) {
        try {
            DiscoveryAnnotation annotation = AnnotationService.get(player, entry.key()).orElse(null);
            return annotation == null || annotation.label().isBlank()
                    ? canonical : bounded(annotation.label());
        } catch (RuntimeException unavailable) {
            return canonical;
        }
    }

    /**
     * For clients whose language does not start with "ru", a title matching a station variant is
     * swapped for fixed English wording. Every other title is passed through bounded.
     */
    private static String canonical(ServerPlayer player, DiscoveryEntry entry) {
        if (!russian(player)) {
            for (StationVariant variant : StationVariant.values()) {
                if (variant.title().equals(entry.title())) {
                    return switch (variant) {
                        case UNDEAD_COURTYARD -> "Abandoned station";
                        case OVERGROWN_RESEARCH -> "Overgrown research station";
                        case RANSACKED_SUPPLIES -> "Ransacked wayside storehouse";
                    };
                }
            }
        }
        return bounded(entry.title());
    }

    /**
     * Replaces control characters and the section sign with spaces and trims the result. Text that
     * becomes empty is replaced by a fallback label.
     */
    private static String bounded(String text) {
        String clean = text.replaceAll("[\\p{Cntrl}§]", " ").strip();
        if (clean.isEmpty()) {
            return "Recorded place";
        }
        // Caps the result at 160 chars. If index 159 holds a high surrogate, the cut moves to 159
        // so a surrogate pair is not split.
        int end = Math.min(160, clean.length());
        if (end < clean.length() && Character.isHighSurrogate(clean.charAt(end - 1))) {
            end--;
        }
        return clean.substring(0, end);
    }

    private static boolean russian(ServerPlayer player) {
        return player.clientInformation().language().startsWith("ru");
    }

    /**
     * Builds a translation key under the guidance journal prefix, for example "wait" becomes
     * "journal.drateren_chronicles.guidance.wait".
     */
    private static String notice(String suffix) {
        return "journal.drateren_chronicles.guidance." + suffix;
    }

    private static void requireServerThread(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Guidance requires the server thread");
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs only on every 20th server tick and only while the storage session is active.
        if (server.getTickCount() % 20 != 0
                || !WorldStorageContext.matchesSession(WorldStorageContext.sessionId())) {
            return;
        }
        long now = System.nanoTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // A player is pushed to only after UPDATE_NANOS since their last send, and only if
            // their client accepts the guidance payload.
            if (now - LAST_SENT.getOrDefault(player.getUUID(), 0L) >= UPDATE_NANOS
                    && ServerPlayNetworking.canSend(player, GuidanceS2CPayload.TYPE)) {
                // Periodic pushes use PUSH_ID and empty feedback, so the view's own notice key is
                // shown.
                send(player, GuidanceS2CPayload.PUSH_ID, "", false);
            }
        }
    }

    private static void handle(ServerPlayer player, GuidanceC2SPayload payload) {
        // Payloads are ignored when this player object is no longer the one registered for its
        // UUID, or when the connection is closed or cannot receive the reply.
        if (player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || !player.connection.isAcceptingMessages()
                || !ServerPlayNetworking.canSend(player, GuidanceS2CPayload.TYPE)) {
            return;
        }
        long now = System.nanoTime();
        // The timestamp is stored before the check, so even a refused action restarts the
        // rate-limit window.
        Long previous = LAST_ACTION.put(player.getUUID(), now);
        if (previous != null && now - previous < ACTION_NANOS) {
            send(player, payload.requestId(), notice("wait"), true);
            return;
        }
        String feedback = "";
        boolean error = false;
        try {
            apply(player, payload.expectedWorldId(), payload.action(), payload.placeId());
        } catch (IllegalArgumentException rejected) {
            feedback = notice("rejected");
            error = true;
        } catch (IOException | RuntimeException unavailable) {
            feedback = notice("unavailable");
            error = true;
            DraterenChronicles.LOGGER.warn(
                    "Guidance action deferred; previous intention preserved: {}",
                    unavailable.toString());
        }
        // Every processed action gets exactly one reply carrying its requestId, with feedback
        // overriding the view's notice when set.
        send(player, payload.requestId(), feedback, error);
    }

    private static void send(ServerPlayer player, UUID requestId, String feedback, boolean error) {
        // Nothing is sent while the session is inactive or the connection has stopped accepting
        // messages.
        if (!WorldStorageContext.matchesSession(WorldStorageContext.sessionId())
                || !player.connection.isAcceptingMessages()) {
            return;
        }
        try {
            View view = readmodel(player);
            ServerPlayNetworking.send(player, new GuidanceS2CPayload(requestId,
                    view.intent().worldId(), player.getUUID(), WorldStorageContext.sessionId(),
                    view.intent().revision(), view.enabled(), view.paused(), view.target(),
                    feedback.isEmpty() ? view.noticeKey() : feedback, error || view.error()));
        } catch (RuntimeException unavailable) {
            // When the view cannot be built, the client still gets a reply for its requestId, with
            // revision 0, guidance disabled, no target and the "unavailable" notice.
            ServerPlayNetworking.send(player, new GuidanceS2CPayload(requestId,
                    WorldStorageContext.worldId(), player.getUUID(), WorldStorageContext.sessionId(),
                    0L, false, false, null, notice("unavailable"), true));
        }
        // Recorded after either payload, so a failed view still counts toward the one-second push
        // spacing.
        LAST_SENT.put(player.getUUID(), System.nanoTime());
    }

    private GuidanceService() {
    }

    /**
     * Built by readmodel. noticeKey is a translation key or empty, and it is used when the caller
     * supplies no feedback.
     */
    public record View(GuidanceIntent intent, GuidanceTarget target, boolean enabled,
            boolean paused, String noticeKey, boolean error) {
    }

    /**
     * Flat text summary from narrative. state is one of disabled, paused, none, active or
     * unavailable, and the string fields are empty when there is no target.
     */
    public record Summary(String state, String kind, String label,
            String canonicalLabel, boolean otherDimension) {
    }
}
