package dev.drateren.chronicles.client;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The conversation shown on the journal's conversation tab, oldest line first. Used on the client
 * thread only.
 */
final class DialogHistory {
    /** The screen wraps every line on each render, so only the newest lines are kept. */
    static final int MAX_LINES = 100;
    private static final ArrayDeque<Line> LINES = new ArrayDeque<>();

    record Line(String title, int color, String text) {}

    private DialogHistory() {
    }

    static void add(String title, int color, String text) {
        LINES.addLast(new Line(title, color, text));
        // One line is added per call, so one removal keeps the size at MAX_LINES; the 101st line
        // drops the oldest.
        if (LINES.size() > MAX_LINES) {
            LINES.removeFirst();
        }
    }

    static List<Line> lines() {
        // A snapshot; lines added later do not change a list already handed out.
        return List.copyOf(LINES);
    }

    static void clear() {
        LINES.clear();
    }
}
