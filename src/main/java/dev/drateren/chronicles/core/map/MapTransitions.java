/*
 * Applies one observed chunk to a player's map region and returns the new region with flags for
 * whether anything changed and whether the chunk was seen for the first time. The caller must be
 * the region owner and the chunk must lie in the region; otherwise it throws. Regions are
 * immutable, so each write builds a new one with the revision raised by one.
 */
package dev.drateren.chronicles.core.map;

import java.util.HashMap;
import java.util.UUID;

/** Exact owner- and coordinate-scoped map writes without platform observers. */
public final class MapTransitions {
    /**
     * firstVisit is true only when the chunk slot was empty before this write.
     */
    public record Change(MapRegion region, boolean changed, boolean firstVisit) {}

    public static Change record(MapRegion region, UUID actor, SurveyChunk observed) {
        if (!region.ownerId().equals(actor)) throw new IllegalArgumentException("Wrong map owner");
        var cell = observed.cell();
        if (!region.dimension().equals(cell.dimension())
                || region.regionX() != cell.regionX()
                || region.regionZ() != cell.regionZ()) {
            throw new IllegalArgumentException("Wrong map region");
        }
        var previous = region.chunks().get(cell.index());
        // A chunk seen before keeps its original first-visit time and takes only the new colours.
        var chunk = previous == null ? observed : new SurveyChunk(
                cell, previous.firstVisitedAt(), observed.colors());
        // Identical content leaves the region and its revision as they were.
        if (chunk.equals(previous)) return new Change(region, false, false);
        var chunks = new HashMap<>(region.chunks());
        chunks.put(cell.index(), chunk);
        // incrementExact throws rather than wrapping the revision past Long.MAX_VALUE.
        return new Change(new MapRegion(region.worldId(), region.ownerId(), region.dimension(),
                region.regionX(), region.regionZ(), Math.incrementExact(region.revision()), chunks),
                true, previous == null);
    }

    private MapTransitions() {}
}
