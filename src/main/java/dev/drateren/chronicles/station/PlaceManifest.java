/*
 * Describes one generated station as an immutable record and rejects inconsistent geometry when it
 * is built. The key must be of PLACE kind, the generation version must be 1, and the anchor and
 * safe exit must lie inside the bounds. Point and Bounds hold integer block coordinates and
 * convert to BlockPos and BoundingBox.
 */
package dev.drateren.chronicles.station;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record PlaceManifest(
        UUID worldId, DiscoveryKey key, String dimension, Point start, Point anchor, Point safeExit,
        Bounds bounds, StationVariant variant,
        int generationVersion, Bounds arena
) {
    public PlaceManifest {
        Objects.requireNonNull(worldId);
        Objects.requireNonNull(key);
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(start);
        Objects.requireNonNull(anchor);
        Objects.requireNonNull(safeExit);
        Objects.requireNonNull(bounds);
        Objects.requireNonNull(variant);
        if (
                key.kind() != DiscoveryKind.PLACE || generationVersion != 1
                        || !bounds.contains(anchor) || !bounds.contains(safeExit)
        ) {
            throw new IllegalArgumentException("Invalid station manifest");
        }
        // Comparing two booleans with != fails both when a courtyard has no arena and when any
        // other variant has one, so arena is null exactly for non-courtyard variants.
        if ((variant == StationVariant.UNDEAD_COURTYARD) != (arena != null)) {
            throw new IllegalArgumentException("Only the courtyard variant defines a combat arena");
        }
        if (arena != null) {
            // Only the X and Z extents are fixed at 12, and the height is free. Checking the two
            // opposite corners is enough because both boxes are axis-aligned.
            if (arena.width() != 12 || arena.depth() != 12
                    || !bounds.contains(new Point(arena.minX, arena.minY, arena.minZ))
                    || !bounds.contains(new Point(arena.maxX, arena.maxY, arena.maxZ))) {
                throw new IllegalArgumentException("Station arena must be a contained 12x12 area");
            }
        }
    }

    public record Point(int x, int y, int z) {
        public BlockPos blockPos() { return new BlockPos(x, y, z); }
    }

    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Bounds {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Inverted station bounds");
            }
        }

        /**
         * Sizes count blocks inclusively: minX 0 and maxX 15 give a width of 16.
         */
        public int width() { return maxX - minX + 1; }
        public int depth() { return maxZ - minZ + 1; }

        /**
         * Both ends of every axis are inclusive, so points on the faces count as inside.
         */
        public boolean contains(Point point) {
            return point.x >= minX && point.x <= maxX && point.y >= minY && point.y <= maxY
                    && point.z >= minZ && point.z <= maxZ;
        }

        public boolean contains(BlockPos point) {
            return contains(new Point(point.getX(), point.getY(), point.getZ()));
        }

        public BoundingBox box() { return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ); }
    }
}
