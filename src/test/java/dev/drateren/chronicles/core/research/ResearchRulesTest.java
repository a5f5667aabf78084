/*
 * Checks research series. Progress counts distinct discoveries of the series kind, capped at the
 * requirement. evaluate grants once when the count is reached, and a grant can be acknowledged
 * once, each change raising the snapshot revision.
 */
package dev.drateren.chronicles.core.research;

import dev.drateren.chronicles.core.discovery.*;
import dev.drateren.chronicles.core.quest.RewardDefinition;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static dev.drateren.chronicles.core.research.ResearchTransitions.*;
import static dev.drateren.chronicles.core.research.ResearchTransitions.Outcome.*;
import static dev.drateren.chronicles.core.discovery.DiscoveryKind.*;
import static org.junit.jupiter.api.Assertions.*;

class ResearchRulesTest {
  static final UUID W = new UUID(0, 1), O = new UUID(0, 2), X = new UUID(0, 3);
  static final RewardDefinition R = new RewardDefinition("m:a", 1);

  /**
   * Adds n distinct keys of one kind, all at the same position and time, with no rewards.
   */
  static DiscoverySnapshot found(UUID world, UUID owner, DiscoveryKind kind, int n) {
    var s = DiscoveryTransitions.empty(world, owner);
    for (int i = 0; i < n; i++)
      s = DiscoveryTransitions.observe(s, owner, new Observation(new DiscoveryKey(kind, "m:k" + i), "t", "s",
          new DiscoveryPosition("m:d", 0, 0, 0), 0), null).snapshot();
    return s;
  }

  static ResearchDefinition series(int required) {
    return new ResearchDefinition("m:beasts", 1, "Beasts", CREATURE, required, R);
  }

  static void is(Outcome expected, Change change) {
    assertEquals(expected, change.outcome());
  }

  @Test
  void evaluateGrantsOnceFromCappedCount() {
    var r = empty(W, O);
    var two = found(W, O, CREATURE, 2);
    // Three creatures against a requirement of 2 count as 2, and places count as 0. A discovery
    // snapshot from another world throws.
    assertEquals(2, progress(r, found(W, O, CREATURE, 3), series(2)).count());
    assertEquals(0, progress(r, found(W, O, PLACE, 3), series(2)).count());
    assertThrows(IllegalArgumentException.class, () -> progress(r, found(X, O, PLACE, 0), series(2)));
    // BIOME cannot be the kind of a series.
    assertThrows(IllegalArgumentException.class, () -> new ResearchDefinition("m:b", 1, "B", BIOME, 1, R));

    is(WRONG_OWNER, evaluate(r, X, two, series(2)));
    // A discovery snapshot owned by X gets WRONG_OWNER even when O calls. One for O in another
    // world gets WRONG_WORLD.
    is(WRONG_OWNER, evaluate(r, O, found(X, X, PLACE, 0), series(2)));
    is(WRONG_WORLD, evaluate(r, O, found(X, O, PLACE, 0), series(2)));
    is(NOT_READY, evaluate(r, O, two, series(3)));
    var granted = evaluate(r, O, two, series(2));
    is(GRANTED, granted);
    assertEquals(1, granted.snapshot().revision());
    // The grant id is derived from the world, the owner and the series id.
    assertEquals(rewardId(W, O, "m:beasts"), granted.grant().id());

    var none = found(W, O, CREATURE, 0);
    // After a grant, evaluating with no discoveries and a requirement of 5 returns ALREADY_GRANTED
    // and the same snapshot.
    var again = evaluate(granted.snapshot(), O, none, series(5));
    is(ALREADY_GRANTED, again);
    assertSame(granted.snapshot(), again.snapshot());
    // progress then reports the stored definition with a requirement of 2 as ready, not the new
    // requirement of 5.
    var kept = progress(granted.snapshot(), none, series(5));
    assertEquals(2, kept.definition().requiredDistinct());
    assertTrue(kept.ready());
  }

  @Test
  void grantIsClaimedOnce() {
    var s = evaluate(empty(W, O), O, found(W, O, CREATURE, 1), series(1)).snapshot();
    UUID id = rewardId(W, O, "m:beasts");
    is(WRONG_OWNER, acknowledgeReward(s, X, id));
    // A null id gets UNKNOWN_REWARD. The first claim raises the revision from 1 to 2.
    is(UNKNOWN_REWARD, acknowledgeReward(s, O, null));
    var claimed = acknowledgeReward(s, O, id);
    assertEquals(2, claimed.snapshot().revision());
    assertTrue(claimed.grant().claimed());
    var repeat = acknowledgeReward(claimed.snapshot(), O, id);
    is(ALREADY_CLAIMED, repeat);
    assertSame(claimed.snapshot(), repeat.snapshot());
    // Grants made for O are refused in a snapshot owned by X.
    assertThrows(IllegalArgumentException.class, () -> new ResearchSnapshot(W, X, 0, s.grants()));
  }
}
