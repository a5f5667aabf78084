package dev.drateren.chronicles.core.quest;

import java.util.Objects;

/** Stable reward declaration: an item ID and a positive stack count. */
public record RewardDefinition(String itemId, int count) {
    /**
     * An item id must not be blank and the count must be at least 1.
     */
    public RewardDefinition {
        Objects.requireNonNull(itemId, "itemId");
        if (itemId.isBlank()) throw new IllegalArgumentException("Blank reward item ID");
        if (count < 1) throw new IllegalArgumentException("Reward count must be positive");
    }
}
