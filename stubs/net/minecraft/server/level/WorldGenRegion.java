// Stand-in for the host API (Minecraft's WorldGenRegion): the 3 x 3 chunks around the chunk being
// generated, which features read and write while it is decorated.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class WorldGenRegion implements WorldGenLevel {
    private static final int RADIUS = 1;

    private final ServerLevel level;
    private final ChunkAccess center;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
        this.random = RandomSource.create(level.getSeed() ^ center.getPos().pack());
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    /** A chunk of the region (at least terrain-generated); throws outside the region like the game. */
    public ChunkAccess getChunk(int x, int z) {
        ChunkPos c = center.getPos();
        if (Math.abs(x - c.x()) > RADIUS || Math.abs(z - c.z()) > RADIUS) {
            throw new IllegalStateException("Requested chunk [" + x + ", " + z + "] outside the generation region around " + c);
        }
        if (x == c.x() && z == c.z()) return center;
        // Neighbours are generated to terrain on demand here; in the game they already reach the
        // needed status before the region is built.
        return level.getChunkSource().getChunk(x, z, ChunkStatus.NOISE, true);
    }

    /** Whether a feature may write at pos: inside the region and the build height. */
    public boolean ensureCanWrite(BlockPos pos) {
        ChunkPos c = center.getPos();
        return Math.abs((pos.getX() >> 4) - c.x()) <= RADIUS && Math.abs((pos.getZ() >> 4) - c.z()) <= RADIUS
                && !isOutsideBuildHeight(pos.getY());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!ensureCanWrite(pos)) return false;
        getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }
}
