/*
 * Tracks the player's guidance page for one world and server session and sends guidance requests
 * through a queue that has at most one request in flight. Public actions only set a queued
 * request; the end-of-tick handler sends it, enforces a 250 ms gap between sends and an 8000 ms
 * reply timeout, and keeps asking for a page while none exists. Replies must match the current
 * connection, player, world, session and pending id, while server pushes are accepted unless they
 * repeat the current page. A joined or closed connection clears everything, and each visible
 * change raises revision and refreshes an open dialog.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.core.guidance.GuidanceTarget;
import dev.drateren.chronicles.net.GuidanceC2SPayload;
import dev.drateren.chronicles.net.GuidanceS2CPayload;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** Volatile, world-bound guidance page and its independent serialized request channel. */
public final class GuidanceClientState {
    private static GuidanceS2CPayload page;
    private static UUID worldId;
    private static UUID sessionId;
    /**
     * Id of the request awaiting a reply; non-null means nothing else is sent.
     */
    private static UUID pending;
    /**
     * At most one request waits to be sent, and a newer request overwrites one still waiting.
     */
    private static Action queued;
    /**
     * Highest page revision accepted this session, used to drop older non-error pages that arrive
     * late.
     */
    private static long highestServerRevision;
    /**
     * Time of the latest send, used for the 250 ms throttle and the 2000 ms retry; sentAt times
     * the pending reply.
     */
    private static long lastSent;
    private static long sentAt;
    private static long noticeUntil;
    private static long revision;
    private static String notice = "";
    private static boolean noticeError;
    private static boolean registered;

