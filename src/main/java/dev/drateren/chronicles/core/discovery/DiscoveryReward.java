/*
 * Reward attached to an entry; DiscoveryTransitions.acknowledgeReward sets claimed to true once.
 */
package dev.drateren.chronicles.core.discovery;

import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.util.Objects;
import java.util.UUID;

public record DiscoveryReward(UUID id, RewardDefinition definition, boolean claimed) {
    public DiscoveryReward {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(definition, "definition");
    }
}
