/*
 * Serves research and map page requests on the server. register() sets up the payload types, a
 * receiver that moves each request onto the server thread, and cleanup of the per-player request
 * times when a player disconnects or the server stops. handle() first checks that the player can
 * still receive a reply and throttles each player to one request per 150 ms. It then claims a
 * reward if asked, and answers with a page listing the nearest known places in the player's
 * current dimension, tagged with the client's request id. LAST_REQUEST is shared by the receiver,
 * the disconnect callback and the stop callback.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.core.discovery.DiscoveryEntry;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;
import dev.drateren.chronicles.exploration.ExplorationService;
import dev.drateren.chronicles.research.ResearchService;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class ResearchNetwork {
    private ResearchNetwork() {}

    /**
     * Holds the System.nanoTime of each player's latest request. Every request overwrites it,
     * throttled ones included, so a client that keeps sending more often than every 150 ms keeps
     * getting wait replies.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();

    static void register() {
        ResearchService.register();
        PayloadTypeRegistry.serverboundPlay().register(ResearchRequestPayload.TYPE,
                ResearchRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResearchPagePayload.TYPE, ResearchPagePayload.CODEC);
        // The receiver hands the work to server.execute, so handle reads player and world state on
        // the server thread rather than the network thread.
        ServerPlayNetworking.registerGlobalReceiver(ResearchRequestPayload.TYPE,
                (request, context) -> context.server().execute(() ->
                        handle(context.player(), request)));
        // Drops the player's entry when they leave; SERVER_STOPPED clears whatever is left.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                LAST_REQUEST.remove(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST_REQUEST.clear());
    }

    private static void handle(ServerPlayer player, ResearchRequestPayload request) {
        MinecraftServer server = player.level().getServer();
        // The request is dropped without a reply if the player list now holds a different object
        // for this UUID, the connection no longer accepts messages, or the client has not
        // registered the page payload.
        if (server.getPlayerList().getPlayer(player.getUUID()) != player
                || !player.connection.isAcceptingMessages()
                || !ServerPlayNetworking.canSend(player, ResearchPagePayload.TYPE)) return;
        long now = System.nanoTime();
        Long previous = LAST_REQUEST.put(player.getUUID(), now);
        // Compares two nanoTime readings; 150_000_000 ns is 150 ms. Example: previous
        // 1_000_000_000 and now 1_100_000_000 give 100 ms, so the reply is the wait notice with
        // null data and error true.
        if (previous != null && now - previous < 150_000_000L) {
            ServerPlayNetworking.send(player, new ResearchPagePayload(request.requestId(), null,
                    "journal.drateren_chronicles.wait", true));
            return;
        }

        String notice = "";
        boolean error = false;
        try {
            // Only CLAIM changes state; READ goes straight to building the page. UUID.fromString
            // throws IllegalArgumentException on a malformed id, and the catch below turns that
            // into the unavailable reply.
            if (request.action() == ResearchRequestPayload.Action.CLAIM) {
                ResearchService.ClaimResult result = ResearchService.claim(player,
                        UUID.fromString(request.expectedRewardId()));
                // Any result other than CLAIMED marks the reply as an error, but the page is still
                // built and sent with it.
                error = result != ResearchService.ClaimResult.CLAIMED;
                notice = switch (result) {
                    case CLAIMED -> "research.claimed";
                    case REJECTED -> "research.rejected";
                    case FULL -> "inventory_full";
                    case SAVE_FAILED -> "unavailable";
                };
            }
            ResearchService.View research = ResearchService.view(player);
            DiscoverySnapshot snapshot = ExplorationService.snapshot(player);
            String dimension = player.level().dimension().identifier().toString();
            // Keeps only PLACE entries whose dimension string equals the player's current
            // dimension id. Its size becomes totalKnownPlaces, while the list that is actually
            // sent is capped.
            List<DiscoveryEntry> known = snapshot.entries().stream()
                    .filter(entry -> entry.key().kind() == DiscoveryKind.PLACE
                            && entry.position().dimension().equals(dimension))
                    .toList();
            // Sorts by squared horizontal distance, ignoring y; leaving out the square root keeps
            // the same order. Example: a player at (0,0) with places at (3,4), key 25, and (-6,0),
            // key 36, gets (3,4) first. The limit matches Data's 32-place bound.
            List<DiscoveryEntry> nearest = known.stream()
                    .sorted(Comparator.comparingDouble((DiscoveryEntry entry) -> {
                        double dx = entry.position().x() - player.getX();
                        double dz = entry.position().z() - player.getZ();
                        return dx * dx + dz * dz;
                    }))
                    .limit(ResearchPagePayload.Data.MAX_PLACES)
                    .map(entry -> new DiscoveryEntry(entry.key(), entry.title(),
                            entry.summary().substring(0, Math.min(256, entry.summary().length())),
                            entry.position(), entry.firstObservedAt(), null))
                    .toList();
            // Data's constructor throws IllegalArgumentException if progress holds more than
            // MAX_SERIES entries; the catch below handles that.
            ResearchPagePayload.Data data = new ResearchPagePayload.Data(snapshot.worldId(),
                    player.getUUID(), research.progress(), nearest, known.size());
            // An empty notice stays empty; otherwise it gets the prefix, for example
            // "inventory_full" becomes "journal.drateren_chronicles.inventory_full".
            ServerPlayNetworking.send(player, new ResearchPagePayload(request.requestId(), data,
                    notice.isEmpty() ? "" : "journal.drateren_chronicles." + notice, error));
        } catch (IllegalStateException | IllegalArgumentException failure) {
            // Only these two exception types are caught here.
            DraterenChronicles.LOGGER.warn("Research/map page unavailable: {}", failure.toString());
            ServerPlayNetworking.send(player, new ResearchPagePayload(request.requestId(), null,
                    "journal.drateren_chronicles.unavailable", true));
        }
    }
}
