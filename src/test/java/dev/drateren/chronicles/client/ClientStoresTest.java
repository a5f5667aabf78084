/*
 * Checks the two client stores, which hold static state shared across tests, so each test clears
 * its store before use. Bubbles are looked up by id and disappear once their lifetime is zero, and
 * dialog history keeps a fixed number of the latest lines.
 */
package dev.drateren.chronicles.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ClientStoresTest {
  @Test
  void bubblesExpire() {
    BubbleStore.clear();
    BubbleStore.put(1, "hello", 0xFF0000, 60_000);
    BubbleStore.put(2, "gone", 0x00FF00, 0);
    assertEquals("hello", BubbleStore.get(1).text());
    assertNull(BubbleStore.get(2));
    // A second put for id 1 with a zero lifetime replaces the live "hello" bubble, so the lookup
    // then finds nothing.
    BubbleStore.put(1, "again", 0x0000FF, 0);
    assertNull(BubbleStore.get(1));
  }

  @Test
  void dialogHistoryKeepsOnlyTheNewestLines() {
    DialogHistory.clear();
    for (int i = 0; i < DialogHistory.MAX_LINES + 5; i++) DialogHistory.add("t", i, "line " + i);
    var lines = DialogHistory.lines();
    assertEquals(DialogHistory.MAX_LINES, lines.size());
    assertEquals("line 5", lines.getFirst().text());
    assertEquals(DialogHistory.MAX_LINES + 4, lines.getLast().color());
  }
}
