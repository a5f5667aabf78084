/*
 * Names one chunk by a namespaced dimension id and chunk coordinates limited to LIMIT, and places
 * it in a region of 16 x 16 chunks by region coordinates plus a slot index.
 */
package dev.drateren.chronicles.core.map;

/** One 16 x 16 block chunk inside a finite world dimension. */
public record MapCell(String dimension, int chunkX, int chunkZ) {
    /** Largest absolute chunk coordinate accepted. */
    public static final int LIMIT = 1_875_000;

    public MapCell {
        // Coordinates are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
        // stays negative as an int and would pass the limit check.
        if (dimension == null || dimension.length() > 128
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || Math.abs((long) chunkX) > LIMIT || Math.abs((long) chunkZ) > LIMIT) {
            throw new IllegalArgumentException("Invalid map cell");
        }
    }

    public int regionX() {
        return Math.floorDiv(chunkX, 16);
    }

    public int regionZ() {
        return Math.floorDiv(chunkZ, 16);
    }

    /**
     * Row-major slot from 0 to 255; chunk (-1, 2) gives floorMod values 15 and 2, so 2 * 16 + 15 =
     * 47.
     */
    public int index() {
        return Math.floorMod(chunkZ, 16) * 16 + Math.floorMod(chunkX, 16);
    }
}
