// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    public boolean canBeReplaced() { return false; }
    public boolean canOcclude() { return false; }
    public VoxelShape getCollisionShape(BlockGetter a0, BlockPos a1) { return null; }
    public FluidState getFluidState() { return null; }
    public MapColor getMapColor(BlockGetter a0, BlockPos a1) { return null; }
    public boolean hasBlockEntity() { return false; }
    public boolean is(Block a0) { return false; }
    public boolean is(TagKey<Block> a0) { return false; }
    public boolean isAir() { return false; }
    public boolean isCollisionShapeFullBlock(BlockGetter a0, BlockPos a1) { return false; }
}
