/*
 * Keeps the most recently accepted encounter page and routes encounter requests through a gate
 * that allows one request at a time. A revision counter rises on every request, accepted page,
 * gate timeout and clear, so readers can notice changes by comparing it with an earlier value.
 * accept stores a page only when the gate recognises its request id, so unmatched pages change
 * nothing.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.net.EncounterPagePayload;
import dev.drateren.chronicles.net.EncounterRequestPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Volatile encounter page and its single-request channel. */
final class EncounterClientState {
    private static EncounterPagePayload response;
    private static final JournalRequestGate<EncounterRequestPayload> REQUESTS = new JournalRequestGate<>();
    /**
     * Rises on each visible change; callers compare it with an earlier reading rather than
     * treating it as a count.
     */
    private static long revision;
    private static EncounterRequestPayload.Action lastAction = EncounterRequestPayload.Action.READ;

    private EncounterClientState() {}

    static EncounterPagePayload.Data data() {
        return response == null ? null : response.data();
    }

    static EncounterPagePayload response() { return response; }

    static boolean busy() { return REQUESTS.busy(); }

    static long revision() { return revision; }

    static EncounterRequestPayload.Action lastAction() { return lastAction; }

    static void request(EncounterRequestPayload.Action action, String argument) {
        // A second request while one is outstanding, or with no channel to send on, is dropped
        // silently and does not touch revision.
        if (REQUESTS.busy() || !ClientPlayNetworking.canSend(EncounterRequestPayload.TYPE)) return;
        UUID id = UUID.randomUUID();
        lastAction = action;
        REQUESTS.offer(id, new EncounterRequestPayload(id, action, argument));
        revision++;
    }

    static void accept(EncounterPagePayload page) {
        if (!REQUESTS.accept(page.requestId())) return;
        response = page;
        revision++;
    }

    static void tick() {
        // The gate reports an expiry after 8000 ms without a reply; the stored page is kept and
        // only the revision moves.
        if (REQUESTS.tick(8_000L)) revision++;
    }

    static void clear() {
        response = null;
        REQUESTS.clear();
        revision++;
    }
}
