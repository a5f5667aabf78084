// Stand-in for the host API (Minecraft's BlockGetter): a read-only block view, with ray casting.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    int MIN_Y = -64;
    int HEIGHT = 384;

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Every view in this stub gets the fixed overworld range, -64 to 319, unless it overrides
     * these methods; in Minecraft the range comes from each level's dimension type, so the nether
     * spans 0 to 255.
     */
    default int getMinY() {
        return MIN_Y;
    }

    /** Highest buildable y (inclusive). */
    default int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    default int getHeight() {
        return HEIGHT;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    /**
     * Walks the blocks along the ray, nearest first, and returns the first block (or fluid, when
     * the context picks fluids) whose shape the ray enters; a miss ends at the ray's end point.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockPos endBlock = BlockPos.containing(to);
        if (from.equals(to)) return BlockHitResult.miss(to, endBlock);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = endBlock.getX(), endY = endBlock.getY(), endZ = endBlock.getZ();
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double nextX = stepX > 0 ? (x + 1 - from.x) * deltaX : stepX < 0 ? (from.x - x) * deltaX : Double.POSITIVE_INFINITY;
        double nextY = stepY > 0 ? (y + 1 - from.y) * deltaY : stepY < 0 ? (from.y - y) * deltaY : Double.POSITIVE_INFINITY;
        double nextZ = stepZ > 0 ? (z + 1 - from.z) * deltaZ : stepZ < 0 ? (from.z - z) * deltaZ : Double.POSITIVE_INFINITY;
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        // A ray that crosses more than 100,000 blocks stops here and reports a miss, a cap that
        // Minecraft's block traversal does not have.
        for (int i = 0; i <= steps && i < 100_000; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!isOutsideBuildHeight(y)) {
                BlockHitResult hit = clipBlock(context, pos);
                if (hit != null) return hit;
            }
            if (x == endX && y == endY && z == endZ) break;
            if (nextX <= nextY && nextX <= nextZ) {
                if (nextX > 1) break;
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                if (nextY > 1) break;
                y += stepY;
                nextY += deltaY;
            } else {
                if (nextZ > 1) break;
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, endBlock);
    }

    /** The nearer of the block-shape and fluid-shape hits in one block, or null. */
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        BlockHitResult blockHit = blockShape.isEmpty() ? null : blockShape.clip(context.getFrom(), context.getTo(), pos);
        VoxelShape fluidShape = context.getFluidShape(getFluidState(pos), this, pos);
        BlockHitResult fluidHit = fluidShape.isEmpty() ? null : fluidShape.clip(context.getFrom(), context.getTo(), pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        Vec3 from = context.getFrom();
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }
}
