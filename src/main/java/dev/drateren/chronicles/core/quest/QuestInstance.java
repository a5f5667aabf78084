/*
 * Records one player's progress on a quest definition, the time it was issued, its status and a
 * reward id. The constructor binds status to progress: a quest is ACTIVE exactly when progress is
 * below the requirement, so every other status implies full progress.
 */
package dev.drateren.chronicles.core.quest;

import java.util.Objects;
import java.util.UUID;

/** One player's saved progress toward exactly one pinned quest definition version. */
public record QuestInstance(
        UUID id, UUID ownerId, QuestDefinition definition, int progress,
        long issuedAt, QuestStatus status, UUID rewardId) {
    public QuestInstance {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(rewardId, "rewardId");
        if (issuedAt < 0) throw new IllegalArgumentException("Negative issue time");
        if (progress < 0 || progress > definition.required()) {
            throw new IllegalArgumentException("Progress outside definition bounds");
        }
        // For example, with required 5 a progress of 5 cannot be ACTIVE, and a progress of 3
        // cannot be READY.
        boolean active = status == QuestStatus.ACTIVE;
        boolean incomplete = progress < definition.required();
        if (active != incomplete) {
            throw new IllegalArgumentException("Status does not match progress");
        }
    }

    public boolean readyForTurnIn() {
        return status == QuestStatus.READY;
    }

    public boolean pendingReward() {
        return status == QuestStatus.REWARD_PENDING;
    }
}
