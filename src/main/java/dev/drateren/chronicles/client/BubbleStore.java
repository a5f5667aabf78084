package dev.drateren.chronicles.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Text bubbles over spirits, at most one per entity id. Used on the client thread only.
 */
final class BubbleStore {
    private static final Map<Integer, Bubble> BUBBLES = new HashMap<>();

    /** expiresAt is in System.currentTimeMillis() time. */
    record Bubble(String text, int color, long expiresAt) {}

    private BubbleStore() {
    }

    /** A new bubble replaces the entity's previous one. */
    static void put(int entityId, String text, int color, long ttlMs) {
        long now = System.currentTimeMillis();
        // Expired bubbles of spirits that are no longer drawn are swept here, so the map only
        // holds live ones.
        BUBBLES.values().removeIf(bubble -> bubble.expiresAt() <= now);
        // Example: ttlMs 4000 at now 10000 expires at 14000; get() at 14000 already returns null.
        BUBBLES.put(entityId, new Bubble(text, color, now + ttlMs));
    }

    /** Null when the entity has no bubble or it has expired; the renderer then clears its lines. */
    static Bubble get(int entityId) {
        Bubble bubble = BUBBLES.get(entityId);
        // expiresAt equal to now counts as expired, the same rule as the sweep in put().
        if (bubble != null && bubble.expiresAt() <= System.currentTimeMillis()) {
            BUBBLES.remove(entityId);
            return null;
        }
        return bubble;
    }

    static void clear() {
        BUBBLES.clear();
    }
}
