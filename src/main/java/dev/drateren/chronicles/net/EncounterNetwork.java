/*
 * Serves the encounter journal over custom packets: it registers a client-to-server request type
 * and a server-to-client page type, then answers each request on the server thread. Handling first
 * checks that the player is still the live connected instance with the page channel, then
 * throttles rapid requests through a shared per-player timestamp map. It runs the requested
 * encounter action, if any, and replies with one page carrying the caller's request id. The page
 * lists known courtyards and encounters, titled from the player's discovery snapshot.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.core.encounter.EncounterMode;
import dev.drateren.chronicles.encounter.EncounterService;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.station.StationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

final class EncounterNetwork {
    /**
     * Time of each player's latest request in System.nanoTime units, written by handle and pruned
     * by the disconnect and server-stop hooks below.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    static void register() {
        PayloadTypeRegistry.serverboundPlay().register(EncounterRequestPayload.TYPE, EncounterRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EncounterPagePayload.TYPE, EncounterPagePayload.CODEC);
        // Work is handed to the server thread with execute, so the encounter services and the
        // timestamp map are used from the game thread.
        ServerPlayNetworking.registerGlobalReceiver(EncounterRequestPayload.TYPE, (payload, context) ->
                context.server().execute(() -> handle(context.player(), payload)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_REQUEST.remove(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST_REQUEST.clear());
    }

    private static void handle(ServerPlayer player, EncounterRequestPayload request) {
        // Stale calls are skipped without a reply: the player object must still be the one in the
        // player list, and its connection must still accept messages.
        if (player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player ||
                !player.connection.isAcceptingMessages()) {
            return;
        }
        if (!ServerPlayNetworking.canSend(player, EncounterPagePayload.TYPE)) {
            return;
        }
        // Requests arriving within 150 ms of the previous one are answered with an empty error page.
        var previous = LAST_REQUEST.put(player.getUUID(), System.nanoTime());
        // The stored time is replaced even when a request is refused, so each gap counts from the
        // last attempt: requests at 0 and 100 ms give 100_000_000 < 150_000_000 and the second is
        // refused, while one sent 200 ms after the last passes.
        if (previous != null && System.nanoTime() - previous < 150_000_000L) {
            ServerPlayNetworking.send(player, new EncounterPagePayload(
                    request.requestId(), null, "", true));
            return;
        }
        try {
            String feedback = "";
            boolean error = false;
            // READ only builds the page; every other action first runs one service call whose
            // result becomes the feedback.
            if (request.action() != EncounterRequestPayload.Action.READ) {
                EncounterService.ActionResult result = switch (request.action()) {
                    // The target is a place key for the prepare actions and an encounter UUID for
                    // the others; a malformed UUID makes fromString throw
                    // IllegalArgumentException, which ends in the error reply below.
                    case PREPARE_NORMAL, PREPARE_EMPOWERED -> EncounterService.prepare(player,
                            new DiscoveryKey(DiscoveryKind.PLACE, request.expectedId()),
                            request.action() == EncounterRequestPayload.Action.PREPARE_NORMAL
                                    ? EncounterMode.NORMAL : EncounterMode.EMPOWERED);
                    case START -> EncounterService.start(player, UUID.fromString(request.expectedId()));
                    case LEAVE -> EncounterService.leave(player, UUID.fromString(request.expectedId()));
                    case CLAIM -> EncounterService.claim(player, UUID.fromString(request.expectedId()));
                    case READ -> throw new IllegalStateException("Unexpected read action");
                };
                // On success the text comes from successMessage; on failure the service's own
                // message is forwarded.
                feedback = result.success() ? successMessage(player, request.action()) : result.message();
                error = !result.success();
            }
            DiscoverySnapshot facts = ExplorationService.snapshot(player);
            Map<String, String> titles = new HashMap<>();
            // Titles are keyed by discovery id so both lists can use the discovered name, with a
            // fixed fallback label when none is known.
            facts.entries().forEach(entry -> titles.put(entry.key().id(), entry.title()));
            List<EncounterPagePayload.Courtyard> courtyards = StationService.knownCourtyards(player)
                    .stream()
                    .map(place -> new EncounterPagePayload.Courtyard(place.key().id(),
                            titles.getOrDefault(place.key().id(), "Known courtyard"),
                            new DiscoveryPosition(place.dimension(), place.anchor().x(), place.anchor().y(),
                                    place.anchor().z())))
                    .toList();
            // Row rejects participant counts outside 1 to 4 and more than one reward; such a row
            // throws IllegalArgumentException and the whole page is replaced by the error reply.
            List<EncounterPagePayload.Row> encounters = EncounterService.knownEncounters(player)
                    .stream()
                    .map(view -> new EncounterPagePayload.Row(view.id(),
                            titles.getOrDefault(view.place().id(), "Known courtyard"),
                            view.mode().name(), view.status(), view.leader(), view.participants().size(),
                            view.rewards()))
                    .toList();
            EncounterPagePayload.Data data = new EncounterPagePayload.Data(WorldStorageContext.worldId(),
                    player.getUUID(), EncounterService.gatewayAvailable(player.level().getServer()),
                    courtyards, encounters);
            // Feedback is cut to 500 characters because EncounterPagePayload refuses anything
            // longer.
            ServerPlayNetworking.send(player, new EncounterPagePayload(request.requestId(), data,
                    feedback.substring(0, Math.min(500, feedback.length())), error));
        } catch (IllegalStateException | IllegalArgumentException failure) {
            DraterenChronicles.LOGGER.warn("Encounter journal unavailable: {}", failure.toString());
            ServerPlayNetworking.send(player, new EncounterPagePayload(request.requestId(), null, "", true));
        }
    }

    private static String successMessage(ServerPlayer player, EncounterRequestPayload.Action action) {
        // Clients whose language code starts with ru get Russian text; all others get English.
        boolean ru = player.clientInformation().language().startsWith("ru");
        return switch (action) {
            case PREPARE_NORMAL, PREPARE_EMPOWERED -> ru
                    ? "Подготовка сохранена. Испытание начнётся только после явного запуска."
                    : "Preparation saved. The trial starts only when you explicitly begin it.";
            case START -> ru ? "Испытание началось." : "The trial has started.";
            case LEAVE -> ru ? "Встреча отменена без штрафа и награды."
                    : "The encounter was cancelled without a penalty or reward.";
            case CLAIM -> ru ? "Реликвия получена." : "Relic collected.";
            case READ -> "";
        };
    }

    private EncounterNetwork() {
    }
}
