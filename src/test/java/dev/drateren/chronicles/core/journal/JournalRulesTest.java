/*
 * Checks journal views: create pages the discoveries and rewarded-quest history of one owner, and
 * rejects bad owners, bounds and history lists. Arguments after the history are the discovery
 * offset, the history offset and the page size.
 */
package dev.drateren.chronicles.core.journal;

import dev.drateren.chronicles.core.discovery.*;
import dev.drateren.chronicles.core.quest.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;

import static dev.drateren.chronicles.core.journal.JournalViews.create;
import static org.junit.jupiter.api.Assertions.*;

class JournalRulesTest {
  static final UUID O = new UUID(0, 2), X = new UUID(0, 3);
  static final QuestDefinition DEF = new QuestDefinition("q", 1, QuestType.VISIT, "b", 1, new RewardDefinition("m:a", 1));

  static QuestInstance rewarded(long id, long issuedAt, UUID owner) {
    return new QuestInstance(new UUID(0, id), owner, DEF, 1, issuedAt, QuestStatus.REWARDED, new UUID(9, id));
  }

  static List<String> ids(JournalView v) {
    return v.discoveries().stream().map(e -> e.key().id()).toList();
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  @Test
  void discoveriesPageNewestFirst() {
    var d = DiscoveryTransitions.empty(O, O);
    String[] keys = {"p:b", "z:c", "p:a", "p:old", "z:new"};
    // Three keys share time 5. They come out as z:c, p:a, p:b, between z:new at 9 and p:old at 1.
    long[] times = {5, 5, 5, 1, 9};
    for (int i = 0; i < 5; i++)
      d = DiscoveryTransitions.observe(d, O, new Observation(new DiscoveryKey(keys[i].startsWith("z")
          ? DiscoveryKind.CREATURE : DiscoveryKind.PLACE, keys[i]), "t", "s",
          new DiscoveryPosition("m:d", 0, 0, 0), times[i]), null).snapshot();
    var snap = d;
    var first = create(d, O, null, List.of(), 0, 0, 3);
    assertEquals(List.of("z:new", "z:c", "p:a"), ids(first));
    assertTrue(first.moreDiscoveries());
    var last = create(d, O, null, List.of(), 3, 0, 3);
    assertEquals(List.of("p:b", "p:old"), ids(last));
    assertFalse(last.moreDiscoveries());
    // An offset past the end is clamped to the count, 5, and gives an empty page.
    var beyond = create(d, O, null, List.of(), 99, 0, 3);
    assertEquals(5, beyond.discoveryOffset());
    assertTrue(beyond.discoveries().isEmpty());
    bad(() -> create(snap, X, null, List.of(), 0, 0, 3));
    // The page size must be 1 to 64, and both offsets must be non-negative.
    for (int[] bad : new int[][]{{0, 0, 0}, {0, 0, 65}, {-1, 0, 1}, {0, -1, 1}})
      bad(() -> create(snap, O, null, List.of(), bad[0], bad[1], bad[2]));
  }

  @Test
  void historyHoldsDistinctRewardedQuests() {
    var d = DiscoveryTransitions.empty(O, O);
    var active = QuestTransitions.issue(new UUID(1, 1), O, DEF, 0);
    // h1 and h2 share time 3, and h3 is newer. The order is h3, h2, h1, so on a tie the smaller id
    // (4 before 5) comes first.
    var h1 = rewarded(5, 3, O);
    var h2 = rewarded(4, 3, O);
    var h3 = rewarded(6, 7, O);
    // Offset 1 with size 1 gives just h2, and moreHistory shows h1 remains.
    var view = create(d, O, active, List.of(h1, h2, h3), 0, 1, 1);
    assertEquals(List.of(h2), view.history());
    assertTrue(view.moreHistory());
    assertEquals(List.of(h3, h2, h1), create(d, O, active, List.of(h1, h2, h3), 0, 0, 64).history());
    // A rewarded quest cannot be the active one.
    bad(() -> create(d, O, h1, List.of(), 0, 0, 1));
    var ready = QuestTransitions.observeVisit(active, "b");
    var sameId = new QuestInstance(active.id(), O, DEF, 1, 0, QuestStatus.REWARDED, new UUID(8, 8));
    // History is refused if it holds a quest that is only READY, one owned by X, the same quest
    // twice, or one sharing the active quest's id.
    for (var bad : List.of(List.of(ready), List.of(rewarded(7, 0, X)), List.of(h1, h1), List.of(sameId)))
      bad(() -> create(d, O, active, bad, 0, 0, 1));
  }
}
