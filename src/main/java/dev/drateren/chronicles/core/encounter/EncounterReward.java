/*
 * One participant's grant of the encounter's reward, with a deterministic id and a claimed flag
 * that acknowledgeReward sets once. Only nulls are rejected here; EncounterInstance checks the
 * owners and ids.
 */
package dev.drateren.chronicles.core.encounter;

import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.util.Objects;
import java.util.UUID;

public record EncounterReward(
        UUID id,
        UUID ownerId,
        RewardDefinition definition,
        boolean claimed) {
    public EncounterReward {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(definition, "definition");
    }
}
