/*
 * Checks the knowledge index. Queries are matched against whole words of entry aliases regardless
 * of case or punctuation and ranked, and the index limits entry count, ids and list sizes.
 */
package dev.drateren.chronicles.core.knowledge;

import dev.drateren.chronicles.core.knowledge.KnowledgeIndex.Entry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class KnowledgeRulesTest {
  static Entry entry(String id, String... aliases) {
    return new Entry(id, List.of(aliases), "facts", List.of());
  }

  static final KnowledgeIndex INDEX = new KnowledgeIndex(List.of(entry("iron", "iron"), entry("iron_ore", "iron ore"),
      entry("aaa", "iron"), entry("zinc", "ore"), entry("redstone", "redst*"), entry("hedgehog", "re*", "ёж")));

  static List<String> find(String query) {
    return INDEX.find(query).stream().map(Entry::id).toList();
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  @Test
  void findRanksWholeWordMatches() {
    // The two-word alias ranks first, then the two "iron" aliases in id order. zinc's lone "ore"
    // alias is not returned beside iron ore, and "irony" does not match "iron".
    assertEquals(List.of("iron_ore", "aaa", "iron"), find("IRON-ore!"));
    assertEquals(List.of(), find("more irony"));
    assertEquals(List.of("redstone"), find("Redstone dust"));
    assertEquals(List.of(), find("rest red"));
    // Case folding also covers Cyrillic, so ЁЖ finds the ёж alias.
    assertEquals(List.of("hedgehog"), find("ЁЖ"));
    // The query here is 500 characters and still matches. At 501 characters it returns nothing.
    assertEquals(List.of("aaa", "iron"), find("x".repeat(495) + " iron"));
    assertEquals(List.of(), find("x".repeat(496) + " iron"));
  }

  @Test
  void catalogueAndEntriesAreBounded() {
    // Duplicate ids are refused. 128 entries are accepted and 129 are not.
    bad(() -> new KnowledgeIndex(List.of(entry("a", "x"), entry("a", "y"))));
    var many = new ArrayList<Entry>();
    for (int i = 1; i <= 129; i++) many.add(entry("a".repeat(i), "x"));
    bad(() -> new KnowledgeIndex(many));
    assertDoesNotThrow(() -> new KnowledgeIndex(many.subList(0, 128)));
    // Uppercase ids fail, and the last list may hold at most three items.
    bad(() -> entry("Iron", "x"));
    bad(() -> new Entry("a", List.of("x"), "f", List.of("a", "b", "c", "d")));
  }
}
