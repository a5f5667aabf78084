/*
 * Describes one research series, in which a number of distinct discoveries of one kind earns one
 * reward. The record cannot be built with out-of-range fields.
 */
package dev.drateren.chronicles.core.research;

import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.quest.RewardDefinition;

import java.util.Objects;

/** Immutable threshold-based series. Reward idempotency lives in entitlements, never in this template. */
public record ResearchDefinition(String id, int version, String title, DiscoveryKind kind, int requiredDistinct, RewardDefinition reward) {
    /**
     * Every failed check throws the same message. The id must be lowercase letters, digits and the
     * characters _.- before a colon, with slashes also allowed after it: mod:birds passes and
     * Birds fails. Only the CREATURE and PLACE kinds are allowed.
     */
    public ResearchDefinition { Objects.requireNonNull(id, "id"); Objects.requireNonNull(title, "title"); Objects.requireNonNull(kind, "kind"); Objects.requireNonNull(reward, "reward"); if (id.length()>192||!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")||version<1||title.isBlank()||title.length()>160||title.chars().anyMatch(Character::isISOControl)||(kind!=DiscoveryKind.CREATURE&&kind!=DiscoveryKind.PLACE)||requiredDistinct<1) throw new IllegalArgumentException("Invalid research series definition"); }
}
