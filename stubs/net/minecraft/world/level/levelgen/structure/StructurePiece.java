// Stand-in for the host API (Minecraft's StructurePiece): one box of a structure.
package net.minecraft.world.level.levelgen.structure;

/**
 * Minecraft's is abstract.
 */
public class StructurePiece {
    private final BoundingBox boundingBox;

    public StructurePiece(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
