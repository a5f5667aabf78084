/*
 * Serves story journal requests on the server. Registration mirrors ResearchNetwork: payload
 * types, a receiver that runs handle on the server thread, and per-player request times cleared on
 * disconnect and server stop. handle validates the player, throttles to one request per 150 ms,
 * calls StoryService.recover, then dispatches on the action. READ answers at once, REQUEST starts
 * work whose callback answers later, and CHOOSE applies a choice. Every page is built by reply()
 * from StoryService.view, with feedback cut to 500 characters.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.story.StoryService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class StoryNetwork {
    private StoryNetwork() {}

    /**
     * This map is separate from ResearchNetwork's, so the story and research throttles do not
     * affect each other.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    static void register() {
        PayloadTypeRegistry.serverboundPlay().register(StoryRequestPayload.TYPE,
                StoryRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StoryPagePayload.TYPE, StoryPagePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(StoryRequestPayload.TYPE,
                (request, context) -> context.server().execute(() ->
                        handle(context.player(), request)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_REQUEST.remove(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST_REQUEST.clear());
    }

    private static void handle(ServerPlayer player, StoryRequestPayload request) {
        MinecraftServer server = player.level().getServer();
        if (server.getPlayerList().getPlayer(player.getUUID()) != player || !player.connection.isAcceptingMessages()
                || !ServerPlayNetworking.canSend(player, StoryPagePayload.TYPE)) return;
        long now = System.nanoTime();
        Long previous = LAST_REQUEST.put(player.getUUID(), now);
        // A throttled request still gets the current view through reply, with empty feedback and
        // error true.
        if (previous != null && now - previous < 150_000_000L) {
            reply(player, request, "", true);
            return;
        }
        try {
            // recover runs before every action, READ included.
            StoryService.recover(player);
            switch (request.action()) {
                case READ -> reply(player, request, "", false);
                case REQUEST -> {
                    // Dead or spectator players get an error page and no request is started.
                    if (!player.isAlive() || player.isSpectator()) {
                        reply(player, request, "", true);
                        return;
                    }
                    // Owner, session and connection are captured now so the callback can check
                    // them against the state at request time rather than whatever player object
                    // exists later.
                    UUID owner = player.getUUID();
                    UUID session = WorldStorageContext.sessionId();
                    var connection = player.connection;
                    // The reply arrives later; only deliver it to the same session and connection.
                    StoryService.request(player, feedback -> {
                        if (!WorldStorageContext.matchesSession(session)) return;
                        // Looks the player up again by UUID, because the original ServerPlayer
                        // object may have been replaced by the time the callback runs.
                        ServerPlayer current = server.getPlayerList().getPlayer(owner);
                        if (current == null || current.connection != connection
                                || !current.connection.isAcceptingMessages()) return;
                        // The reply is marked failed when the refreshed view has no pending entry.
                        boolean failed = StoryService.view(current).pending() == null;
                        reply(current, request, feedback, failed);
                    });
                }
                case CHOOSE -> {
                    if (!player.isAlive() || player.isSpectator()) {
                        reply(player, request, "", true);
                        return;
                    }
                    // UUID.fromString throws IllegalArgumentException on a malformed plan id,
                    // which reaches the catch below.
                    StoryService.ActionResult result = StoryService.choose(player,
                            UUID.fromString(request.expectedPlanId()), request.choiceId());
                    reply(player, request, result.message(), !result.success());
                }
            }
        } catch (IllegalStateException | IllegalArgumentException error) {
            DraterenChronicles.LOGGER.warn("Story journal unavailable: {}", error.toString());
            // Sends directly with null data instead of calling reply, since building the view may
            // be what failed.
            ServerPlayNetworking.send(player, new StoryPagePayload(request.requestId(), null, "",
                    true));
        }
    }

    private static void reply(ServerPlayer player, StoryRequestPayload request,
                              String feedback, boolean error) {
        // reply checks canSend itself because the delayed callback calls it without going through
        // handle's checks.
        if (!ServerPlayNetworking.canSend(player, StoryPagePayload.TYPE)) return;
        try {
            // Feedback keeps at most 500 characters; a 620-character message sends its first 500,
            // and empty feedback stays empty.
            ServerPlayNetworking.send(player, new StoryPagePayload(request.requestId(),
                    StoryService.view(player),
                    feedback.substring(0, Math.min(500, feedback.length())), error));
        } catch (RuntimeException failure) {
            DraterenChronicles.LOGGER.warn("Story page unavailable: {}", failure.toString());
            ServerPlayNetworking.send(player, new StoryPagePayload(request.requestId(), null, "",
                    true));
        }
    }
}
