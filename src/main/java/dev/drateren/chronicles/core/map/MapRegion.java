/*
 * Validates and holds one player's surveyed chunks for one 16 x 16 chunk region, keyed by each
 * chunk's slot index, with a revision counter. Construction copies the chunk map and checks every
 * chunk belongs to this dimension, region and slot, so a region never holds another region's
 * chunk.
 */
package dev.drateren.chronicles.core.map;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** A complete player-scoped 16 x 16 chart shard. */
public record MapRegion(
        UUID worldId,
        UUID ownerId,
        String dimension,
        int regionX,
        int regionZ,
        long revision,
        Map<Integer, SurveyChunk> chunks) {
    public MapRegion {
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(ownerId);
        // Region limits follow from MapCell.LIMIT: floorDiv(-1875000, 16) is -117188 and
        // floorDiv(1875000, 16) is 117187.
        int minimum = Math.floorDiv(-MapCell.LIMIT, 16);
        int maximum = Math.floorDiv(MapCell.LIMIT, 16);
        if (regionX < minimum || regionZ < minimum || regionX > maximum || regionZ > maximum) {
            throw new IllegalArgumentException("Map region outside world bounds");
        }
        // Built only for its constructor check of the dimension id. The region's first chunk
        // coordinate is clamped into the chunk limit first, since region -117188 gives -1875008,
        // beyond -1875000.
        new MapCell(dimension, Math.max(-MapCell.LIMIT, Math.min(MapCell.LIMIT, regionX * 16)),
                Math.max(-MapCell.LIMIT, Math.min(MapCell.LIMIT, regionZ * 16)));
        if (revision < 0 || chunks == null || chunks.size() > 256) {
            throw new IllegalArgumentException("Map region bounds");
        }
        // The map is copied before the checks, so the checked map is the stored one; Map.copyOf
        // also rejects null keys and values.
        chunks = Map.copyOf(chunks);
        for (var entry : chunks.entrySet()) {
            var chunk = entry.getValue();
            var cell = chunk.cell();
            if (!cell.dimension().equals(dimension) || cell.regionX() != regionX
                    || cell.regionZ() != regionZ || entry.getKey() != cell.index()) {
                throw new IllegalArgumentException("Foreign map cell in region");
            }
        }
    }

    /**
     * A new region starts at revision 0 with no chunks.
     */
    public static MapRegion empty(UUID worldId, UUID ownerId, MapCell cell) {
        return new MapRegion(worldId, ownerId, cell.dimension(), cell.regionX(), cell.regionZ(), 0L, Map.of());
    }
}
