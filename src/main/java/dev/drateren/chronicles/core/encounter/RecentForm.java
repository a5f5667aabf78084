/*
 * Counts of recent successes and failures, which feed the struggle check in EncounterDirector.
 */
package dev.drateren.chronicles.core.encounter;

public record RecentForm(int successes, int failures) {
    public static final RecentForm EMPTY = new RecentForm(0, 0);

    public RecentForm {
        // Each count must not be negative, and the two together must not exceed 64.
        if (successes < 0 || failures < 0 || successes > 64 || failures > 64
                || successes + failures > 64) {
            throw new IllegalArgumentException("Recent encounter history bounds");
        }
    }
}
