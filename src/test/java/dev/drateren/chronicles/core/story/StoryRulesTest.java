/*
 * Tests the story rules as pure functions. StoryValues validates text, choice ids and identifiers,
 * and StoryPolicy checks quest definitions against allow-lists. StoryTransitions' accept and
 * choose take a story snapshot and a discovery snapshot and return a Change that carries an
 * outcome, a next snapshot and, on success, an issued quest. Every fixture shares world W, owner
 * O, outsider X and plan id P. Each rejected plan differs from the accepted one in a single
 * argument. The acceptance test follows the order the transitions require: accept makes a plan
 * pending, choose then issues its quest, and after that both calls report ALREADY_CHOSEN.
 */
package dev.drateren.chronicles.core.story;

import dev.drateren.chronicles.core.discovery.*;
import dev.drateren.chronicles.core.quest.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;

import static dev.drateren.chronicles.core.quest.QuestType.*;
import static dev.drateren.chronicles.core.story.StoryTransitions.*;
import static dev.drateren.chronicles.core.story.StoryTransitions.Outcome.*;
import static dev.drateren.chronicles.core.story.StoryValues.*;
import static org.junit.jupiter.api.Assertions.*;

class StoryRulesTest {
  static final UUID W = new UUID(0, 1), O = new UUID(0, 2), X = new UUID(0, 3), P = new UUID(1, 1);
  static final DiscoveryKey SRC = new DiscoveryKey(DiscoveryKind.PLACE, "m:ruin");
  /**
   * The last argument bounds the reward count: GOOD's count of 2 passes, while a count of 5 fails
   * below.
   */
  static final StoryPolicy POLICY = policy(5);
  /**
   * SLAY on m:z with reward m:a matches both allow-lists in policy, so POLICY accepts GOOD; every
   * plan offers it as its "fight" choice.
   */
  static final QuestDefinition GOOD = quest("s:q", SLAY, "m:z", 3, "m:a", 2);

  static StoryPolicy policy(int maxRequired) {
    return new StoryPolicy(Map.of(SLAY, Set.of("m:z")), Set.of("m:a"), maxRequired, 4);
  }

  static QuestDefinition quest(String id, QuestType type, String target, int required, String item, int count) {
    return new QuestDefinition(id, 1, type, target, required, new RewardDefinition(item, count));
  }

