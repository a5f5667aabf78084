/*
 * Checks encounters in two parts. The director builds scaled plans from a party snapshot and
 * recent form. The transitions take an encounter from prepared through active to a result,
 * checking the id, then the participant, then the status. A success gives each participant a
 * separate reward that can be acknowledged once.
 */
package dev.drateren.chronicles.core.encounter;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.encounter.EncounterPlan.MobGroup;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;

import static dev.drateren.chronicles.core.encounter.EncounterMode.*;
import static dev.drateren.chronicles.core.encounter.RecentForm.EMPTY;
import static dev.drateren.chronicles.core.encounter.EncounterStatus.*;
import static dev.drateren.chronicles.core.encounter.EncounterTransitions.*;
import static dev.drateren.chronicles.core.encounter.EncounterTransitions.Outcome.*;
import static org.junit.jupiter.api.Assertions.*;

class EncounterRulesTest {
  /**
   * Five distinct fixed UUIDs. Each serves as an encounter id, world id or combatant id, depending
   * on the call.
   */
  static final UUID E = new UUID(1, 0), W = new UUID(0, 1), A = new UUID(0, 2), B = new UUID(0, 3), C = new UUID(0, 4);
  static final DiscoveryKey YARD = new DiscoveryKey(DiscoveryKind.PLACE, "m:yard");
  static final RewardDefinition R = new RewardDefinition("m:a", 1);

  static MobGroup z(int n) {
    return new MobGroup("minecraft:zombie", n);
  }

  /**
   * Only attack, armor, health and the ranged flag vary; the other two flags are always false
   * here.
   */
  static CombatantSnapshot who(UUID id, double attack, double armor, double health, boolean ranged) {
    return new CombatantSnapshot(id, attack, armor, health, false, ranged, false);
  }

  /**
   * Picks the plan at the given index from the director's option list, so 0, 1 and 2 select three
   * different strategies for the same party.
   */
  static EncounterPlan plan(EncounterMode mode, RecentForm form, int strategy, CombatantSnapshot... party) {
    return EncounterDirector.options(mode, List.of(party), form).get(strategy);
  }

