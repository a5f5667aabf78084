/*
 * One owner's discovery list in one world, with a revision that each changing transition raises.
 */
package dev.drateren.chronicles.core.discovery;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record DiscoverySnapshot(UUID worldId, UUID ownerId, long revision, List<DiscoveryEntry> entries) {
    public DiscoverySnapshot {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(ownerId, "ownerId");
        // Makes an immutable copy; a null list or a null element throws here.
        entries = List.copyOf(entries);
        if (revision < 0) {
            throw new IllegalArgumentException("Negative discovery revision");
        }
        HashSet<DiscoveryKey> keys = new HashSet<>();
        HashSet<UUID> rewards = new HashSet<>();
        for (DiscoveryEntry entry : entries) {
            if (!keys.add(entry.key())) {
                throw new IllegalArgumentException("Duplicate discovery key");
            }
            // Reward ids must be unique and must equal the id derived from this world, owner and
            // key, so an entry cannot carry a reward from another snapshot.
            if (entry.reward() != null && (!rewards.add(entry.reward().id())
                    || !entry.reward().id().equals(
                            DiscoveryTransitions.rewardId(worldId, ownerId, entry.key())))) {
                throw new IllegalArgumentException("Invalid discovery reward identity");
            }
        }
    }
}