    private GuidanceClientState() {}

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(GuidanceS2CPayload.TYPE,
                (payload, context) -> {
                    // Capture the handler bound when the packet arrived and require it to
                    // remain current before interpreting the session identifier.
                    ClientPacketListener listener = context.client().getConnection();
                    context.client().execute(() -> {
                        Minecraft client = context.client();
                        if (listener == null || client.getConnection() != listener
                                || client.player == null
                                || !payload.ownerId().equals(client.player.getUUID())) {
                            return;
                        }
                        // Before any page is accepted, the journal view's world stands in as the
                        // expected world; with neither known, any world passes.
                        UUID expectedWorld = worldId != null ? worldId
                                : JournalClientState.view() == null ? null
                                : JournalClientState.view().worldId();
                        if ((expectedWorld != null && !expectedWorld.equals(payload.worldId()))
                                || (sessionId != null && !sessionId.equals(payload.sessionId()))) {
                            return;
                        }
                        // Pages tagged with PUSH_ID come from the server without a request and do
                        // not clear pending.
                        boolean independent = payload.requestId().equals(GuidanceS2CPayload.PUSH_ID);
                        // A push identical to the current page is dropped so it neither bumps
                        // revision nor resets the notice.
                        if (independent && sameView(page, payload)) return;
                        if (!independent && !payload.requestId().equals(pending)) return;
                        if (!independent) pending = null;
                        // A non-error page older than one already shown is discarded, but its
                        // pending slot has already been freed above.
                        if (payload.revision() < highestServerRevision && !payload.error()) return;
                        worldId = payload.worldId();
                        sessionId = payload.sessionId();
                        highestServerRevision = Math.max(highestServerRevision, payload.revision());
                        page = payload;
                        if (payload.error()) {
                            notice = payload.noticeKey();
                            noticeError = true;
                            noticeUntil = System.currentTimeMillis() + 6_000L;
                        } else if (!independent || System.currentTimeMillis() >= noticeUntil) {
                            notice = payload.noticeKey();
                            noticeError = false;
                            noticeUntil = 0L;
                        }
                        changed(client);
                    });
                });
        ClientTickEvents.END_CLIENT_TICK.register(GuidanceClientState::tick);
        // Joining a server starts from an empty state so no page from a previous session is shown.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            // Deferred events from an older connection must not erase state
            // of a newly established connection when they reach the render thread late.
            if (client.getConnection() == null || client.getConnection() == handler) clear();
        }));
        GuidanceHud.register();
    }

    private static boolean sameView(GuidanceS2CPayload first,
                                           GuidanceS2CPayload second) {
        return first != null
                && first.worldId().equals(second.worldId())
                && first.ownerId().equals(second.ownerId())
                && first.sessionId().equals(second.sessionId())
                && first.revision() == second.revision()
                && first.enabled() == second.enabled()
                && first.paused() == second.paused()
                && Objects.equals(first.target(), second.target())
                && first.noticeKey().equals(second.noticeKey())
                && first.error() == second.error();
    }

    public static GuidanceS2CPayload page() { return page; }
    public static GuidanceTarget target() {
        return page != null && page.enabled() ? page.target() : null;
    }
    public static boolean enabled() { return page != null && page.enabled(); }
    /**
     * True while a request is either waiting in the queue or waiting for its reply.
     */
    public static boolean busy() { return pending != null || queued != null; }
    public static long revision() { return revision; }
    public static String notice() { return notice; }
    public static boolean error() { return noticeError; }

    public static void pin(String placeId) { request(GuidanceC2SPayload.Action.PIN_PLACE, placeId); }
    public static void followExpedition() { request(GuidanceC2SPayload.Action.FOLLOW_EXPEDITION, ""); }
    public static void stop() { request(GuidanceC2SPayload.Action.CLEAR, ""); }
    public static void read() { request(GuidanceC2SPayload.Action.READ, ""); }

    private static void request(GuidanceC2SPayload.Action action, String placeId) {
        if (!ClientPlayNetworking.canSend(GuidanceC2SPayload.TYPE)) {
            notice = "journal.drateren_chronicles.guidance.unsupported";
            changed(Minecraft.getInstance());
            return;
        }
        if (action != GuidanceC2SPayload.Action.READ) {
            // A manual request clears any previous notice; plain reads leave it in place.
            notice = "";
            noticeError = false;
            noticeUntil = 0L;
        }
        queued = new Action(action, placeId);
        changed(Minecraft.getInstance());
    }

    private static void tick(Minecraft client) {
        if (client.player == null || client.level == null) return;
        long now = System.currentTimeMillis();
        // When an error notice's hold expires, the notice falls back to the current page's own
        // key, or to empty without a page.
        if (noticeError && noticeUntil > 0L && now >= noticeUntil) {
            noticeError = false;
            noticeUntil = 0L;
            notice = page == null ? "" : page.noticeKey();
            changed(client);
        }
        // A reply missing for more than 8000 ms frees the slot and shows a timeout error held for
        // 6000 ms.
        if (pending != null && now - sentAt > 8_000L) {
            pending = null;
            notice = "journal.drateren_chronicles.guidance.timeout";
            noticeError = true;
            noticeUntil = now + 6_000L;
            changed(client);
        }
        // Sends only when nothing is pending and at least 250 ms have passed since the last send;
        // for example, a request queued 100 ms after a send waits about 150 ms more.
        if (queued != null && pending == null && now - lastSent >= 250L) {
            Action action = queued;
            queued = null;
            pending = UUID.randomUUID();
            lastSent = now;
            sentAt = now;
            // The request names the world the client expects so the server can tell which world
            // the client is looking at.
            UUID expectedWorld = worldId != null ? worldId
                    : JournalClientState.view() == null ? null : JournalClientState.view().worldId();
            ClientPlayNetworking.send(new GuidanceC2SPayload(pending, expectedWorld,
                    action.kind, action.placeId));
        }
        // While no page exists and nothing is queued or pending, a READ is queued at most every
        // 2000 ms after the last send.
        if (page == null && !busy() && now - lastSent >= 2_000L
                && ClientPlayNetworking.canSend(GuidanceC2SPayload.TYPE)) {
            // Without a page, retry a read periodically instead of waiting for another request.
            queued = new Action(GuidanceC2SPayload.Action.READ, "");
        }
    }

    /** Bumps the revision and refreshes the dialog unless it shows the conversation tab. */
    private static void changed(Minecraft client) {
        revision++;
        if (client.gui.screen() instanceof SpiritDialogScreen screen
                && screen.tab() != SpiritDialogScreen.Tab.CONVERSATION) {
            screen.changed();
        }
    }

    public static void clear() {
        page = null;
        pending = null;
        queued = null;
        worldId = null;
        sessionId = null;
        lastSent = 0L;
        sentAt = 0L;
        noticeUntil = 0L;
        highestServerRevision = 0L;
        notice = "";
        noticeError = false;
        revision++;
    }

    /**
     * A queued request: its action and the place id, which is empty for every action but
     * PIN_PLACE.
     */
    private record Action(GuidanceC2SPayload.Action kind, String placeId) {}
}
