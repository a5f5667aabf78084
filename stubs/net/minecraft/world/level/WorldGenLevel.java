// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel extends BlockGetter {
    default int getHeight(Heightmap.Types a0, int a1, int a2) { return 0; }
    default int getMaxY() { return 0; }
    default int getMinY() { return 0; }
    default boolean setBlock(BlockPos a0, BlockState a1, int a2) { return false; }
}
