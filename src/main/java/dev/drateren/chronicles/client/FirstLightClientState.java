/*
 * Holds the owner's First Light page, a status feedback key and an error flag, and manages
 * requests through a gate that allows one at a time. register installs a page receiver, a tick
 * timeout and a disconnect reset, and repeated calls do nothing. Incoming pages are checked on the
 * client thread against the current connection, the local player, the expected world and the
 * outstanding request id before they replace anything. Each visible change raises revision, and an
 * open SpiritDialogScreen is told directly when a page is accepted.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.net.FirstLightPagePayload;
import dev.drateren.chronicles.net.FirstLightRequestPayload;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Owner-only First Light presentation state and its request channel. */
public final class FirstLightClientState {
    /**
     * Last accepted page data; replaced only by pages that carry data, so a data-less reply leaves
     * it in place.
     */
    private static FirstLightPagePayload.Data data;
    private static final JournalRequestGate<FirstLightRequestPayload> REQUESTS =
            new JournalRequestGate<>();
    /**
     * Holds a translation key, not display text; the empty string means no status.
     */
    private static String feedback = "";
    private static long feedbackUntil;
    private static long revision;
    private static boolean registered;
    private static boolean error;
    /**
     * Action of the latest request, read by the receiver to decide whether a non-error reply may
     * replace feedback early.
     */
    private static FirstLightRequestPayload.Action pendingAction =
            FirstLightRequestPayload.Action.READ;

    private FirstLightClientState() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(FirstLightPagePayload.TYPE, (page, context) -> {
            // The connection is captured on the network thread so the deferred task can drop the
            // page if the client has reconnected before it runs.
            ClientPacketListener listener = context.client().getConnection();
            context.client().execute(() -> {
                if (listener == null || listener != context.client().getConnection()
                        || context.client().player == null) {
                    return;
                }
                // A page addressed to a different player is ignored; a page without data skips
                // this check.
                if (page.data() != null && !page.data().ownerId()
                        .equals(context.client().player.getUUID())) {
                    return;
                }
                // Stale cross-world responses cannot replace or rewrite the current page.
                UUID currentWorld = data != null && data.thread() != null ? data.thread().worldId()
                        : JournalClientState.view() != null ? JournalClientState.view().worldId() : null;
                // Only pages carrying a thread are checked against the expected world.
                if (page.data() != null && page.data().thread() != null
                        && currentWorld != null && !currentWorld.equals(page.data().thread().worldId())) {
                    return;
                }
                // Only a reply to the outstanding request passes; an unknown or late id ends
                // handling here.
                if (!REQUESTS.accept(page.requestId())) return;
                if (page.data() != null) {
                    FirstLightPagePayload.Data accepted = page.data();
                    // A reply with a blank narrative title for the same thread keeps the
                    // previously known title and motive, so the page does not lose them.
                    if (accepted.narrativeTitle().isBlank() && data != null && data.thread() != null
                            && accepted.thread() != null
                            && accepted.thread().id().equals(data.thread().id())) {
                        accepted = new FirstLightPagePayload.Data(accepted.ownerId(),
                                accepted.thread(), accepted.evidenceCount(), data.narrativeTitle(),
                                data.narrativeMotive());
                    }
                    data = accepted;
                }
                if (page.error()) {
                    // Errors stay visible for a while; a plain read only replaces the feedback
                    // once that time has passed, while any other action replaces it at once.
                    feedback = page.feedback();
                    error = true;
                    // Error feedback is held for 6000 ms; during that time only a non-READ reply
                    // or another error can replace it.
                    feedbackUntil = System.currentTimeMillis() + 6_000L;
                } else if (pendingAction != FirstLightRequestPayload.Action.READ
                        || System.currentTimeMillis() >= feedbackUntil) {
                    feedback = page.feedback();
                    error = false;
                    feedbackUntil = 0L;
                }
                revision++;
                if (context.client().gui.screen() instanceof SpiritDialogScreen dialog) {
                    dialog.changed();
                }
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // After 10000 ms without a reply the gate gives up and a timeout error is shown for
            // 6000 ms, leaving data unchanged.
            if (REQUESTS.tick(10_000L)) {
                feedback = "journal.drateren_chronicles.timeout";
                error = true;
                feedbackUntil = System.currentTimeMillis() + 6_000L;
                revision++;
            }
        });
        // Leaving the server drops the page, any outstanding request and all feedback, so nothing
        // carries over to the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            data = null;
            REQUESTS.clear();
            feedback = "";
            error = false;
            feedbackUntil = 0L;
            revision++;
        });
    }

    public static FirstLightPagePayload.Data data() { return data; }

    public static boolean hasThread() { return data != null && data.thread() != null; }

    public static boolean busy() { return REQUESTS.busy(); }

    public static long revision() { return revision; }

    public static String feedback() { return feedback; }

    public static boolean error() { return error; }

    public static void read() {
        request(FirstLightRequestPayload.Action.READ, "");
    }

    public static void request(FirstLightRequestPayload.Action action, String argument) {
        // Requests made while busy are dropped with no feedback.
        if (REQUESTS.busy()) return;
        // Without a channel the request fails locally and reports an unsupported error instead of
        // waiting for a timeout.
        if (!ClientPlayNetworking.canSend(FirstLightRequestPayload.TYPE)) {
            feedback = "journal.drateren_chronicles.unsupported";
            error = true;
            revision++;
            return;
        }
        if (action != FirstLightRequestPayload.Action.READ) {
            // A new action clears the previous status until its own response arrives.
            feedback = "";
            error = false;
            feedbackUntil = 0L;
        }
        pendingAction = action;
        UUID id = UUID.randomUUID();
        // The current thread id goes with the request, or an empty string when no thread is known
        // yet.
        REQUESTS.offer(id, new FirstLightRequestPayload(id, action,
                hasThread() ? data.thread().id().toString() : "", argument));
        revision++;
    }
}
