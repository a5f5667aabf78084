/*
 * Describes a square camera of 128 pixels over block coordinates, centred within BLOCK_LIMIT, with
 * a span of 128 to 1024 blocks. It gives the block origin aligned to the pixel step, and converts
 * block positions into fractions of the span.
 */
package dev.drateren.chronicles.core.map;

/** One bounded 128-pixel camera sample over block space. */
public record MapViewport(int centerX, int centerZ, int span) {
    public static final int SIZE = 128;
    public static final int BLOCK_LIMIT = 29_999_000;

    public MapViewport {
        if (Math.abs((long) centerX) > BLOCK_LIMIT || Math.abs((long) centerZ) > BLOCK_LIMIT
                || (span != 128 && span != 256 && span != 512 && span != 1024)) {
            throw new IllegalArgumentException("Map viewport bounds");
        }
    }

    public int step() {
        return span / SIZE;
    }

    public int minX() {
        int raw = centerX - span / 2;
        // Rounds the origin down to a multiple of the step: centre -3 with span 256 gives raw
        // -131, step 2, floorDiv -66, origin -132.
        return Math.floorDiv(raw, step()) * step();
    }

    public int minZ() {
        int raw = centerZ - span / 2;
        return Math.floorDiv(raw, step()) * step();
    }

    public boolean contains(double x, double z) {
        return x >= minX() && z >= minZ() && x < minX() + span && z < minZ() + span;
    }

    /**
     * Gives 0 at the left edge and just under 1 at the right edge for positions that contains()
     * accepts.
     */
    public double u(double x) {
        return (x - minX()) / span;
    }

    public double v(double z) {
        return (z - minZ()) / span;
    }
}