  /**
   * "fight" is always GOOD with a two-line text, and "hunt" carries the varying quest. The
   * POLICY_REJECTED case below puts a COLLECT quest there, so accept checks every choice, not just
   * the one later chosen.
   */
  static StoryPlan plan(UUID id, UUID world, UUID owner, long revision, DiscoveryKey source, QuestDefinition second) {
    return new StoryPlan(id, world, owner, revision, source, "Title", "",
        List.of(new StoryChoice("fight", "Fight", "a\nb", GOOD), new StoryChoice("hunt", "Hunt", "", second)));
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  static void is(Outcome expected, Change change) {
    assertEquals(expected, change.outcome());
  }

  @Test
  void valuesRejectBadTextAndChoiceIds() {
    // With the last flag false a blank title is rejected, but with it true the blank motive comes
    // back unchanged; 161 characters exceed the 160 limit, and a tab is refused even in a long
    // motive.
    bad(() -> text(" ", "title", 160, false));
    assertEquals(" ", text(" ", "motive", 2048, true));
    bad(() -> text("x".repeat(161), "title", 160, true));
    bad(() -> text("a\tb", "motive", 2048, true));
    // Thirty-two characters is the longest id accepted; empty, 33 characters, upper case and a
    // colon each fail.
    assertEquals("a".repeat(32), choiceId("a".repeat(32)));
    for (String id : List.of("", "a".repeat(33), "Go", "a:b"))
      bad(() -> choiceId(id));
    // The plan constructor rejects a blank title, and at 55 two choices sharing the id "a".
    bad(() -> new StoryPlan(P, W, O, 0, SRC, " ", "m", plan(P, W, O, 0, SRC, GOOD).choices()));
    var same = new StoryChoice("a", "A", "", GOOD);
    bad(() -> new StoryPlan(P, W, O, 0, SRC, "T", "m", List.of(same, same)));
  }

  @Test
  void policyAcceptsOnlyAllowListedBoundedQuests() {
    assertTrue(identifier("a.b:c/d"));
    // A 193-character identifier is rejected even though its form is valid.
    assertFalse(identifier("a:" + "b".repeat(191)));
    assertTrue(POLICY.accepts(GOOD));
    // Each quest breaks one property of GOOD: a space in the id, a type missing from the map, a
    // target off its list, required 6 above 5, a reward item off its list, and a reward count of 5
    // above 4.
    for (var q : List.of(quest("S q", SLAY, "m:z", 3, "m:a", 2),
        quest("s:q", COLLECT, "m:z", 3, "m:a", 2),
        quest("s:q", SLAY, "m:s", 3, "m:a", 2),
        quest("s:q", SLAY, "m:z", 6, "m:a", 2),
        quest("s:q", SLAY, "m:z", 3, "m:x", 2),
        quest("s:q", SLAY, "m:z", 3, "m:a", 5)))
      assertFalse(POLICY.accepts(q), q.toString());
    // The constructor also rejects list entries that fail identifier, whether a target or a reward
    // item.
    bad(() -> new StoryPolicy(Map.of(SLAY, Set.of("Zombie")), Set.of(), 1, 1));
    bad(() -> new StoryPolicy(Map.of(), Set.of("apple"), 1, 1));
  }

  @Test
  void acceptThenChooseIssuesOneQuest() {
    var stories = StoryTransitions.empty(W, O);
    // The plans below use revision 1, the discovery state after this one observation of SRC;
    // revision 0 is reported as stale.
    var disc = DiscoveryTransitions.observe(DiscoveryTransitions.empty(W, O), O,
        new Observation(SRC, "Ruin", "s", new DiscoveryPosition("m:d", 0, 0, 0), 0), null).snapshot();
    var plan = plan(P, W, O, 1, SRC, GOOD);
    is(WRONG_OWNER, accept(stories, disc, X, plan, POLICY));
    is(WRONG_WORLD, accept(stories, DiscoveryTransitions.empty(X, O), O, plan, POLICY));
    // Map iteration order is unspecified, but every case starts from the same empty stories, so
    // the order doesn't matter.
    for (var c : Map.of(plan(P, W, X, 1, SRC, GOOD), WRONG_OWNER, plan(P, X, O, 1, SRC, GOOD), WRONG_WORLD,
        plan(P, W, O, 0, SRC, GOOD), STALE_DISCOVERY_REVISION,
        plan(P, W, O, 1, new DiscoveryKey(DiscoveryKind.PLACE, "m:x"), GOOD), UNKNOWN_DISCOVERY,
        plan(P, W, O, 1, SRC, quest("s:c", COLLECT, "m:z", 1, "m:a", 1)),
        POLICY_REJECTED).entrySet())
      is(c.getValue(), accept(stories, disc, O, c.getKey(), POLICY));
    var accepted = accept(stories, disc, O, plan, POLICY).snapshot();
    assertEquals(plan, accepted.pending());
    // Only one plan can be pending, so even a different plan id is refused.
    is(PLAN_PENDING, accept(accepted, disc, O, plan(X, W, O, 1, SRC, GOOD), POLICY));

    // A negative time throws instead of returning an outcome; the final argument becomes the
    // quest's issue time and the outcome's time.
    bad(() -> choose(accepted, disc, O, P, "fight", POLICY, false, -1));
    is(STALE_PLAN, choose(accepted, disc, O, X, "fight", POLICY, false, 5));
    is(UNKNOWN_CHOICE, choose(accepted, disc, O, P, "flee", POLICY, false, 5));
    // The true flag reports that the owner already holds a quest, which blocks the choice.
    is(QUEST_SLOT_OCCUPIED, choose(accepted, disc, O, P, "fight", POLICY, true, 5));
    // choose checks again that the source is still known, here against an empty discovery
    // snapshot.
    is(UNKNOWN_DISCOVERY,
        choose(accepted, DiscoveryTransitions.empty(W, O), O, P, "fight", POLICY, false, 5));
    // choose re-applies the policy: GOOD's required count of 3 exceeds policy(2).
    is(POLICY_REJECTED, choose(accepted, disc, O, P, "fight", policy(2), false, 5));

    var chosen = choose(accepted, disc, O, P, "fight", POLICY, false, 5);
    var q = chosen.quest();
    // The quest id comes from world, owner, plan and choice through questId, so the same choice
    // always yields the same quest.
    assertEquals(QuestTransitions.issue(questId(W, O, P, "fight"), O, GOOD, 5), q);
    assertNull(chosen.snapshot().pending());
    assertEquals(List.of(new StoryOutcome(P, "fight", "a\nb", q, 5)), chosen.snapshot().history());
    is(ALREADY_CHOSEN, choose(chosen.snapshot(), disc, O, P, "hunt", POLICY, false, 6));
    is(ALREADY_CHOSEN, accept(chosen.snapshot(), disc, O, plan, POLICY));

    // An outcome holding the quest after a kill was observed is rejected, unlike the freshly
    // issued q.
    bad(() -> new StoryOutcome(P, "fight", "", QuestTransitions.observeKill(q, "m:z"), 5));
    // The snapshot constructor rejects a history entry that names "hunt" while holding the quest
    // issued for "fight".
    bad(() -> new StorySnapshot(W, O, 0, null, List.of(new StoryOutcome(P, "hunt", "", q, 5))));
  }
}
