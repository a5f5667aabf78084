/*
 * A state machine over EncounterInstance. Each step takes the current instance and returns a
 * Change holding either a new instance or the unchanged input with a rejection outcome. Callers
 * pass the id they expect, so a step aimed at a replaced encounter reports STALE_ID instead of
 * acting. The order of steps is prepare, start, finish, then acknowledgeReward for each
 * participant after a success. Reward ids come from rewardId, so the instance constructor can
 * recompute and check them.
 */
package dev.drateren.chronicles.core.encounter;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class EncounterTransitions {
    private EncounterTransitions() {}

    /**
     * Result codes; only the first three mean that a new instance was produced.
     */
    public enum Outcome {
        STARTED,
        FINISHED,
        REWARD_CLAIMED,
        WRONG_PARTICIPANT,
        STALE_ID,
        NOT_PREPARED,
        NOT_ACTIVE,
        ALREADY_FINISHED,
        UNKNOWN_REWARD,
        ALREADY_CLAIMED,
        NO_REWARDS
    }

    /**
     * changed tells the caller whether the instance is new; for any other outcome it is the same
     * instance that was passed in.
     */
    public record Change(EncounterInstance instance, Outcome outcome) {
        public Change {
            Objects.requireNonNull(instance, "instance");
            Objects.requireNonNull(outcome, "outcome");
        }

        public boolean changed() {
            return outcome == Outcome.STARTED || outcome == Outcome.FINISHED
                    || outcome == Outcome.REWARD_CLAIMED;
        }
    }

    public static EncounterInstance prepare(UUID id, UUID worldId, DiscoveryKey place,
                                            EncounterMode mode, List<UUID> participants,
                                            RewardDefinition reward, long now) {
        // Starts with no grants and -1 for both execution times; the constructor throws on a wrong
        // place kind, a party that is empty, duplicated or too large, or a negative now.
        return new EncounterInstance(id, worldId, place, mode, participants, EncounterStatus.PREPARED,
                reward, List.of(), now, -1, -1);
    }

    public static Change start(EncounterInstance instance, UUID actor, UUID expectedId, long now) {
        Objects.requireNonNull(instance, "instance");
        // The id is checked first, then the actor, then the state, so a stale id is reported even
        // for an outsider; a null expectedId also gives STALE_ID.
        if (!instance.id().equals(expectedId)) return new Change(instance, Outcome.STALE_ID);
        if (actor == null || !instance.participants().contains(actor)) {
            return new Change(instance, Outcome.WRONG_PARTICIPANT);
        }
        // Terminal states are checked before PREPARED, so a finished encounter reports
        // ALREADY_FINISHED rather than NOT_PREPARED; the only other case left is ACTIVE.
        if (instance.terminal()) return new Change(instance, Outcome.ALREADY_FINISHED);
        if (instance.status() != EncounterStatus.PREPARED) return new Change(instance, Outcome.NOT_PREPARED);
        // If now is earlier than preparedAt, the constructor throws instead of this method
        // returning an outcome.
        return new Change(new EncounterInstance(instance.id(), instance.worldId(), instance.place(),
                instance.mode(), instance.participants(), EncounterStatus.ACTIVE, instance.reward(),
                List.of(), instance.preparedAt(), now, -1), Outcome.STARTED);
    }

    public static Change finish(EncounterInstance instance, UUID expectedId,
                                EncounterStatus terminalStatus, long now) {
        Objects.requireNonNull(instance, "instance");
        Objects.requireNonNull(terminalStatus, "terminalStatus");
        // Passing PREPARED or ACTIVE is a caller error and throws instead of returning an outcome.
        if (terminalStatus != EncounterStatus.SUCCESS && terminalStatus != EncounterStatus.FAILURE
                && terminalStatus != EncounterStatus.ABORTED) {
            throw new IllegalArgumentException("Expected terminal encounter outcome");
        }
        if (!instance.id().equals(expectedId)) return new Change(instance, Outcome.STALE_ID);
        if (instance.terminal()) return new Change(instance, Outcome.ALREADY_FINISHED);
        // Only ABORTED may end a prepared encounter; startedAt then stays -1, which the abort rule
        // accepts.
        if (instance.status() != EncounterStatus.ACTIVE && terminalStatus != EncounterStatus.ABORTED) {
            return new Change(instance, Outcome.NOT_ACTIVE);
        }
        // A success creates one unclaimed grant per participant, in party order, which matches the
        // constructor's rule of one grant per owner.
        List<EncounterReward> rewards = terminalStatus == EncounterStatus.SUCCESS
                ? instance.participants().stream()
                .map(owner -> new EncounterReward(rewardId(instance.id(), instance.worldId(),
                        instance.place(), owner), owner, instance.reward(), false)).toList()
                : List.of();
        // finish takes no actor, so any caller holding the current id can end the encounter; a now
        // earlier than startedAt makes the constructor throw.
        return new Change(new EncounterInstance(instance.id(), instance.worldId(), instance.place(),
                instance.mode(), instance.participants(), terminalStatus, instance.reward(),
                rewards, instance.preparedAt(), instance.startedAt(), now), Outcome.FINISHED);
    }

    public static Change acknowledgeReward(EncounterInstance instance, UUID actor,
                                           UUID expectedRewardId) {
        Objects.requireNonNull(instance, "instance");
        // Unlike start, this does not check the encounter id; grants are matched by reward id and
        // owner instead.
        if (actor == null || !instance.participants().contains(actor)) {
            return new Change(instance, Outcome.WRONG_PARTICIPANT);
        }
        if (instance.status() != EncounterStatus.SUCCESS) return new Change(instance, Outcome.NO_REWARDS);
        ArrayList<EncounterReward> rewards = new ArrayList<>(instance.rewards());
        for (int i = 0; i < rewards.size(); i++) {
            EncounterReward grant = rewards.get(i);
            // A grant matches only when both its id and its owner are right, so a participant
            // naming another player's reward id gets UNKNOWN_REWARD.
            if (!grant.id().equals(expectedRewardId) || !grant.ownerId().equals(actor)) continue;
            // A second claim is reported rather than applied again, and the instance stays
            // unchanged.
            if (grant.claimed()) return new Change(instance, Outcome.ALREADY_CLAIMED);
            // The grant is replaced in the copied list, and the rebuilt instance checks every
            // grant again.
            rewards.set(i, new EncounterReward(grant.id(), grant.ownerId(), grant.definition(), true));
            return new Change(new EncounterInstance(instance.id(), instance.worldId(), instance.place(),
                    instance.mode(), instance.participants(), instance.status(), instance.reward(),
                    rewards, instance.preparedAt(), instance.startedAt(), instance.finishedAt()),
                    Outcome.REWARD_CLAIMED);
        }
        return new Change(instance, Outcome.UNKNOWN_REWARD);
    }

    public static UUID rewardId(UUID encounterId, UUID worldId, DiscoveryKey place, UUID owner) {
        Objects.requireNonNull(encounterId, "encounterId");
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(place, "place");
        Objects.requireNonNull(owner, "owner");
        // A name-based UUID built from the world, the encounter, the place kind and id, and the
        // owner. The same inputs always give the same id, and two owners in one encounter get
        // different ids.
        return UUID.nameUUIDFromBytes(("drateren:encounter-reward:" + worldId + ":" + encounterId
                + ":" + place.kind() + ":" + place.id() + ":" + owner)
                .getBytes(StandardCharsets.UTF_8));
    }
}
