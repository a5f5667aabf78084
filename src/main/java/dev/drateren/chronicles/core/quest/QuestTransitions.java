/*
 * Computes every quest state change as a pure function from an old QuestInstance to a new one.
 * Observations of inventory, visits and kills move ACTIVE and READY quests, turnIn moves READY to
 * REWARD_PENDING after owner and id checks, and claim moves REWARD_PENDING to REWARDED. The last
 * two report why a request was refused through Outcome instead of throwing.
 */
package dev.drateren.chronicles.core.quest;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** Deterministic quest arithmetic with no Minecraft or persistence dependencies. */
public final class QuestTransitions {
    private QuestTransitions() {
    }

    /**
     * Only CHANGED counts as accepted; every other outcome returns the quest as it was, or, for a
     * collect turn-in, with progress brought up to date.
     */
    public enum Outcome {
        CHANGED,
        UNCHANGED,
        WRONG_OWNER,
        STALE_ID,
        NOT_READY,
        ALREADY_TURNED_IN,
        ALREADY_CLAIMED
    }

    public record Transition(QuestInstance quest, Outcome outcome) {
        public Transition {
            Objects.requireNonNull(quest, "quest");
            Objects.requireNonNull(outcome, "outcome");
        }

        public boolean accepted() {
            return outcome == Outcome.CHANGED;
        }
    }

    public static QuestInstance issue(
            UUID id, UUID owner, QuestDefinition definition, long issuedAt) {
        Objects.requireNonNull(id, "id");
        // Name-based UUID of "<id>:reward", so the same quest id always yields the same reward id.
        UUID rewardId = UUID.nameUUIDFromBytes((id + ":reward").getBytes(StandardCharsets.UTF_8));
        return new QuestInstance(id, owner, definition, 0, issuedAt, QuestStatus.ACTIVE, rewardId);
    }

    /** Collection progress follows the current matching item count, capped at the requirement. */
    public static QuestInstance observeInventory(QuestInstance quest, int matchingItems) {
        // Progress can go down: a READY quest needing 10 items becomes ACTIVE with progress 7 when
        // only 7 are held.
        if (matchingItems < 0) throw new IllegalArgumentException("Negative inventory count");
        // Quests awaiting or holding their reward are never changed by observations.
        if (!observing(quest) || quest.definition().type() != QuestType.COLLECT) return quest;
        return withProgress(quest, Math.min(matchingItems, quest.definition().required()));
    }

    public static QuestInstance observeVisit(QuestInstance quest, String normalizedBiomeId) {
        Objects.requireNonNull(normalizedBiomeId, "biome");
        if (!observing(quest)
                || quest.definition().type() != QuestType.VISIT
                || !quest.definition().target().equals(normalizedBiomeId)) {
            return quest;
        }
        return withProgress(quest, 1);
    }

    public static QuestInstance observeKill(QuestInstance quest, String normalizedMobId) {
        Objects.requireNonNull(normalizedMobId, "mob");
        if (!observing(quest)
                || quest.definition().type() != QuestType.SLAY
                || !quest.definition().target().equals(normalizedMobId)) {
            return quest;
        }
        // A completed kill quest is returned unchanged instead of counting past the requirement.
        if (quest.progress() == quest.definition().required()) return quest;
        return withProgress(quest, quest.progress() + 1);
    }

    /** Collection quests are re-checked against the items on hand before the reward becomes pending. */
    public static Transition turnIn(
            QuestInstance quest, UUID actor, UUID offeredId, int matchingItems) {
        Objects.requireNonNull(quest, "quest");
        // Checks run in order owner, quest id, then status, so a wrong owner is reported even for
        // a quest already claimed.
        if (!quest.ownerId().equals(actor)) return result(quest, Outcome.WRONG_OWNER);
        if (!quest.id().equals(offeredId)) return result(quest, Outcome.STALE_ID);
        if (quest.status() == QuestStatus.REWARDED) return result(quest, Outcome.ALREADY_CLAIMED);
        if (quest.status() == QuestStatus.REWARD_PENDING) return result(quest, Outcome.ALREADY_TURNED_IN);

        // Re-counts items at turn-in: a READY quest needing 5 with only 3 on hand drops to ACTIVE
        // with progress 3 and comes back as NOT_READY.
        QuestInstance evaluated = quest.definition().type() == QuestType.COLLECT
                ? observeInventory(quest, matchingItems)
                : quest;
        if (!evaluated.readyForTurnIn()) return result(evaluated, Outcome.NOT_READY);
        return result(withStatus(evaluated, QuestStatus.REWARD_PENDING), Outcome.CHANGED);
    }

    /** Only a pending reward with the matching reward ID can be claimed. */
    public static Transition claim(
            QuestInstance current, UUID actor, UUID rewardId) {
        Objects.requireNonNull(current, "quest");
        if (!current.ownerId().equals(actor)) return result(current, Outcome.WRONG_OWNER);
        // The reward id must match before status is checked, so a stale reward id is refused even
        // once the reward is claimed.
        if (!current.rewardId().equals(rewardId)) return result(current, Outcome.STALE_ID);
        if (current.status() == QuestStatus.REWARDED) return result(current, Outcome.ALREADY_CLAIMED);
        // ACTIVE and READY quests are refused here because turnIn has not yet made the reward
        // pending.
        if (!current.pendingReward()) return result(current, Outcome.NOT_READY);
        return result(withStatus(current, QuestStatus.REWARDED), Outcome.CHANGED);
    }

    private static boolean observing(QuestInstance quest) {
        Objects.requireNonNull(quest, "quest");
        return quest.status() == QuestStatus.ACTIVE || quest.status() == QuestStatus.READY;
    }

    private static QuestInstance withProgress(QuestInstance quest, int progress) {
        // Equal progress returns the same instance instead of building a new one.
        if (progress == quest.progress()) return quest;
        // Status is derived from progress, so reaching the requirement sets READY and falling
        // below it sets ACTIVE.
        QuestStatus status = progress >= quest.definition().required()
                ? QuestStatus.READY
                : QuestStatus.ACTIVE;
        return new QuestInstance(quest.id(), quest.ownerId(), quest.definition(), progress,
                quest.issuedAt(), status, quest.rewardId());
    }

    private static QuestInstance withStatus(QuestInstance quest, QuestStatus status) {
        return new QuestInstance(quest.id(), quest.ownerId(), quest.definition(), quest.progress(),
                quest.issuedAt(), status, quest.rewardId());
    }

    private static Transition result(QuestInstance quest, Outcome outcome) {
        return new Transition(quest, outcome);
    }
}
