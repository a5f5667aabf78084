/*
 * Checks the first-light task. An offer gets a bearing from its key, and choosing a branch makes
 * it ACTIVE. Progress comes from survey marks, fresh observations or a matching encounter until
 * the task is READY, and then it can be claimed once. Wrong ids and ignored inputs return the same
 * instance rather than throwing. Field evidence is grouped into 128-block regions to decide
 * whether it adds knowledge.
 */
package dev.drateren.chronicles.core.field;

import dev.drateren.chronicles.core.discovery.*;
import org.junit.jupiter.api.Test;

import java.util.*;

import static dev.drateren.chronicles.core.discovery.DiscoveryKind.*;
import static dev.drateren.chronicles.core.field.FirstLightState.Branch.*;
import static dev.drateren.chronicles.core.field.FirstLightState.Status.*;
import static dev.drateren.chronicles.core.field.FirstLightTransitions.*;
import static org.junit.jupiter.api.Assertions.*;

class FirstLightRulesTest {
  static final UUID W = new UUID(0, 1);

  /**
   * Both the world and offer arguments are W, with the source fixed at (0, 0). The flag permits
   * the ENCOUNTER branch.
   */
  static FirstLightState offered(String id, boolean courtyard) {
    return offer(W, W, new DiscoveryKey(PLACE, id), "Ruin", at(0, 0), courtyard);
  }

  static DiscoveryPosition at(int x, int z) {
    return new DiscoveryPosition("m:d", x, 64, z);
  }

  /**
   * Evidence always uses the same creature-style id under the given kind, placed at x with z = 0.
   */
  static FieldEvidence fact(DiscoveryKind kind, int x, long at) {
    return FieldEvidence.of(new Observation(new DiscoveryKey(kind, "m:fox"), "t", "s", at(x, 0), at));
  }

  @Test
  void offerAndChoose() {
    List<String> sides = List.of("east", "west", "south", "north");
    for (int i = 0; i < 12; i++) {
      // The bearing is floorMod(hash of the id string, 4) mapped to east, west, south, north. For
      // example, remainder 2 gives south.
      assertEquals(sides.get(Math.floorMod(("m:r" + i).hashCode(), 4)), offered("m:r" + i, false).bearing());
    }
    var o = offered("m:ruin", false);
    assertEquals(o, offered("m:ruin", false));
    // A wrong id leaves the offer untouched, and ENCOUNTER is ignored when the offer was made
    // without the courtyard flag.
    assertSame(o, choose(o, W, SURVEY, 10));
    assertSame(o, choose(o, o.id(), ENCOUNTER, 10));
    var s = choose(o, o.id(), SURVEY, 10);
    assertEquals(ACTIVE, s.status());
    // Once a branch is ACTIVE, choosing again returns the same state.
    assertSame(s, choose(s, s.id(), OBSERVE, 11));
  }

  @Test
  void surveyNeedsTwoSeparatedMarks() {
    var o = offered("m:ruin", false);
    var s = choose(o, o.id(), SURVEY, 10);
    var a = s.area();
    int cx = (a.minX() + a.maxX()) / 2, cz = (a.minZ() + a.maxZ()) / 2;
    // A mark one block outside the area is ignored.
    assertSame(s, mark(s, at(a.maxX() + 1, cz), 11));
    var one = mark(s, at(cx, cz), 11);
    assertEquals(1, one.progress());
    // A second mark 47 blocks from the first does not count, but one 48 blocks away makes the task
    // READY. completedAt takes the mark time, 12.
    assertSame(one, mark(one, at(cx + 47, cz), 12));
    var two = mark(one, at(cx + 48, cz), 12);
    assertEquals(READY, two.status());
    assertEquals(12, two.completedAt());
    // Claiming with the wrong id does nothing, and a second claim returns the same CLAIMED state.
    assertSame(two, claim(two, W));
    var claimed = claim(two, two.id());
    assertEquals(CLAIMED, claimed.status());
    assertSame(claimed, claim(claimed, two.id()));
  }

  @Test
  void observeAndEncounterCountFreshFacts() {
    var o = offered("m:ruin", false);
    var s = choose(o, o.id(), OBSERVE, 10);
    // A creature seen at time 9, before the choice at 10, does not count, and a BIOME fact is
    // ignored.
    assertSame(s, observe(s, fact(CREATURE, 0, 9), 11));
    assertSame(s, observe(s, fact(BIOME, 0, 10), 11));
    var one = observe(s, fact(CREATURE, 0, 10), 11);
    // A fact 5 blocks away falls in the same 128-block region and is ignored. One 200 blocks away
    // counts, and completedAt is the call time, 13, not the fact time 12.
    assertSame(one, observe(one, fact(CREATURE, 5, 12), 12));
    var two = observe(one, fact(CREATURE, 200, 12), 13);
    assertEquals(READY, two.status());
    assertEquals(13, two.completedAt());

    var yard = offered("m:yard", true);
    var e = choose(yard, yard.id(), ENCOUNTER, 10);
    // Another key does not count, and neither does the source key at time 9, before the choice.
    // The source key at 20 finishes with progress 1.
    assertSame(e, encounter(e, new DiscoveryKey(PLACE, "m:x"), W, 20));
    assertSame(e, encounter(e, e.source(), W, 9));
    var done = encounter(e, e.source(), W, 20);
    assertEquals(READY, done.status());
    assertEquals(1, done.progress());
  }

  @Test
  void evidenceRegionsAndNovelty() {
    var e = fact(PLACE, -1, 0);
    // Regions use floor division, so x = -1 is region -1, not 0.
    assertEquals(-1, e.regionX());
    // Region zeros paired with x = -1 are refused, while the same zeros with a position at (127,
    // 127) are accepted further down.
    assertThrows(IllegalArgumentException.class, () -> new FieldEvidence(e.key(), e.position(), 0, 0, 0));
    var origin = List.of(fact(PLACE, 0, 0));
    // x = 127 stays in region 0 and adds nothing, x = 128 starts region 1. A different kind, or
    // another dimension at the same spot, also adds knowledge.
    assertFalse(FieldEvidence.addsKnowledge(origin, fact(PLACE, 127, 0)));
    assertTrue(FieldEvidence.addsKnowledge(origin, fact(PLACE, 128, 0)));
    assertTrue(FieldEvidence.addsKnowledge(origin, fact(CREATURE, 1, 0)));
    assertFalse(FieldEvidence.addsKnowledge(origin, new FieldEvidence(e.key(), at(127, 127), 0, 0, 0)));
    var nether = new FieldEvidence(e.key(), new DiscoveryPosition("m:n", 1, 0, 0), 0, 0, 0);
    assertTrue(FieldEvidence.addsKnowledge(origin, nether));
  }
}