  /**
   * Compares multipliers within 1e-9 and checks the mobs of the wave at index 1 only.
   */
  static void scaled(EncounterPlan p, double health, double damage, List<MobGroup> wave) {
    assertEquals(health, p.healthMultiplier(), 1e-9);
    assertEquals(damage, p.damageMultiplier(), 1e-9);
    assertEquals(wave, p.waves().get(1).mobs());
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  static void is(Outcome expected, Change change) {
    assertEquals(expected, change.outcome());
  }

  @Test
  void directorScalesWithWeakestMember() {
    var sword = who(A, 5, 10, 20, false);
    var bow = who(B, 0, 10, 20, true);
    // For a melee member with attack 5, armor 10 and health 20, plus a ranged member with attack
    // 0, strategies 0 and 1 share 0.925 health and 0.775 damage. Strategy 0 sends 4 zombies and 1
    // skeleton, and strategy 1 sends 5 zombies. Strategy 2 has 8 mobs in total with a 120-tick
    // pause.
    scaled(plan(NORMAL, EMPTY, 0, sword, bow), 0.925, 0.775, List.of(z(4), new MobGroup("minecraft:skeleton", 1)));
    scaled(plan(NORMAL, EMPTY, 1, sword, bow), 0.925, 0.775, List.of(z(5)));
    var breather = plan(NORMAL, EMPTY, 2, sword, bow);
    assertEquals(8, breather.totalMobs());
    assertEquals(120, breather.pauseTicks());
    // A pair with one strong and one bare member scales to 0.8 and 0.65, below the pair above,
    // with a 4-zombie wave.
    scaled(plan(NORMAL, EMPTY, 0, who(A, 8, 16, 20, false), who(B, 1, 0, 20, false)), 0.8, 0.65, List.of(z(4)));

    // One bare member with a RecentForm of (1, 1) drops to 0.75 and 0.60 with a single zombie. The
    // adjustment names both causes, joined by a semicolon.
    var struggling = plan(NORMAL, new RecentForm(1, 1), 0, who(A, 1, 0, 20, false));
    scaled(struggling, 0.75, 0.60, List.of(z(1)));
    assertEquals("gear_tier_0;recent_struggles", struggling.adjustment());
    // An EMPOWERED party of four armed members goes above 1 on health, with 6 zombies and 2
    // skeletons.
    var strong = plan(EMPOWERED, EMPTY, 0, who(A, 6, 12, 30, false),
        who(B, 8, 16, 20, false), who(C, 8, 16, 20, false), who(E, 8, 16, 20, false));
    scaled(strong, 1.10, 0.95, List.of(z(6), new MobGroup("minecraft:skeleton", 2)));

    // The same combatant twice is rejected. Four members are accepted (12 mobs under strategy 1),
    // but five are not.
    bad(() -> plan(NORMAL, EMPTY, 0, sword, sword));
    var c = who(C, 1, 1, 1, false);
    var e = who(E, 1, 1, 1, false);
    var w = who(W, 1, 1, 1, false);
    assertEquals(12, plan(NORMAL, EMPTY, 1, sword, c, e, w).totalMobs());
    bad(() -> plan(NORMAL, EMPTY, 0, sword, bow, c, e, w));
  }

  @Test
  void lifecycleChecksIdParticipantAndStatusInOrder() {
    // Prepared at time 10 for A and B only. The later calls pass participant, then id, then time.
    var prepared = prepare(E, W, YARD, NORMAL, List.of(A, B), R, 10);
    // C with id W gets STALE_ID rather than WRONG_PARTICIPANT, so the id is checked before the
    // participant.
    is(STALE_ID, start(prepared, C, W, 11));
    is(WRONG_PARTICIPANT, start(prepared, C, E, 11));
    var active = start(prepared, A, E, 11).instance();
    is(NOT_PREPARED, start(active, A, E, 12));
    // ACTIVE is not a valid result and throws. A prepared encounter can only end as ABORTED;
    // FAILURE gives NOT_ACTIVE.
    bad(() -> finish(prepared, E, ACTIVE, 12));
    is(NOT_ACTIVE, finish(prepared, E, FAILURE, 12));
    var aborted = finish(prepared, E, ABORTED, 12).instance();
    is(ALREADY_FINISHED, start(aborted, A, E, 13));
    is(STALE_ID, finish(active, W, SUCCESS, 20));
    var failed = finish(active, E, FAILURE, 20).instance();
    // A failed encounter holds no rewards, so any acknowledgement gets NO_REWARDS.
    is(NO_REWARDS, acknowledgeReward(failed, A, A));
    is(ALREADY_FINISHED, finish(failed, E, SUCCESS, 21));
    // Only a PLACE key can anchor an encounter.
    bad(() -> prepare(E, W, new DiscoveryKey(DiscoveryKind.CREATURE, "m:y"), NORMAL, List.of(A), R, 0));
  }

  @Test
  void successGrantsOwnRewardPerParticipant() {
    var active = start(prepare(E, W, YARD, NORMAL, List.of(A, B), R, 10), A, E, 11).instance();
    var won = finish(active, E, SUCCESS, 20).instance();
    // Each reward id is derived from the encounter, world, key and participant, giving A and B
    // separate ids in participant order.
    UUID forA = rewardId(E, W, YARD, A), forB = rewardId(E, W, YARD, B);
    assertEquals(List.of(new EncounterReward(forA, A, R, false), new EncounterReward(forB, B, R, false)), won.rewards());
    // C is not a participant. A may not claim B's reward, so that gives UNKNOWN_REWARD.
    is(WRONG_PARTICIPANT, acknowledgeReward(won, C, forA));
    is(UNKNOWN_REWARD, acknowledgeReward(won, A, forB));
    var claimed = acknowledgeReward(won, A, forA).instance();
    assertEquals(List.of(true, false), claimed.rewards().stream().map(EncounterReward::claimed).toList());
    var repeat = acknowledgeReward(claimed, A, forA);
    is(ALREADY_CLAIMED, repeat);
    assertSame(claimed, repeat.instance());
    // A successful instance whose reward list leaves out a participant is refused by the
    // constructor.
    bad(() -> new EncounterInstance(E, W, YARD, NORMAL, List.of(A, B), SUCCESS, R, won.rewards().subList(0, 1), 10, 11, 20));
  }
}
