/*
 * Renders a 128 x 128 byte image for a viewport by turning each pixel's block position into a
 * chunk cell, fetching that chunk through the caller's lookup, and reading colours from the
 * chunk's 8 x 8 grid of 2-block samples. Pixels over chunks the lookup returns null for stay 0. At
 * steps of 1 or 2 blocks a pixel takes one sample; at larger steps the samples under the pixel
 * vote.
 */
package dev.drateren.chronicles.core.map;

import java.util.Arrays;
import java.util.function.Function;

/** Pure view reduction: repeated samples vote by count, ties keep the earliest sample. */
public final class MapProjection {
    public static byte[] pixels(String dimension, MapViewport viewport, Function<MapCell, SurveyChunk> lookup) {
        byte[] pixels = new byte[MapViewport.SIZE * MapViewport.SIZE];
        // Tally per unsigned colour value, reused for every voting pixel and cleared before each
        // one.
        int[] counts = new int[256];
        for (int zViewport = 0; zViewport < MapViewport.SIZE; zViewport++) {
            for (int xViewport = 0; xViewport < MapViewport.SIZE; xViewport++) {
                int blockX = viewport.minX() + xViewport * viewport.step();
                int blockZ = viewport.minZ() + zViewport * viewport.step();
                var cell = new MapCell(dimension, Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
                var chunk = lookup.apply(cell);
                if (chunk == null) continue;
                // The lookup must return the chunk for the exact cell requested; any other chunk
                // aborts the whole render.
                if (!chunk.cell().equals(cell)) {
                    throw new IllegalArgumentException("Foreign projected map cell");
                }
                // Colours are stored once per 2 blocks, so the block offset inside the chunk is
                // halved to find the sample.
                if (viewport.step() <= 2) {
                    pixels[zViewport * MapViewport.SIZE + xViewport] =
                            chunk.color(Math.floorMod(blockX, 16) / 2, Math.floorMod(blockZ, 16) / 2);
                } else {
                    Arrays.fill(counts, 0);
                    int best = 0, bestCount = 0;
                    // Samples every 2 blocks across the pixel: step 4 gives 4 samples and step 8
                    // gives 16. Because minX and minZ are multiples of the step and the step
                    // divides 16, all samples stay inside the chunk already fetched.
                    for (int dz = 0; dz < viewport.step(); dz += 2) {
                        for (int dx = 0; dx < viewport.step(); dx += 2) {
                            int color = chunk.color(Math.floorMod(blockX + dx, 16) / 2,
                                    Math.floorMod(blockZ + dz, 16) / 2) & 0xff;
                            counts[color]++;
                            // Strictly greater, so on a tie the colour that reached the count
                            // first keeps the pixel.
                            if (counts[color] > bestCount) {
                                bestCount = counts[color];
                                best = color;
                            }
                        }
                    }
                    pixels[zViewport * MapViewport.SIZE + xViewport] = (byte) best;
                }
            }
        }
        return pixels;
    }

    private MapProjection() {}
}
