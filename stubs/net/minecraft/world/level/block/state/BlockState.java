// Stand-in for the host API (Minecraft's BlockState): the (single) state of a block.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final List<BlockState> BY_ID = new CopyOnWriteArrayList<>();

    private final Block block;
    private final int id;
    /** Tag membership answers, valid for TagLoader.version() == tagVersion. */
    private final Map<TagKey<Block>, Boolean> tagCache = new HashMap<>();
    private int tagVersion = -1;

    /** Made by Block for its default state. */
    public BlockState(Block block) {
        this.block = block;
        synchronized (BY_ID) {
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    /** Host side: a small id for compact chunk storage. */
    public int id() {
        return id;
    }

    public static BlockState byId(int id) {
        return BY_ID.get(id);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        synchronized (tagCache) {
            int version = TagLoader.version();
            if (version != tagVersion) {
                tagCache.clear();
                tagVersion = version;
            }
            return tagCache.computeIfAbsent(tag, t -> TagLoader.contains(t, block));
        }
    }

    public boolean isAir() {
        return block.properties().isAir();
    }

    public FluidState getFluidState() {
        return block.properties().fluid();
    }

    public boolean liquid() {
        return !getFluidState().isEmpty();
    }

    public boolean canBeReplaced() {
        return block.properties().isReplaceable();
    }

    public boolean canOcclude() {
        return block.properties().occludes();
    }

    public boolean hasBlockEntity() {
        return block.properties().hasBlockEntity();
    }

    /** Solid for heightmaps and movement (not air, fluids, plants, carpets...). */
    public boolean isSolid() {
        return block.properties().isSolid();
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    /** The outline shape. */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // Ignores level and pos; in the game a shape can depend on them, and short grass, for one,
        // is offset by position.
        return block.properties().shape();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.properties().collision();
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos).isFullBlock();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return block.properties().mapColor();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
