/*
 * Tests RequestLimiter with arguments of id, time in milliseconds, cooldown and hourly limit.
 * check reports a result without taking anything, while acquire takes a request that keeps the id
 * BUSY until complete is called. The tests then trace the cooldown and the rolling hourly count.
 */
package dev.drateren.chronicles.ai;

import static dev.drateren.chronicles.ai.RequestLimiter.Result.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RequestLimiterTest {
    private final RequestLimiter limiter = new RequestLimiter();
    private final UUID id = UUID.randomUUID();

    @Test
    void busyUntilCompleteThenCooldown() {
        assertEquals(ACCEPTED, limiter.check(id, 0, 1000, 10));
        assertEquals(ACCEPTED, limiter.acquire(id, 0, 1000, 10));
        assertEquals(BUSY, limiter.acquire(id, 5000, 1000, 10));
        assertEquals(BUSY, limiter.check(id, 5000, 1000, 10));
        assertEquals(ACCEPTED, limiter.check(UUID.randomUUID(), 0, 1000, 10));
        limiter.complete(id);
        // After a request at 0 with a 1000 ms cooldown, 999 is still COOLDOWN and 1000 is
        // ACCEPTED.
        assertEquals(COOLDOWN, limiter.acquire(id, 999, 1000, 10));
        assertEquals(ACCEPTED, limiter.check(id, 1000, 1000, 10));
        // check takes nothing, so acquire still succeeds after it.
        assertEquals(ACCEPTED, limiter.acquire(id, 1000, 1000, 10));
        limiter.clear();
        // clear wipes the busy state and cooldown left by the acquire at 1000, so 1001 is accepted
        // at once.
        assertEquals(ACCEPTED, limiter.acquire(id, 1001, 1000, 10));
    }

    @Test
    void hourlyLimitCountsTheLastHour() {
        for (long at : new long[] {0, 10}) {
            assertEquals(ACCEPTED, limiter.acquire(id, at, 0, 2));
            limiter.complete(id);
        }
        // With a limit of 2 and requests at 0 and 10, both still fall within the hour at
        // 3,599,999. At 3,600,000 the request at 0 has left the window, leaving one in it, so a
        // new one is accepted.
        assertEquals(HOURLY_LIMIT, limiter.check(id, 3_599_999L, 0, 2));
        assertEquals(HOURLY_LIMIT, limiter.acquire(id, 3_599_999L, 0, 2));
        assertEquals(ACCEPTED, limiter.acquire(id, 3_600_000L, 0, 2));
    }
}
