package dev.drateren.chronicles.ai;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-player gate for spirit requests: one request in flight, a cooldown between accepted
 * requests, and a sliding hourly count of accepted ones.
 */
final class RequestLimiter {
    enum Result { ACCEPTED, BUSY, COOLDOWN, HOURLY_LIMIT }

    private static final long HOUR_MS = 3_600_000L;

    private final Set<UUID> busy = new HashSet<>();
    /** Times of accepted requests, oldest first. */
    private final Map<UUID, ArrayDeque<Long>> accepted = new HashMap<>();

    /** Read-only: reports what acquire would answer now without taking the slot. */
    synchronized Result check(UUID id, long nowMs, long cooldownMs, int maxPerHour) {
        if (busy.contains(id)) return Result.BUSY;
        ArrayDeque<Long> times = accepted.get(id);
        if (times != null && !times.isEmpty() && nowMs - times.peekLast() < cooldownMs) return Result.COOLDOWN;
        long inLastHour = times == null ? 0 : times.stream().filter(at -> nowMs - at < HOUR_MS).count();
        return inLastHour >= maxPerHour ? Result.HOURLY_LIMIT : Result.ACCEPTED;
    }

    /** Takes the slot on ACCEPTED; the caller must then call complete exactly once. */
    synchronized Result acquire(UUID id, long nowMs, long cooldownMs, int maxPerHour) {
        Result result = check(id, nowMs, cooldownMs, maxPerHour);
        if (result == Result.ACCEPTED) {
            busy.add(id);
            ArrayDeque<Long> times = accepted.computeIfAbsent(id, ignored -> new ArrayDeque<>());
            // Entries older than an hour no longer count, so they are dropped here.
            while (!times.isEmpty() && nowMs - times.peekFirst() >= HOUR_MS) times.removeFirst();
            times.addLast(nowMs);
        }
        return result;
    }

    /** Releases BUSY; the cooldown and hourly counts stay. */
    synchronized void complete(UUID id) {
        busy.remove(id);
    }

    synchronized void clear() {
        busy.clear();
        accepted.clear();
    }
}
