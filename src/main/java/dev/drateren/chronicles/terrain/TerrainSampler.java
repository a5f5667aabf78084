/*
 * Builds an 8x8 survey image of one chunk a step at a time. A Job holds one height and one map
 * color per pixel. Each sampleColumn call fills the next pixel from the loaded chunk's surface
 * heightmap, and finish shades the filled arrays into packed color bytes for a SurveyChunk.
 */
package dev.drateren.chronicles.terrain;

import dev.drateren.chronicles.core.map.MapCell;
import dev.drateren.chronicles.core.map.SurveyChunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** Bounded column sampler; each call to sampleColumn samples at most one column of a job. */
public final class TerrainSampler {
    public static final class Job {
        final MapCell cell;
        final long observedAt;
        final int[] heights = new int[SurveyChunk.PIXELS];
        final MapColor[] colors = new MapColor[SurveyChunk.PIXELS];
        /**
         * Index of the next pixel to fill, in row-major z*8+x order.
         */
        int cursor;

        public Job(MapCell cell, long observedAt) { this.cell = cell; this.observedAt = observedAt; }
        public boolean complete() { return cursor == SurveyChunk.PIXELS; }
        public MapCell cell() { return cell; }
        public SurveyChunk finish() {
            if (!complete()) throw new IllegalStateException("Incomplete terrain sample");
            byte[] pixels = new byte[SurveyChunk.PIXELS];
            for (int z = 0; z < 8; z++) for (int x = 0; x < 8; x++) {
                int i = z*8+x;
                // Slope is the height difference between neighbours below and above, weighted 0.6,
                // plus the difference across, weighted 0.3, with indices clamped at the edges. For
                // example, 66 south minus 64 north gives 1.2, which stays NORMAL because the test
                // is strictly greater.
                double slope = (heights[Math.min(7, z+1)*8+x] - heights[Math.max(0, z-1)*8+x])*0.6
                        + (heights[z*8+Math.min(7, x+1)] - heights[z*8+Math.max(0, x-1)])*0.3;
                MapColor.Brightness brightness = colors[i] == MapColor.WATER ? MapColor.Brightness.NORMAL : slope > 1.2 ? MapColor.Brightness.HIGH : slope < -1.2 ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL;
                pixels[i] = colors[i].getPackedId(brightness);
            }
            return new SurveyChunk(cell, observedAt, pixels);
        }
    }
    public static boolean sampleColumn(ServerLevel level, Job job) {
        if (job.complete()) return true;
        LevelChunk chunk = level.getChunkSource().getChunkNow(job.cell.chunkX(), job.cell.chunkZ());
        // Returns false without advancing the cursor, so a later call can retry once the chunk and
        // heightmap are ready.
        if (chunk == null || !chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)) return false;
        // Each pixel covers a 2x2 block area and samples the block at offset 1. Cursor 9 gives
        // offsets x=3 and z=3.
        int x = job.cell.chunkX()*16 + (job.cursor % 8)*2 + 1;
        int z = job.cell.chunkZ()*16 + (job.cursor / 8)*2 + 1;
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        MapColor color = MapColor.NONE;
        // Searches down at most 8 blocks for a colored block, stopping at the world minimum.
        for (int depth = 0; depth < 8 && y >= level.getMinY(); depth++, y--) {
            BlockPos position = new BlockPos(x, y, z);
            color = chunk.getBlockState(position).getMapColor(chunk, position);
            if (color != MapColor.NONE) break;
        }
        if (color == MapColor.NONE) color = MapColor.STONE;
        // Records where the search stopped, clamped to the world minimum.
        job.heights[job.cursor] = Math.max(level.getMinY(), y);
        job.colors[job.cursor++] = color;
        return true;
    }
    private TerrainSampler() {}
}
