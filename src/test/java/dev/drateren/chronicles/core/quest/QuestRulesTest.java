/*
 * Checks quest progress and completion. Progress follows inventory counts, visits or kills
 * matching the quest type and target, and is capped at the required amount. Turn-in and claim
 * check the owner first, then the id, then the status. A matching call that changes nothing
 * returns the same instance.
 */
package dev.drateren.chronicles.core.quest;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static dev.drateren.chronicles.core.quest.QuestStatus.*;
import static dev.drateren.chronicles.core.quest.QuestTransitions.*;
import static dev.drateren.chronicles.core.quest.QuestTransitions.Outcome.*;
import static dev.drateren.chronicles.core.quest.QuestType.*;
import static org.junit.jupiter.api.Assertions.*;

class QuestRulesTest {
  static final UUID Q = new UUID(1, 1), O = new UUID(0, 2), X = new UUID(0, 3);

  static QuestInstance quest(QuestType type, String target, int required) {
    return issue(Q, O, new QuestDefinition("q", 1, type, target, required, new RewardDefinition("m:a", 1)), 0);
  }

  static void is(Outcome expected, Transition change) {
    assertEquals(expected, change.outcome());
  }

  @Test
  void progressFollowsMatchingObservations() {
    // A visit quest may only require 1.
    assertThrows(IllegalArgumentException.class, () -> quest(VISIT, "b", 2));
    var collect = quest(COLLECT, "a", 3);
    assertThrows(IllegalArgumentException.class, () -> observeInventory(collect, -1));
    // 10 items against a requirement of 3 is recorded as progress 3 and marked READY. Dropping to
    // 1 goes back to ACTIVE, and the same count again returns the same instance.
    var full = observeInventory(collect, 10);
    assertEquals(3, full.progress());
    assertEquals(READY, full.status());
    var dropped = observeInventory(full, 1);
    assertEquals(ACTIVE, dropped.status());
    assertSame(dropped, observeInventory(dropped, 1));

    var visit = quest(VISIT, "m:forest", 1);
    // A visit quest ignores inventory and other biomes.
    assertSame(visit, observeInventory(visit, 5));
    assertSame(visit, observeVisit(visit, "m:desert"));
    assertTrue(observeVisit(visit, "m:forest").readyForTurnIn());

    var slay = quest(SLAY, "m:zombie", 2);
    // Kills of another mob are ignored, and once READY, further matching kills return the same
    // instance.
    assertSame(slay, observeKill(slay, "m:skeleton"));
    var one = observeKill(slay, "m:zombie");
    assertEquals(ACTIVE, one.status());
    var two = observeKill(one, "m:zombie");
    assertEquals(READY, two.status());
    assertSame(two, observeKill(two, "m:zombie"));
  }

  @Test
  void turnInAndClaimInOrder() {
    var collect = quest(COLLECT, "a", 3);
    // X as both owner and id gets WRONG_OWNER, not STALE_ID, so the owner is checked first.
    is(WRONG_OWNER, turnIn(collect, X, X, 3));
    is(STALE_ID, turnIn(collect, O, X, 3));
    // Turn-in recounts: offering 2 on a quest that was READY at 3 gives NOT_READY and lowers
    // progress to 2.
    var recount = turnIn(observeInventory(collect, 3), O, Q, 2);
    is(NOT_READY, recount);
    assertEquals(2, recount.quest().progress());
    is(NOT_READY, turnIn(quest(SLAY, "m:z", 1), O, Q, 9));

    // Turn-in uses the count passed in, so an ACTIVE collect quest offered 3 items goes straight
    // to a pending reward.
    var pending = turnIn(collect, O, Q, 3).quest();
    assertTrue(pending.pendingReward());
    is(ALREADY_TURNED_IN, turnIn(pending, O, Q, 3));
    UUID reward = pending.rewardId();
    // A READY quest not yet turned in cannot be claimed. Passing the quest id instead of the
    // reward id gives STALE_ID.
    is(NOT_READY, claim(observeInventory(collect, 3), O, reward));
    is(WRONG_OWNER, claim(pending, X, reward));
    is(STALE_ID, claim(pending, O, Q));
    var claimed = claim(pending, O, reward).quest();
    assertEquals(REWARDED, claimed.status());
    is(ALREADY_CLAIMED, claim(claimed, O, reward));
    // Once rewarded, both claim and turn-in report ALREADY_CLAIMED.
    is(ALREADY_CLAIMED, turnIn(claimed, O, Q, 3));
  }
}
