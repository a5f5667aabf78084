/*
 * Static client-side state for journal page requests. `request` hands a new payload to a gate that
 * allows one request at a time. `accept` keeps a response only if the gate matches its request id,
 * `tick` lets the gate expire a stale request, and `clear` resets everything. Each change to what
 * a screen would show increments `revision`, so readers compare it with the last value they saw to
 * know when to rebuild.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.journal.JournalView;
import dev.drateren.chronicles.net.JournalPagePayload;
import dev.drateren.chronicles.net.JournalRequestPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Single-flight client mirror of the page protocol, keeping the last accepted response. */
public final class JournalClientState {
    private static JournalPagePayload response;
    private static final JournalRequestGate<JournalRequestPayload> REQUESTS =
            new JournalRequestGate<>();
    /**
     * This value only grows; it is bumped on every accepted response, notice change and reset,
     * even when nothing was queued.
     */
    private static long revision;
    private static String localNotice = "";

    public static JournalView view() { return response == null ? null : response.view(); }
    public static JournalPagePayload response() { return response; }
    public static long revision() { return revision; }
    public static boolean busy() { return REQUESTS.busy(); }
    public static String localNotice() { return localNotice; }

    /** Queues a request unless one is in flight; sets a notice when the server cannot receive it. */
    public static boolean request(
            JournalRequestPayload.Action action,
            JournalRequestPayload.Section section,
            int page,
            String expectedId) {
        if (REQUESTS.busy()) return false;
        // When the server has no receiver for this payload, only a notice key is set; the revision
        // bump lets screens show that notice.
        if (!ClientPlayNetworking.canSend(JournalRequestPayload.TYPE)) {
            localNotice = "journal.drateren_chronicles.unsupported";
            revision++;
            return false;
        }
        // The random id is what `accept` later uses to match the server's response to this
        // request.
        var requestId = UUID.randomUUID();
        localNotice = "";
        REQUESTS.offer(requestId, new JournalRequestPayload(
                requestId,
                action,
                section,
                page,
                expectedId));
        revision++;
        return true;
    }

    public static void accept(JournalPagePayload page) {
        // A response the gate does not accept is dropped, leaving the previous response, the
        // notice and the revision unchanged.
        if (!REQUESTS.accept(page.requestId())) return;
        response = page;
        localNotice = "";
        revision++;
    }

    public static void tick() {
        // When the gate's `tick` with an 8_000 limit reports true, the timeout notice is shown and
        // screens are told to rebuild.
        if (REQUESTS.tick(8_000L)) {
            localNotice = "journal.drateren_chronicles.timeout";
            revision++;
        }
    }

    public static void clear() {
        response = null;
        REQUESTS.clear();
        localNotice = "";
        revision++;
    }

    private JournalClientState() {}
}
