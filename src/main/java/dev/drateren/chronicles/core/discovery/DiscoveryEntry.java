/*
 * One recorded discovery: a titled, positioned key with an optional reward, where null means no
 * reward.
 */
package dev.drateren.chronicles.core.discovery;

import java.util.Objects;

public record DiscoveryEntry(
        DiscoveryKey key,
        String title,
        String summary,
        DiscoveryPosition position,
        long firstObservedAt,
        DiscoveryReward reward
) {
    public DiscoveryEntry {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(position, "position");
        // The title must be a single line of up to 160 characters; the summary allows up to 2048,
        // including newlines and tabs.
        DiscoveryValues.text(title, "title", 160, false);
        DiscoveryValues.text(summary, "summary", 2048, true);
        if (firstObservedAt < 0) {
            throw new IllegalArgumentException("Negative observation time");
        }
    }
}
