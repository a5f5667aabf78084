/*
 * Turns a party of one to four snapshots, plus their recent wins and losses, into three candidate
 * encounter plans, one per strategy. The weakest member's gear tier sets the wave size and the
 * stat multipliers. Recent struggles lower these values and empowered mode raises them, and the
 * results are then clamped into the bounds that EncounterPlan enforces.
 */
package dev.drateren.chronicles.core.encounter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class EncounterDirector {
    private EncounterDirector() {}

    public static List<EncounterPlan> options(
            EncounterMode mode,
            List<CombatantSnapshot> party,
            RecentForm recent) {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(recent);
        party = List.copyOf(party);
        if (party.isEmpty() || party.size() > 4
                || party.stream().map(CombatantSnapshot::playerId).distinct().count() != party.size()) {
            throw new IllegalArgumentException("Party must contain one to four distinct players");
        }
        // The minimum tier across members is used, so one poorly equipped player lowers the whole
        // plan; orElse cannot be reached because the party is non-empty.
        int gearTier = party.stream().mapToInt(EncounterDirector::gearTier).min().orElse(0);
        // Struggling needs at least one failure and no more successes than failures: 2 failures
        // with 2 successes counts, but 0 with 0 does not.
        boolean struggling = recent.failures() > 0 && recent.failures() >= recent.successes();
        // Example: tier 1 with three players gives 2 + 1 + min(4, 4) = 7; the clamp below keeps it
        // in 1..8 so the wave and group limits hold.
        int baseSize = 2 + gearTier + Math.min(4, (party.size() - 1) * 2);
        if (struggling) baseSize--;
        boolean empowered = mode == EncounterMode.EMPOWERED;
        if (empowered) baseSize++;
        baseSize = Math.max(1, Math.min(8, baseSize));
        // Example at tier 2, empowered: health 0.80 + 0.25 + 0.05 = 1.10 and damage min(0.95,
        // 0.95). At tier 0 while struggling the values are 0.75 and 0.60, which are still above
        // the plan floors.
        double health = Math.min(1.10D, 0.80D + gearTier * 0.125D + (empowered ? 0.05D : 0)
                - (struggling ? 0.05D : 0));
        double damage = Math.min(0.95D, 0.65D + gearTier * 0.125D + (empowered ? 0.05D : 0)
                - (struggling ? 0.05D : 0));
        String evidence = "gear_tier_" + gearTier + (struggling ? ";recent_struggles" : ";equipment_only");
        ArrayList<EncounterPlan> options = new ArrayList<>();
        for (String strategy : List.of("steady", "melee", "breather")) {
            int waveSize = Math.max(1, baseSize - (strategy.equals("breather") ? 1 : 0));
            // Skeletons make up a third of the wave, at least one, at most one per player, and
            // always leave one zombie; melee and tier 0 get none. Example: wave 7, party 3 gives
            // min(6, min(3, 2)) = 2.
            int ranged = !strategy.equals("melee") && gearTier != 0
                    ? Math.min(waveSize - 1, Math.min(party.size(), Math.max(1, waveSize / 3))) : 0;
            ArrayList<EncounterPlan.MobGroup> groups = new ArrayList<>();
            groups.add(new EncounterPlan.MobGroup("minecraft:zombie", waveSize - ranged));
            if (ranged > 0) {
                groups.add(new EncounterPlan.MobGroup("minecraft:skeleton", ranged));
            }
            EncounterPlan.WavePlan wave = new EncounterPlan.WavePlan(groups, 180);
            // One wave object fills both of the two waves a plan requires; breather pauses 120
            // ticks and the others pause 80.
            options.add(new EncounterPlan(strategy, List.of(wave, wave), health, damage,
                    strategy.equals("breather") ? 120 : 80, gearTier, evidence));
        }
        return List.copyOf(options);
    }

    private static int gearTier(CombatantSnapshot member) {
        // A ranged member counts as having at least 5 offense. Tier 2 needs strong offense and
        // armor, or high health with moderate armor and offense.
        double offense = Math.max(member.attackDamage(), member.ranged() ? 5 : 0);
        if ((offense >= 8 && member.armor() >= 16) || (member.maxHealth() >= 30
                && member.armor() >= 12 && offense >= 6)) return 2;
        return offense >= 5 && member.armor() >= 10 ? 1 : 0;
    }
}
