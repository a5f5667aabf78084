/*
 * Holds the latest research page from the server and at most one pending request, gated by
 * JournalRequestGate. request sends only when the gate is idle and the server accepts the payload;
 * accept stores a page only if the gate matches its request id; tick lets the gate expire a
 * request, with 8000L as its limit. Each state change bumps revision, which screens compare
 * against a saved value to decide when to rebuild.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.net.ResearchPagePayload;
import dev.drateren.chronicles.net.ResearchRequestPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class ResearchClientState {
    private static ResearchPagePayload response;
    private static final JournalRequestGate<ResearchRequestPayload> REQUESTS = new JournalRequestGate<>();
    private static long revision;

    private ResearchClientState() {
    }

    static ResearchPagePayload.Data data() {
        return response == null ? null : response.data();
    }

    static ResearchPagePayload response() {
        return response;
    }

    static boolean busy() {
        return REQUESTS.busy();
    }

    static long revision() {
        return revision;
    }

    static void request(ResearchRequestPayload.Action action, String rewardId) {
        // A new request is not queued while one is pending or while the server cannot receive this
        // payload type.
        if (REQUESTS.busy() || !ClientPlayNetworking.canSend(ResearchRequestPayload.TYPE)) {
            return;
        }
        UUID requestId = UUID.randomUUID();
        REQUESTS.offer(requestId, new ResearchRequestPayload(requestId, action, rewardId));
        revision++;
    }

    static void accept(ResearchPagePayload page) {
        // Pages whose request id the gate rejects are dropped and leave the stored response and
        // revision unchanged.
        if (!REQUESTS.accept(page.requestId())) {
            return;
        }
        response = page;
        revision++;
    }

    static void tick() {
        if (REQUESTS.tick(8000L)) {
            revision++;
        }
    }

    static void clear() {
        response = null;
        REQUESTS.clear();
        revision++;
    }
}
