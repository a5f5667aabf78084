// Stand-in for the host API (Minecraft's WorldGenLevel): the level view a feature writes into.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel extends BlockGetter {
    /** First free y above the top block the heightmap counts at x, z. */
    int getHeight(Heightmap.Types type, int x, int z);

    /** Flags are accepted and ignored (no block updates in the stand-in). */
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    long getSeed();
}
