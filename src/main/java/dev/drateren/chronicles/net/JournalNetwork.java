/*
 * Registers the story, research, encounter and journal networking, including the journal payload
 * types. The journal receiver hands each request to the server executor before calling handle.
 * Handling drops requests whose player or connection is no longer current and limits each player
 * to one request per 150 ms. It then applies the requested quest action through SpiritQuests and
 * advances quest progress. Finally it replies with one page of the journal built by
 * ExplorationService. The per-player timestamp map is emptied on disconnect and when the server
 * stops.
 */
package dev.drateren.chronicles.net;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.SpiritQuests;
import dev.drateren.chronicles.core.journal.JournalView;
import dev.drateren.chronicles.exploration.ExplorationService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class JournalNetwork {
    /**
     * This is the page size for both atlas and history. JournalPagePayload's constructor uses it
     * as the maximum list length, and handle multiplies the page index by it.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * Stores the System.nanoTime of each player's latest request, keyed by player UUID.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /**
     * The interval is 150 ms, in nanoseconds.
     */
    private static final long REQUEST_INTERVAL_NANOS = 150_000_000L;

    public static void register() {
        StoryNetwork.register();
        ResearchNetwork.register();
        EncounterNetwork.register();
        PayloadTypeRegistry.serverboundPlay().register(JournalRequestPayload.TYPE, JournalRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(JournalPagePayload.TYPE, JournalPagePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(JournalRequestPayload.TYPE,
                (request, context) -> context.server().execute(() -> handle(context.player(), request)));
        // The entry is dropped on disconnect so a later session starts with no throttle history.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> LAST_REQUEST.remove(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clear());
    }

    public static void clear() { LAST_REQUEST.clear(); }

    private static void handle(ServerPlayer player, JournalRequestPayload request) {
        // The request is ignored with no reply if the player object is no longer the one listed
        // for its UUID, if the connection is closing, or if the client cannot receive journal
        // pages.
        if (player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player
                || !player.connection.isAcceptingMessages() || !ServerPlayNetworking.canSend(player, JournalPagePayload.TYPE)) return;
        long now = System.nanoTime();
        // The timestamp is stored before the comparison, so throttled requests also reset the
        // window. With requests at 0, 100 and 200 ms, the second is refused (100 < 150) and so is
        // the third (200 - 100 = 100 < 150).
        Long previous = LAST_REQUEST.put(player.getUUID(), now);
        if (previous != null && now - previous < REQUEST_INTERVAL_NANOS) {
            // A throttled reply carries no view and echoes the requested page.
            respond(player, request, null, "journal.drateren_chronicles.wait", "", true);
            return;
        }
        String notice = "";
        String detail = "";
        boolean error = false;
        try {
            // Dead or spectating players get an error notice but still fall through to the page
            // read below.
            if (!player.isAlive() || player.isSpectator()) {
                notice = "journal.drateren_chronicles.action_unavailable";
                error = true;
            } else {
                switch (request.action()) {
                    case REFRESH -> { }
                    case TAKE_QUEST -> {
                        // A null from issue is reported as a quest already being active.
                        if (SpiritQuests.issue(player.getUUID()) == null) {
                            notice = "journal.drateren_chronicles.already_active";
                            error = true;
                        } else notice = "journal.drateren_chronicles.taken";
                    }
                    case TURN_IN, CLAIM_REWARD -> {
                        UUID expected;
                        // A malformed expected id, such as "abc", is answered as stale right away,
                        // and no progress tick or page read happens.
                        try { expected = UUID.fromString(request.expectedId()); }
                        catch (IllegalArgumentException stale) {
                            respond(player, request, null, "journal.drateren_chronicles.stale", "", true);
                            return;
                        }
                        var result = request.action() == JournalRequestPayload.Action.TURN_IN
                                ? SpiritQuests.turnIn(player, expected) : SpiritQuests.claim(player, expected);
                        error = !result.success();
                        // Known failure messages map to localized notice keys; others are passed on as detail
                        if (!error) notice = request.action() == JournalRequestPayload.Action.TURN_IN
                                ? "journal.drateren_chronicles.turned_in" : "journal.drateren_chronicles.claimed";
                        else if (result.message().contains("места")) notice = "journal.drateren_chronicles.inventory_full";
                        else if (result.message().contains("устаревшее")) notice = "journal.drateren_chronicles.stale";
                        else if (result.message().contains("Условия")) notice = "journal.drateren_chronicles.not_ready";
                        else {
                            // An unknown failure gets a generic key, and the raw message goes into
                            // detail.
                            notice = "journal.drateren_chronicles.action_failed";
                            // The detail is truncated to the 500-character limit of
                            // JournalPagePayload. A 620-character message keeps its first 500
                            // characters.
                            detail = result.message().substring(0, Math.min(500, result.message().length()));
                        }
                    }
                }
            }
            // Progress ticks after every action, including refresh and failed ones, and before the
            // view is built, so the page shows the updated state.
            SpiritQuests.tickProgress(player);
            // The offset applies only to the chosen section, and the other section starts at 0.
            // Page 3 gives offset 15. Pages are capped at 100000, so the offset stays at or below
            // 500000.
            int offset = request.page() * PAGE_SIZE;
            JournalView view = ExplorationService.journal(player,
                    request.section() == JournalRequestPayload.Section.ATLAS ? offset : 0,
                    request.section() == JournalRequestPayload.Section.HISTORY ? offset : 0,
                    PAGE_SIZE);
            // The reply reports the page implied by the offset the view returns, not the one
            // requested. A discoveryOffset of 10 yields page 2. TASKS always reports page 0.
            int actualPage = switch (request.section()) {
                case ATLAS -> view.discoveryOffset() / PAGE_SIZE;
                case HISTORY -> view.historyOffset() / PAGE_SIZE;
                case TASKS -> 0;
            };
            ServerPlayNetworking.send(player, new JournalPagePayload(request.requestId(), request.section(),
                    actualPage, view, notice, detail, error));
        } catch (IllegalStateException | IllegalArgumentException unavailable) {
            DraterenChronicles.LOGGER.warn("[drateren-chronicles] journal action/read unavailable: {}", unavailable.toString());
            respond(player, request, null, "journal.drateren_chronicles.unavailable", "", true);
        }
    }

    /**
     * Sends a reply that echoes the requested section and page rather than a computed page.
     */
    private static void respond(ServerPlayer player, JournalRequestPayload request, JournalView view,
                                String notice, String detail, boolean error) {
        ServerPlayNetworking.send(player, new JournalPagePayload(request.requestId(), request.section(),
                request.page(), view, notice, detail, error));
    }
    private JournalNetwork() { }
}
