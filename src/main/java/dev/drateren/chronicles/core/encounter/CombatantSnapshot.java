/*
 * Immutable combat stats for one player, checked on construction so gear tier scoring only ever
 * sees finite values in fixed ranges.
 */
package dev.drateren.chronicles.core.encounter;

import java.util.Objects;
import java.util.UUID;

public record CombatantSnapshot(UUID playerId, double attackDamage, double armor, double maxHealth,
                                boolean shield, boolean ranged, boolean debug) {
    public CombatantSnapshot {
        Objects.requireNonNull(playerId);
        // Attack and armor must lie in 0 to 100000, and max health must be above 0 and at most
        // 100000; NaN and infinities are rejected.
        if (!Double.isFinite(attackDamage) || attackDamage < 0 || attackDamage > 100_000
                || !Double.isFinite(armor) || armor < 0 || armor > 100_000
                || !Double.isFinite(maxHealth) || maxHealth <= 0 || maxHealth > 100_000) {
            throw new IllegalArgumentException("Invalid combatant attributes");
        }
    }
}
