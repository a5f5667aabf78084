/*
 * Pure transitions over DiscoverySnapshot: each call takes a snapshot and returns a Change. The
 * Change holds either a new snapshot with a raised revision or the same snapshot with an outcome
 * saying why nothing changed. Ownership is checked first. Reward ids are derived
 * deterministically, so snapshot validation and the transitions agree on them.
 */
package dev.drateren.chronicles.core.discovery;

import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DiscoveryTransitions {
    private DiscoveryTransitions() {
    }

    public enum Outcome {
        RECORDED,
        ALREADY_KNOWN,
        WRONG_OWNER,
        REWARD_CLAIMED,
        ALREADY_CLAIMED,
        UNKNOWN_REWARD
    }

    /**
     * WRONG_OWNER and UNKNOWN_REWARD may carry a null entry; every other outcome must name the
     * entry it concerns.
     */
    public record Change(DiscoverySnapshot snapshot, Outcome outcome, DiscoveryEntry entry) {
        public Change {
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(outcome, "outcome");
            if ((outcome == Outcome.RECORDED || outcome == Outcome.ALREADY_KNOWN || outcome == Outcome.REWARD_CLAIMED
                    || outcome == Outcome.ALREADY_CLAIMED) && entry == null) {
                throw new IllegalArgumentException("Discovery outcome requires its entry");
            }
        }

        /**
         * True only for the two outcomes that return a new snapshot with a raised revision.
         */
        public boolean changed() {
            return outcome == Outcome.RECORDED || outcome == Outcome.REWARD_CLAIMED;
        }
    }

    public static DiscoverySnapshot empty(UUID worldId, UUID ownerId) {
        return new DiscoverySnapshot(worldId, ownerId, 0, List.of());
    }

    public static Change observe(DiscoverySnapshot snapshot, UUID actor, Observation observation,
                                 RewardDefinition rewardOrNull) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(observation, "observation");
        // A null actor never equals the owner, so it also yields WRONG_OWNER.
        if (!snapshot.ownerId().equals(actor)) {
            return new Change(snapshot, Outcome.WRONG_OWNER, null);
        }
        // An existing key returns the stored entry untouched, so a repeat observation never
        // overwrites the title, position or first time.
        for (DiscoveryEntry entry : snapshot.entries()) {
            if (entry.key().equals(observation.key())) {
                return new Change(snapshot, Outcome.ALREADY_KNOWN, entry);
            }
        }
        // The id comes from rewardId, the same derivation the snapshot constructor checks.
        DiscoveryReward reward = rewardOrNull == null ? null
                : new DiscoveryReward(rewardId(snapshot.worldId(), snapshot.ownerId(), observation.key()),
                        rewardOrNull, false);
        DiscoveryEntry entry = new DiscoveryEntry(observation.key(), observation.title(), observation.summary(),
                observation.position(), observation.observedAt(), reward);
        ArrayList<DiscoveryEntry> entries = new ArrayList<>(snapshot.entries());
        entries.add(entry);
        // New entries are appended in observation order; incrementExact throws instead of wrapping
        // at Long.MAX_VALUE.
        return new Change(new DiscoverySnapshot(snapshot.worldId(), snapshot.ownerId(),
                Math.incrementExact(snapshot.revision()), entries), Outcome.RECORDED, entry);
    }

    public static Change acknowledgeReward(DiscoverySnapshot snapshot, UUID actor, UUID expectedRewardId) {
        Objects.requireNonNull(snapshot, "snapshot");
        if (!snapshot.ownerId().equals(actor)) {
            return new Change(snapshot, Outcome.WRONG_OWNER, null);
        }
        ArrayList<DiscoveryEntry> entries = new ArrayList<>(snapshot.entries());
        for (int i = 0; i < entries.size(); i++) {
            DiscoveryEntry entry = entries.get(i);
            DiscoveryReward reward = entry.reward();
            // A null expected id matches no reward and ends as UNKNOWN_REWARD.
            if (reward == null || !reward.id().equals(expectedRewardId)) {
                continue;
            }
            if (reward.claimed()) {
                return new Change(snapshot, Outcome.ALREADY_CLAIMED, entry);
            }
            // Entries are immutable, so the claim is recorded by replacing the entry at the same
            // index with a copy whose reward is marked claimed.
            DiscoveryEntry updated = new DiscoveryEntry(entry.key(), entry.title(), entry.summary(),
                    entry.position(), entry.firstObservedAt(),
                    new DiscoveryReward(reward.id(), reward.definition(), true));
            entries.set(i, updated);
            return new Change(new DiscoverySnapshot(snapshot.worldId(), snapshot.ownerId(),
                    Math.incrementExact(snapshot.revision()), entries), Outcome.REWARD_CLAIMED, updated);
        }
        return new Change(snapshot, Outcome.UNKNOWN_REWARD, null);
    }

    public static UUID rewardId(UUID worldId, UUID ownerId, DiscoveryKey key) {
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(key, "key");
        // Builds a name-based UUID from the world, owner, kind and id, so the same inputs always
        // give the same reward id; changing this string changes every derived id and makes stored
        // snapshots fail validation.
        return UUID.nameUUIDFromBytes(("drateren:discovery:" + worldId + ":" + ownerId + ":" + key.kind() + ":"
                + key.id()).getBytes(StandardCharsets.UTF_8));
    }
}
