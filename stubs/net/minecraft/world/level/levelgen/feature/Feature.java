// Stand-in for the host API (Minecraft's Feature): something the generator places into a new chunk.
// An interface here; its type (codec) is registered in BuiltInRegistries.FEATURE_TYPE.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public interface Feature {
    MapCodec<? extends Feature> codec();

    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
