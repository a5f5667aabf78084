// Stand-in for the host API (Minecraft's Block): a kind of block with fixed properties and one state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    final Properties properties;
    private final BlockState defaultState;

    public Block(Block.Properties properties) {
        this.properties = properties.copy();
        // Each block gets exactly one state with no block-state properties, unlike Minecraft,
        // where a block's state definition can yield many states and defaultBlockState picks one
        // of them.
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor defaultMapColor() {
        return properties.mapColor;
    }

    /** Host side: this block's properties (a private copy). */
    public Properties properties() {
        return properties;
    }

    /** A 1/16-unit box, like the game's Block.box. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return VoxelShape.box(x1, y1, z1, x2, y2, z2);
    }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }

    /** What a block is like; shapes are in block space. */
    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        VoxelShape shape = VoxelShape.block();
        VoxelShape collision = VoxelShape.block();
        boolean air;
        boolean occludes = true;
        boolean replaceable;
        boolean blockEntity;
        boolean solid = true;
        FluidState fluid = FluidState.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** Outline and collision shape. */
        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            this.collision = shape;
            this.occludes = this.occludes && shape.isFullBlock();
            this.solid = !shape.isEmpty();
            return this;
        }

        /** Walk-through: no collision, keeps its outline; not solid. */
        public Properties noCollision() {
            this.collision = VoxelShape.empty();
            this.occludes = false;
            this.solid = false;
            return this;
        }

        public Properties noOcclusion() {
            this.occludes = false;
            return this;
        }

        /** Not solid for heightmaps and motion (carpets, lanterns, pots). */
        public Properties notSolid() {
            this.solid = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties withBlockEntity() {
            this.blockEntity = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.replaceable = true;
            this.shape = VoxelShape.empty();
            return noCollision();
        }

        public Properties liquid(FluidState fluid) {
            this.fluid = fluid;
            this.replaceable = true;
            this.shape = VoxelShape.empty();
            return noCollision();
        }

        public MapColor mapColor() {
            return mapColor;
        }

        public VoxelShape shape() {
            return shape;
        }

        public VoxelShape collision() {
            return collision;
        }

        public boolean isAir() {
            return air;
        }

        public boolean occludes() {
            return occludes;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean hasBlockEntity() {
            return blockEntity;
        }

        public boolean isSolid() {
            return solid;
        }

        public FluidState fluid() {
            return fluid;
        }

        Properties copy() {
            Properties p = new Properties();
            p.mapColor = mapColor;
            p.shape = shape;
            p.collision = collision;
            p.air = air;
            p.occludes = occludes;
            p.replaceable = replaceable;
            p.blockEntity = blockEntity;
            p.solid = solid;
            p.fluid = fluid;
            return p;
        }
    }
}
