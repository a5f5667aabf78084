package dev.drateren.chronicles.ai;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Слухи: свежие события с отметкой времени. Кольцо небольшое и эфемерное — не пишет
 * на диск, забывается при рестарте и протухает по TTL.
 */
public final class SpiritRumors {
    /**
     * At most MAX rumors are kept; when full, the oldest is evicted on add.
     */
    private static final int MAX = 20;
    /**
     * One hour in milliseconds, 3600000.
     */
    private static final long TTL_MS = 60 * 60 * 1000; // слух живёт час

    private record Rumor(long at, String text) {}

    private static final ArrayDeque<Rumor> RUMORS = new ArrayDeque<>();

    private SpiritRumors() {}

    public static synchronized void reset() {
        RUMORS.clear();
    }

    public static synchronized void add(String text) {
        if (RUMORS.size() >= MAX) RUMORS.pollFirst();
        RUMORS.addLast(new Rumor(System.currentTimeMillis(), text));
    }

    /** Последние не протухшие слухи (самые свежие первыми), не больше {@code n}. */
    public static synchronized List<String> recent(int n) {
        long now = System.currentTimeMillis();
        RUMORS.removeIf(r -> now - r.at() > TTL_MS);
        var out = new ArrayList<String>();
        // Iterates from newest to oldest.
        Iterator<Rumor> it = RUMORS.descendingIterator();
        while (it.hasNext() && out.size() < n) out.add(it.next().text());
        return out;
    }

    /** Отметка самого свежего слуха (0, если пусто). */
    public static synchronized long stamp() {
        Rumor last = RUMORS.peekLast();
        return last == null ? 0 : last.at();
    }
}
