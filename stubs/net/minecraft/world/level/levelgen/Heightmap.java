// Stand-in for the host API (Minecraft's Heightmap): per-column "first free y above the top
// matching block" of one chunk, kept up to date as blocks change.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] data = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(data, chunk.getMinY());
    }

    /** First free y above the top block of the type at local x, z (min y when there is none). */
    public int getFirstAvailable(int localX, int localZ) {
        return data[(localZ & 15) << 4 | localX & 15];
    }

    /** Host side: recomputes every column from the chunk's blocks. */
    public void prime() {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) data[z << 4 | x] = scan(x, z, chunk.getMaxY());
    }

    /** Called after the block at local x, y, z changed to state. */
    public void update(int localX, int y, int localZ, BlockState state) {
        int index = (localZ & 15) << 4 | localX & 15;
        int current = data[index];
        if (type.isOpaque().test(state)) {
            if (y + 1 > current) data[index] = y + 1;
        } else if (y + 1 == current) {
            data[index] = scan(localX & 15, localZ & 15, y - 1);
        }
    }

    private int scan(int localX, int localZ, int fromY) {
        int minY = chunk.getMinY();
        for (int y = Math.min(fromY, chunk.getMaxY()); y >= minY; y--) {
            if (!chunk.hasSectionAt(y)) {
                y = (y - minY & ~15) + minY;
                continue;
            }
            if (type.isOpaque().test(chunk.getLocalBlockState(localX, y, localZ))) return y + 1;
        }
        return minY;
    }

    public enum Types {
        WORLD_SURFACE_WG(Types::notAir),
        WORLD_SURFACE(Types::notAir),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !state.is(net.minecraft.tags.BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        /** The blocks this heightmap counts. */
        public Predicate<BlockState> isOpaque() {
            return opaque;
        }

        private static boolean notAir(BlockState state) {
            return !state.isAir();
        }
    }
}
