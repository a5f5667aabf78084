// Stand-in for the host API (Minecraft's Structure): a kind of structure, a registry value
// (BuiltInRegistries.STRUCTURE); the generator builds a few simple ones (see Structures).
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;

/**
 * Minecraft's Structure is abstract; this stub is concrete.
 */
public class Structure {
    private final Supplier<Block> wall;
    private final int width;
    private final int height;

    /** A plain building of wall blocks, width x height x width (the block is looked up when built). */
    public Structure(Supplier<Block> wall, int width, int height) {
        this.wall = wall;
        this.width = width;
        this.height = height;
    }

    public Block wall() {
        return wall.get();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
