// Stand-in for the host API (Minecraft's BlockHitResult): a ray hit (or miss) at a block.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/**
 * No hit face is kept; Minecraft's also records the Direction struck.
 */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;
    private final boolean inside;

    /** A hit on the block at pos, at location. */
    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        this(location, blockPos, false, false);
    }

    public BlockHitResult(Vec3 location, BlockPos blockPos, boolean inside) {
        this(location, blockPos, false, inside);
    }

    private BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss, boolean inside) {
        super(location);
        this.blockPos = blockPos;
        this.miss = miss;
        this.inside = inside;
    }

    /** A ray that hit nothing; location is the end of the ray. */
    public static BlockHitResult miss(Vec3 location, BlockPos blockPos) {
        return new BlockHitResult(location, blockPos, true, false);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public boolean isInside() {
        return inside;
    }

    public BlockHitResult withPosition(BlockPos pos) {
        return new BlockHitResult(location, pos, miss, inside);
    }

    @Override
    public HitResult.Type getType() {
        return miss ? HitResult.Type.MISS : HitResult.Type.BLOCK;
    }

    @Override
    public String toString() {
        return "BlockHitResult{" + getType() + " " + blockPos + " at " + location + "}";
    }
}
