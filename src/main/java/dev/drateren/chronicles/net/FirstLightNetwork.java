/*
 * Serves the first-light journal: it registers its service, a request type and a page type, and
 * answers each request on the server thread. Requests from stale players or from clients without
 * the page channel are dropped, and rapid ones are throttled through a shared per-player timestamp
 * map. A choose, mark or claim action runs when asked, then a page is built from the current
 * thread state, the evidence count and, for read or choose requests, a narrative title and motive.
 * Service results are short keys that become prefixed translation keys, and a fixed set of them
 * marks the reply as an error.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.core.field.FirstLightState;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.firstlight.FieldObservationService;
import dev.drateren.chronicles.firstlight.FirstLightNarrationService;
import dev.drateren.chronicles.firstlight.FirstLightService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public final class FirstLightNetwork {
    /**
     * Time of each player's latest request in nanoTime units, removed on disconnect and cleared on
     * server stop.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private FirstLightNetwork() {}

    public static void register() {
        FirstLightService.register();
        PayloadTypeRegistry.serverboundPlay().register(FirstLightRequestPayload.TYPE,
                FirstLightRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FirstLightPagePayload.TYPE,
                FirstLightPagePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(FirstLightRequestPayload.TYPE,
                (payload, context) -> context.server().execute(() -> handle(context.player(), payload)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> LAST.remove(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST.clear());
    }

    private static void handle(ServerPlayer player, FirstLightRequestPayload request) {
        if (player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || !player.connection.isAcceptingMessages()) return;
        if (!ServerPlayNetworking.canSend(player, FirstLightPagePayload.TYPE)) return;
        // Requests arriving within 150 ms of the previous one are asked to wait.
        long now = System.nanoTime();
        // The new time is stored before the check, so a refused request still resets the window:
        // requests at 0, 100 and 200 ms leave only the first accepted, since each gap is 100 ms.
        Long old = LAST.put(player.getUUID(), now);
        if (old != null && now - old < 150_000_000L) {
            ServerPlayNetworking.send(player, new FirstLightPagePayload(request.requestId(), null,
                    "journal.drateren_chronicles.wait", true));
            return;
        }
        try {
            String feedback = "";
            if (request.action() != FirstLightRequestPayload.Action.READ) {
                // A malformed thread id or an unknown branch name makes UUID.fromString or valueOf
                // throw, and the catch below turns that into the unavailable page.
                UUID expected = UUID.fromString(request.expectedThreadId());
                feedback = switch (request.action()) {
                    case CHOOSE -> FirstLightService.choose(player, expected,
                            FirstLightState.Branch.valueOf(request.branch()));
                    case MARK -> FirstLightService.mark(player, expected);
                    case CLAIM -> FirstLightService.claim(player, expected);
                    // Actions without a case here leave feedback empty.
                    default -> "";
                };
            }
            FirstLightState state = FirstLightService.view(player);
            String title = "", motive = "";
            // The narrative is looked up only for READ and CHOOSE and only when a thread exists;
            // mark and claim replies carry an empty title and motive.
            if (state != null && (request.action() == FirstLightRequestPayload.Action.READ
                    || request.action() == FirstLightRequestPayload.Action.CHOOSE)) {
                // The thread's source is matched by key against the player's discovery entries;
                // when none matches or the narration service returns null, title and motive stay
                // empty.
                var source = ExplorationService.snapshot(player).entries().stream()
                        .filter(entry -> entry.key().equals(state.source())).findFirst().orElse(null);
                if (source != null) {
                    var narrative = FirstLightNarrationService.getOrRequest(player, source);
                    if (narrative != null) { title = narrative.title(); motive = narrative.motive(); }
                }
            }
            var data = new FirstLightPagePayload.Data(player.getUUID(), state,
                    FieldObservationService.count(player), title, motive);
            // Only these result keys flag an error; any other non-empty key is shown as plain
            // feedback.
            boolean error = Set.of("firstlight.rejected",
                    "firstlight.battle_unavailable", "firstlight.surface", "firstlight.mark_invalid",
                    "inventory_full", "unavailable").contains(feedback);
            var reply = new FirstLightPagePayload(request.requestId(), data,
                    feedback.isEmpty() ? "" : "journal.drateren_chronicles." + feedback, error);
            ServerPlayNetworking.send(player, reply);
        } catch (Exception error) {
            LoggerFactory.getLogger("drateren_chronicles.firstlight")
                    .warn("First-light action deferred: {}", error.toString());
            ServerPlayNetworking.send(player, new FirstLightPagePayload(request.requestId(), null,
                    "journal.drateren_chronicles.unavailable", true));
        }
    }
}
