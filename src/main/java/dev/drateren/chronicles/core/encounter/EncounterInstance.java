/*
 * Record of one encounter at a discovered place: its mode, its frozen party with no duplicates,
 * the reward definition, and the grants per player. The compact constructor rejects any mix of
 * status, timestamps and grants that breaks the rules below, so every instance that exists is
 * consistent. Timestamps that have not been set hold -1.
 */
package dev.drateren.chronicles.core.encounter;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record EncounterInstance(
        UUID id,
        UUID worldId,
        DiscoveryKey place,
        EncounterMode mode,
        List<UUID> participants,
        EncounterStatus status,
        RewardDefinition reward,
        List<EncounterReward> rewards,
        long preparedAt,
        long startedAt,
        long finishedAt) {
    /**
     * Cap on the frozen party size; it is wider than the four-player limit in EncounterDirector.
     */
    public static final int MAX_PARTICIPANTS = 64;

    public EncounterInstance {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(worldId, "worldId");
        Objects.requireNonNull(place, "place");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reward, "reward");
        // The copies make both lists immutable; the set built next detects duplicate participants
        // when its size differs from the list's.
        participants = List.copyOf(participants);
        rewards = List.copyOf(rewards);
        HashSet<UUID> party = new HashSet<>(participants);
        if (place.kind() != DiscoveryKind.PLACE || participants.isEmpty()
                || participants.size() > MAX_PARTICIPANTS || party.size() != participants.size()) {
            throw new IllegalArgumentException("Invalid encounter place or frozen party");
        }
        if (preparedAt < 0) throw new IllegalArgumentException("Negative preparation time");
        // A prepared encounter has neither a start nor a finish time, an active one started no
        // earlier than it was prepared, and a success or failure finished no earlier than it
        // started.
        switch (status) {
            case PREPARED -> {
                if (startedAt != -1 || finishedAt != -1) {
                    throw new IllegalArgumentException("Prepared encounter has execution timestamps");
                }
            }
            case ACTIVE -> {
                if (startedAt < preparedAt || finishedAt != -1) {
                    throw new IllegalArgumentException("Invalid active timestamps");
                }
            }
            case SUCCESS, FAILURE -> {
                if (startedAt < preparedAt || finishedAt < startedAt) {
                    throw new IllegalArgumentException("Invalid completion timestamps");
                }
            }
            // An abort may happen before the start, with startedAt left at -1; the finish must
            // then be at or after preparation, because max(preparedAt, -1) is preparedAt.
            case ABORTED -> {
                if ((startedAt != -1 && startedAt < preparedAt)
                        || finishedAt < Math.max(preparedAt, startedAt)) {
                    throw new IllegalArgumentException("Invalid abort timestamps");
                }
            }
        }
        if (status == EncounterStatus.SUCCESS) {
            HashSet<UUID> owners = new HashSet<>();
            HashSet<UUID> grantIds = new HashSet<>();
            for (EncounterReward grant : rewards) {
                // Each grant must belong to a participant, be that owner's only grant, have a
                // unique id, carry this encounter's reward and use the id rewardId computes for
                // it.
                if (!party.contains(grant.ownerId()) || !owners.add(grant.ownerId())
                        || !grantIds.add(grant.id()) || !grant.definition().equals(reward)
                        || !grant.id().equals(EncounterTransitions.rewardId(
                        id, worldId, place, grant.ownerId()))) {
                    throw new IllegalArgumentException("Invalid encounter entitlement");
                }
            }
            // Combined with the uniqueness check on owners, this requires exactly one grant per
            // participant.
            if (!owners.equals(party)) {
                throw new IllegalArgumentException("Successful encounter needs one grant per participant");
            }
        } else if (!rewards.isEmpty()) throw new IllegalArgumentException("Unsuccessful encounter cannot grant rewards");
    }

    /**
     * Success, failure and aborted are final; both start and finish refuse to move an encounter
     * out of them.
     */
    public boolean terminal() {
        return status == EncounterStatus.SUCCESS || status == EncounterStatus.FAILURE
                || status == EncounterStatus.ABORTED;
    }
}
