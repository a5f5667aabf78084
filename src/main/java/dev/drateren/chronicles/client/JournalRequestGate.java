/*
 * Allows one outstanding request per payload type. offer records a pending id and queues the
 * payload, and dispatch sends at most once every 200 ms. accept clears the request when the
 * matching id returns. tick must be called regularly: it sends payloads still queued and drops the
 * pending id after a timeout.
 */
package dev.drateren.chronicles.client;

import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

final class JournalRequestGate<T extends CustomPacketPayload> {
    private UUID pending;
    private T queued;
    private long lastSentAt;
    private long sentAt;

    boolean busy() { return pending != null; }

    boolean offer(UUID id, T payload) {
        if (pending != null) return false;
        pending = id;
        queued = payload;
        dispatch();
        return true;
    }

    private void dispatch() {
        long now = System.currentTimeMillis();
        // At most one send per 200 ms; otherwise the payload stays queued for a later tick.
        if (queued != null && now - lastSentAt >= 200) {
            T payload = queued;
            queued = null;
            lastSentAt = now;
            sentAt = now;
            ClientPlayNetworking.send(payload);
        }
    }

    /**
     * Replies with any other id are ignored and leave the request pending.
     */
    boolean accept(UUID id) {
        if (!id.equals(pending)) return false;
        pending = null;
        queued = null;
        return true;
    }

    boolean tick(long timeoutMillis) {
        dispatch();
        // The timeout only runs once the payload has actually been sent; true tells the caller the
        // request was abandoned.
        if (pending != null && queued == null && System.currentTimeMillis() - sentAt > timeoutMillis) {
            pending = null;
            return true;
        }
        return false;
    }

    void clear() {
        pending = null;
        queued = null;
        lastSentAt = 0;
        sentAt = 0;
    }
}
