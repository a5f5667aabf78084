// Stand-in for the host API (Minecraft's ClipContext): a ray and which shapes stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Entity getEntity() {
        return entity;
    }

    public ClipContext.Block blockMode() {
        return block;
    }

    public ClipContext.Fluid fluidMode() {
        return fluid;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL falls through to the outline shape here, while Minecraft uses the block's visual
        // shape for it.
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        return fluid.canPick(state) ? state.getShape() : VoxelShape.empty();
    }

    public enum Block {
        /** Collision shapes (plants and air let the ray through). */
        COLLIDER,
        /** Outline shapes (what the cursor would select). */
        OUTLINE,
        VISUAL
    }

    public enum Fluid {
        NONE, SOURCE_ONLY, ANY, WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                // WATER picks any non-empty fluid in this stub, lava included, while Minecraft
                // picks only fluids tagged as water.
                case ANY, WATER -> !state.isEmpty();
            };
        }
    }
}
