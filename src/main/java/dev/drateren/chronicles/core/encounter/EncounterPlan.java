/*
 * Validated description of one encounter option: the strategy, exactly two waves, the stat
 * multipliers, the pause between waves, the gear tier and a short adjustment note. The nested
 * records bound each wave and mob group, so a plan outside the policy cannot be built.
 */
package dev.drateren.chronicles.core.encounter;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public record EncounterPlan(
        String strategyId,
        List<WavePlan> waves,
        double healthMultiplier,
        double damageMultiplier,
        int pauseTicks,
        int gearTier,
        String adjustment) {
    private static final Set<String> STRATEGIES = Set.of("steady", "melee", "breather");

    public EncounterPlan {
        Objects.requireNonNull(strategyId);
        Objects.requireNonNull(adjustment);
        waves = List.copyOf(waves);
        // Health must be 0.65 to 1.10, damage 0.50 to 0.95, the pause 40 to 160 ticks, the tier 0
        // to 2 and the note at most 160 characters.
        if (!STRATEGIES.contains(strategyId) || waves.size() != 2
                || gearTier < 0 || gearTier > 2
                || !Double.isFinite(healthMultiplier) || healthMultiplier < 0.65
                || healthMultiplier > 1.10 || !Double.isFinite(damageMultiplier)
                || damageMultiplier < 0.50 || damageMultiplier > 0.95
                || pauseTicks < 40 || pauseTicks > 160 || adjustment.length() > 160) {
            throw new IllegalArgumentException("Encounter plan exceeds gentle policy");
        }
    }

    /**
     * Sums over both waves; for example, two waves of 7 mobs give 14.
     */
    public int totalMobs() {
        return waves.stream().mapToInt(WavePlan::totalMobs).sum();
    }

    public record WavePlan(List<MobGroup> mobs, int timeLimitSeconds) {
        public WavePlan {
            mobs = List.copyOf(mobs);
            // A wave holds one or two groups with distinct entity ids, at most eight mobs in
            // total, and a time limit of 120 to 240 seconds.
            if (mobs.isEmpty() || mobs.size() > 2 || timeLimitSeconds < 120
                    || timeLimitSeconds > 240
                    || mobs.stream().mapToInt(MobGroup::count).sum() > 8
                    || mobs.stream().map(MobGroup::entityId).distinct().count() != mobs.size()) {
                throw new IllegalArgumentException("Wave bounds");
            }
        }

        public int totalMobs() {
            return mobs.stream().mapToInt(MobGroup::count).sum();
        }
    }

    public record MobGroup(String entityId, int count) {
        public MobGroup {
            // Only zombies and skeletons are allowed, with one to eight in each group.
            if (!Set.of("minecraft:zombie", "minecraft:skeleton").contains(entityId)
                    || count < 1 || count > 8) {
                throw new IllegalArgumentException("Unsupported encounter mob");
            }
        }
    }
}
