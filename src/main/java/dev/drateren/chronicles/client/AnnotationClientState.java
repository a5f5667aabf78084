package dev.drateren.chronicles.client;

import dev.drateren.chronicles.annotation.AnnotationService;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.net.AnnotationPagePayload;
import dev.drateren.chronicles.net.AnnotationRequestPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Client cache of the local player's discovery annotations. Pages ask for keys every tick, so each
 * key is read once per session; at most one request is in flight and sends are spaced out, because
 * the server rejects requests that come less than 150 ms apart.
 */
final class AnnotationClientState {
    /** The request payload refuses more keys than this. */
    private static final int MAX_KEYS = 64;
    /** Above the server's 150 ms limit, with room for network jitter. */
    private static final long SPACING_MS = 200L;
    /**
     * A request with no answer after this long counts as UNAVAILABLE and frees the slot for the
     * next one.
     */
    private static final long TIMEOUT_MS = 8_000L;

    private static final Map<DiscoveryKey, DiscoveryAnnotation> CACHE = new HashMap<>();
    /** Keys already queued, in flight or answered; request() skips them. */
    private static final Set<DiscoveryKey> ASKED = new HashSet<>();
    private static final LinkedHashSet<DiscoveryKey> QUEUE = new LinkedHashSet<>();
    /**
     * The one request in flight; pages for any other requestId are ignored.
     */
    private static AnnotationRequestPayload pending;
    /**
     * A save waiting for the spacing; it goes out before queued reads.
     */
    private static AnnotationRequestPayload queuedSave;
    private static AnnotationService.Status saveResult;
    /**
     * 0 after clear(), so the first request of a session goes out at once.
     */
    private static long lastSentAt;
    /** Taken from the server's pages; SAVE needs it. */
    private static UUID worldId;
    /** Bumped on every accepted page so open screens rebuild; only inequality matters. */
    private static long revision;
    private static boolean registered;

    private AnnotationClientState() {
    }

    static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(AnnotationPagePayload.TYPE, (page, context) -> {
            // The connection is captured on arrival so a page from an ended session is dropped.
            ClientPacketListener connection = context.client().getConnection();
            // Page handling moves onto the client thread, where all of this unsynchronized state
            // is used.
            context.client().execute(() -> {
                Minecraft client = context.client();
                if (connection == null || connection != client.getConnection() || client.player == null) return;
                accept(page, client.player.getUUID());
            });
        });
    }

    static void tick() {
        // Without the channel nothing is sent and queued keys wait.
        if (!ClientPlayNetworking.canSend(AnnotationRequestPayload.TYPE)) return;
        AnnotationRequestPayload request = next(System.currentTimeMillis());
        if (request != null) ClientPlayNetworking.send(request);
    }

    static void clear() {
        CACHE.clear();
        ASKED.clear();
        QUEUE.clear();
        pending = null;
        queuedSave = null;
        saveResult = null;
        lastSentAt = 0L;
        worldId = null;
        // Bumped on clear too, so open screens drop values from the ended session.
        revision++;
    }

    /** Queues the keys not asked for yet; biomes cannot carry annotations and are dropped. */
    static void request(Collection<DiscoveryKey> keys) {
        for (DiscoveryKey key : keys) {
            // ASKED.add is false for a known key, so a key repeated within one call or across
            // calls is queued once.
            if (key.kind() != DiscoveryKind.BIOME && ASKED.add(key)) QUEUE.add(key);
        }
    }

    /** Null until the key has been read, or when the server does not know the discovery. */
    static DiscoveryAnnotation lookup(DiscoveryKey key) {
        return CACHE.get(key);
    }

    static long revision() {
        return revision;
    }

    /**
     * Queues a full replacement of the key's annotation, checked by the server against
     * expectedRevision. False when it cannot be sent: no page has told the world yet, another save
     * is under way, or the server has no annotation channel.
     */
    static boolean save(DiscoveryKey key, long expectedRevision, String label, String note) {
        if (worldId == null || saving() || !ClientPlayNetworking.canSend(AnnotationRequestPayload.TYPE)) {
            return false;
        }
        queuedSave = new AnnotationRequestPayload(UUID.randomUUID(), AnnotationRequestPayload.Action.SAVE,
                worldId, List.of(key), expectedRevision, label, note);
        saveResult = null;
        return true;
    }

    static boolean saving() {
        // && binds tighter than ||: a save is queued, or the request in flight is a save.
        return queuedSave != null || pending != null && pending.action() == AnnotationRequestPayload.Action.SAVE;
    }

    /**
     * The answer to the last save once it is over: OK, CONFLICT (the cache then holds the current
     * value), REJECTED or UNAVAILABLE (also after a timeout).
     */
    static AnnotationService.Status saveResult() {
        return saveResult;
    }

    /**
     * The request to send at time now, or null. A save goes before waiting reads; reads carry up
     * to 64 keys.
     */
    static AnnotationRequestPayload next(long now) {
        if (pending != null) {
            // Until 8000 ms after the send nothing new goes out; after that the request is given
            // up, and a late page for it no longer matches.
            if (now - lastSentAt < TIMEOUT_MS) return null;
            finish(pending, AnnotationService.Status.UNAVAILABLE);
        }
        // Example: a request sent at 1000 lets the next one go at 1200 at the earliest.
        if (now - lastSentAt < SPACING_MS) return null;
        if (queuedSave != null) {
            pending = queuedSave;
            queuedSave = null;
        } else if (!QUEUE.isEmpty()) {
            List<DiscoveryKey> keys = new ArrayList<>();
            // Insertion order, so the oldest keys go first; 150 queued keys go out as 64, 64 and
            // 22.
            for (Iterator<DiscoveryKey> it = QUEUE.iterator(); it.hasNext() && keys.size() < MAX_KEYS; ) {
                keys.add(it.next());
                it.remove();
            }
            // Reads carry revision 0 and an empty label and note.
            pending = new AnnotationRequestPayload(UUID.randomUUID(), AnnotationRequestPayload.Action.READ,
                    worldId, keys, 0L, "", "");
        } else {
            return null;
        }
        lastSentAt = now;
        return pending;
    }

    /** Only the answer to the request in flight, addressed to the local player, is taken. */
    static boolean accept(AnnotationPagePayload page, UUID player) {
        if (!page.ownerId().equals(player) || pending == null || !pending.requestId().equals(page.requestId())) {
            return false;
        }
        AnnotationRequestPayload request = pending;
        // Any matching page sets the world id, so SAVE becomes possible after the first answered
        // read.
        worldId = page.worldId();
        if (request.action() == AnnotationRequestPayload.Action.READ && page.status() == AnnotationService.Status.OK) {
            // Keys the server no longer knows lose any old value.
            request.keys().forEach(CACHE::remove);
        }
        // Every annotation in a page is the server's current value, whatever the status.
        for (DiscoveryAnnotation annotation : page.annotations()) CACHE.put(annotation.key(), annotation);
        finish(request, page.status());
        revision++;
        return true;
    }

    private static void finish(AnnotationRequestPayload request, AnnotationService.Status status) {
        pending = null;
        // A save's status is kept for saveResult(); the keys of a successful read stay in ASKED.
        if (request.action() == AnnotationRequestPayload.Action.SAVE) {
            saveResult = status;
        } else if (status != AnnotationService.Status.OK) {
            // A failed read is forgotten so the next request() for these keys asks again.
            ASKED.removeAll(request.keys());
        }
    }
}
