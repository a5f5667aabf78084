/*
 * Holds an immutable 8 x 8 colour snapshot of one chunk, one byte per 2 x 2 blocks, plus the time
 * the chunk was first visited. Values below 4, read unsigned, are refused, so a stored snapshot
 * holds no fog pixels. Equality compares the cell, the time and the colour contents.
 */
package dev.drateren.chronicles.core.map;

import java.util.Arrays;
import java.util.Objects;

/** Defensive immutable physical-map snapshot for one 16x16 footprint sampled at 2-block steps. */
public final class SurveyChunk {
    public static final int PIXELS = 64;

    private final MapCell cell;
    private final long firstVisitedAt;
    private final byte[] colors;

    public SurveyChunk(MapCell cell, long firstVisitedAt, byte[] colors) {
        this.cell = Objects.requireNonNull(cell);
        if (firstVisitedAt < 0 || colors == null || colors.length != PIXELS) {
            throw new IllegalArgumentException("Invalid survey snapshot");
        }
        for (byte color : colors) {
            // Bytes are read unsigned, so only values 0 to 3 are rejected and negative bytes such
            // as -1 (255) pass.
            if ((color & 0xff) < 4) throw new IllegalArgumentException("Survey pixels must not contain fog");
        }
        this.firstVisitedAt = firstVisitedAt;
        // Cloned here and again in colors(), so no caller can change a snapshot after it is built.
        this.colors = colors.clone();
    }

    public MapCell cell() {
        return cell;
    }

    public long firstVisitedAt() {
        return firstVisitedAt;
    }

    public byte[] colors() {
        return colors.clone();
    }

    public byte color(int x, int z) {
        // x and z index the 8 x 8 grid in row-major order.
        if (x < 0 || z < 0 || x >= 8 || z >= 8) throw new IllegalArgumentException("Pixel outside cell");
        return colors[z * 8 + x];
    }

    @Override
    public boolean equals(Object value) {
        // Arrays.equals compares colour contents, which MapTransitions relies on to skip rewriting
        // an unchanged chunk.
        return value instanceof SurveyChunk other && cell.equals(other.cell)
                && firstVisitedAt == other.firstVisitedAt && Arrays.equals(colors, other.colors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cell, firstVisitedAt, Arrays.hashCode(colors));
    }
}
