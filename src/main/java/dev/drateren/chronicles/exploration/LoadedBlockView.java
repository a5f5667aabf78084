package dev.drateren.chronicles.exploration;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Block view for observation raycasts that never loads a chunk: an unloaded chunk reads as air,
 * so a ray passes through it.
 */
final class LoadedBlockView implements BlockGetter {
    private final ServerLevel level;

    LoadedBlockView(ServerLevel level) {
        this.level = level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // >> 4 turns block into chunk coordinates and floors negatives, so x -1 is chunk -1;
        // getChunkNow gives null instead of loading.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public int getMinY() {
        // The vertical bounds come from the level, so a ray clips to the level's real range.
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
