// Stand-in for the host API (Minecraft's FluidState): no fluid, or a water source.
package net.minecraft.world.level.material;

import net.minecraft.world.phys.shapes.VoxelShape;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty", 0);
    public static final FluidState WATER = new FluidState("water", 8);
    public static final FluidState LAVA = new FluidState("lava", 8);

    private static final VoxelShape SOURCE_SHAPE = VoxelShape.box(0, 0, 0, 16, 14.2, 16);

    private final String name;
    private final int amount;

    private FluidState(String name, int amount) {
        this.name = name;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return amount == 0;
    }

    public boolean isSource() {
        return amount == 8;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isWater() {
        return this == WATER;
    }

    public boolean isLava() {
        return this == LAVA;
    }

    /** Shape a ray that picks fluids stops at. */
    public VoxelShape getShape() {
        // Takes no level or position and gives one fixed shape for every non-empty fluid, whereas
        // Minecraft's getShape takes both and sizes the shape from the fluid's height there.
        return isEmpty() ? VoxelShape.empty() : SOURCE_SHAPE;
    }

    @Override
    public String toString() {
        return "FluidState{" + name + "}";
    }
}
