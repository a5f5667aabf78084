/*
 * Input to DiscoveryTransitions.observe, checked with the same text and time rules as
 * DiscoveryEntry, so its fields pass the entry's checks when copied.
 */
package dev.drateren.chronicles.core.discovery;

import java.util.Objects;

public record Observation(
        DiscoveryKey key,
        String title,
        String summary,
        DiscoveryPosition position,
        long observedAt
) {
    public Observation {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(position, "position");
        DiscoveryValues.text(title, "title", 160, false);
        DiscoveryValues.text(summary, "summary", 2_048, true);
        if (observedAt < 0) {
            throw new IllegalArgumentException("Negative observation time");
        }
    }
}
