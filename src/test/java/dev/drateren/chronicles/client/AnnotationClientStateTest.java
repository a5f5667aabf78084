/*
 * Tests the static read queue of AnnotationClientState. Requested keys are deduplicated and handed
 * out by next in batches of up to 64, and no new batch goes out while one is unanswered. A page is
 * accepted only if its request id and owner match, and the revision changes only on acceptance. A
 * rejected batch is asked again when its keys are requested again, and so is an unanswered one
 * once its timeout has passed. Each test calls clear first because the state is shared.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.annotation.AnnotationService.Status;
import dev.drateren.chronicles.core.annotation.DiscoveryAnnotation;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.net.AnnotationPagePayload;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import static dev.drateren.chronicles.client.AnnotationClientState.*;
import static dev.drateren.chronicles.core.discovery.DiscoveryKind.*;
import static org.junit.jupiter.api.Assertions.*;

class AnnotationClientStateTest {
  static final UUID W = new UUID(0, 1), ME = new UUID(0, 2), X = new UUID(0, 3);

  static DiscoveryKey key(int i) {
    return new DiscoveryKey(PLACE, "m:place_" + i);
  }

  static AnnotationPagePayload page(UUID request, UUID owner, Status status, DiscoveryAnnotation... values) {
    return new AnnotationPagePayload(request, W, owner, List.of(values), status);
  }

  @Test
  void readsAreDedupedBatchedSpacedAndMatched() {
    clear();
    var keys = IntStream.range(0, 70).mapToObj(AnnotationClientStateTest::key).toList();
    request(keys);
    request(List.of(new DiscoveryKey(BIOME, "m:plains"), key(0)));
    // The first batch holds keys 0 to 63. At 10,300 nothing goes out because that batch is still
    // unanswered.
    var first = next(10_000);
    assertEquals(keys.subList(0, 64), first.keys());
    assertNull(next(10_300));

    long revision = revision();
    var camp = new DiscoveryAnnotation(W, ME, key(0), "Camp", "", 2);
    // A page with an unknown request id, or with the right id but another owner, is refused and
    // leaves the revision unchanged.
    assertFalse(accept(page(UUID.randomUUID(), ME, Status.OK, camp), ME));
    assertFalse(accept(page(first.requestId(), X, Status.OK), ME));
    assertEquals(revision, revision());
    assertTrue(accept(page(first.requestId(), ME, Status.OK, camp), ME));
    assertNotEquals(revision, revision());
    assertEquals("Camp", lookup(key(0)).label());
    assertNull(lookup(key(1)));

    var second = next(10_300);
    // The second batch holds only keys 64 to 69. key(0) was already queued and the biome key is
    // not among them.
    assertEquals(keys.subList(64, 70), second.keys());
    assertTrue(accept(page(second.requestId(), ME, Status.REJECTED), ME));
    // Re-requesting every key queues only 64 to 69 again, the ones whose page was REJECTED. Keys 0
    // to 63 were answered by the first page, even where it held no annotation.
    request(keys);
    // The resend is not given out at 10,400 but is at 10,500, 200 ms after the second batch went
    // out at 10,300.
    assertNull(next(10_400));
    assertEquals(keys.subList(64, 70), next(10_500).keys());
  }

  @Test
  void unansweredReadIsAskedAgainAfterTheTimeout() {
    clear();
    request(List.of(key(1)));
    assertNotNull(next(1_000));
    // Without a new request nothing is resent, even at 9,000. Once 8,000 ms have passed since the
    // read went out at 1,000, requesting the key again sends it at 9,000.
    assertNull(next(8_999));
    assertNull(next(9_000));
    request(List.of(key(1)));
    assertEquals(List.of(key(1)), next(9_000).keys());
  }
}
