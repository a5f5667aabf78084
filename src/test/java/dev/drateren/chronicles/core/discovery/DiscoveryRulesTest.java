/*
 * Checks the discovery rules. The first sighting of a key creates an entry and its reward, later
 * sightings change nothing, and a reward can be acknowledged once. Each change raises the snapshot
 * revision by one. Snapshot and value constructors reject bad identities, duplicate keys and
 * malformed text with IllegalArgumentException.
 */
package dev.drateren.chronicles.core.discovery;

import dev.drateren.chronicles.core.quest.RewardDefinition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;

import static dev.drateren.chronicles.core.discovery.DiscoveryKind.*;
import static dev.drateren.chronicles.core.discovery.DiscoveryTransitions.*;
import static dev.drateren.chronicles.core.discovery.DiscoveryTransitions.Outcome.*;
import static org.junit.jupiter.api.Assertions.*;

class DiscoveryRulesTest {
  /**
   * Three distinct fixed UUIDs. Snapshots are built for W and O, and X serves as the id that
   * matches neither.
   */
  static final UUID W = new UUID(0, 1), O = new UUID(0, 2), X = new UUID(0, 3);
  static final DiscoveryKey K = new DiscoveryKey(PLACE, "m:ruin");
  static final RewardDefinition R = new RewardDefinition("m:a", 1);

  /**
   * Every observation uses the same key and position, so only the title and time vary. A negative
   * time is rejected.
   */
  static Observation obs(String title, long at) {
    return new Observation(K, title, "s", new DiscoveryPosition("m:d", 1, 2, 3), at);
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  @Test
  void firstSightingWinsAndRewardIsClaimedOnce() {
    var empty = empty(W, O);
    // The owner is checked first: X observing an empty snapshot gets WRONG_OWNER.
    assertEquals(WRONG_OWNER, observe(empty, X, obs("A", 5), R).outcome());
    var first = observe(empty, O, obs("A", 5), R);
    var s = first.snapshot();
    assertEquals(1, s.revision());
    UUID id = rewardId(W, O, K);
    assertEquals(new DiscoveryReward(id, R, false), first.entry().reward());
    // A later sighting with a new title and no reward is ALREADY_KNOWN. It returns the same
    // snapshot instance and the original entry, so the first title and reward stay.
    var again = observe(s, O, obs("B", 9), null);
    assertEquals(ALREADY_KNOWN, again.outcome());
    assertSame(s, again.snapshot());
    assertEquals(first.entry(), again.entry());

    assertEquals(WRONG_OWNER, acknowledgeReward(s, X, id).outcome());
    assertEquals(UNKNOWN_REWARD, acknowledgeReward(s, O, X).outcome());
    // Claiming raises the revision from 1 to 2 and marks the reward claimed. Repeating the claim
    // returns the same snapshot.
    var claim = acknowledgeReward(s, O, id);
    assertEquals(2, claim.snapshot().revision());
    assertTrue(claim.entry().reward().claimed());
    var repeat = acknowledgeReward(claim.snapshot(), O, id);
    assertEquals(ALREADY_CLAIMED, repeat.outcome());
    assertSame(claim.snapshot(), repeat.snapshot());
  }

  @Test
  void rewardIdentityIsBoundToWorldOwnerAndKind() {
    // The reward id also depends on the kind, so the same id string under CREATURE gives another
    // id.
    assertNotEquals(rewardId(W, O, K), rewardId(W, O, new DiscoveryKey(CREATURE, "m:ruin")));
    var p = new DiscoveryPosition("m:d", 0, 0, 0);
    var moved = new DiscoveryEntry(K, "A", "s", p, 0, new DiscoveryReward(rewardId(W, X, K), R, false));
    // An entry whose reward id was derived for X cannot be placed in O's snapshot, and the same
    // entry twice is refused as a duplicate.
    bad(() -> new DiscoverySnapshot(W, O, 0, List.of(moved)));
    var plain = new DiscoveryEntry(K, "A", "s", p, 0, null);
    bad(() -> new DiscoverySnapshot(W, O, 0, List.of(plain, plain)));
  }

  @Test
  void valuesRejectMalformedIdentifiersAndText() {
    // "a:" plus 190 characters, 192 in all, is the longest accepted id. One more character fails,
    // as do an uppercase letter, a missing or doubled colon, a slash before the colon and an empty
    // part before the colon.
    String longest = "a:" + "b".repeat(190);
    assertEquals(longest, DiscoveryValues.identifier(longest, "id"));
    for (String id : List.of(longest + "b", "A:b", "ab", "a/b:c", "a:b:c", ":b"))
      bad(() -> DiscoveryValues.identifier(id, "id"));
    // Text may hold up to 160 characters. Newlines and tabs are allowed only when the flag is
    // true, and blank text, 161 characters and a carriage return are refused.
    assertEquals("x".repeat(160), DiscoveryValues.text("x".repeat(160), "t", 160, false));
    assertEquals("a\n\tb", DiscoveryValues.text("a\n\tb", "t", 160, true));
    for (String text : List.of("x".repeat(161), " \n ", "a\nb"))
      bad(() -> DiscoveryValues.text(text, "t", 160, false));
    bad(() -> DiscoveryValues.text("a\rb", "t", 160, true));
    bad(() -> obs("A", -1));
  }
}
