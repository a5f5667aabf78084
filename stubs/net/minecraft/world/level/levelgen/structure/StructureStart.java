// Stand-in for the host API (Minecraft's StructureStart): a placed structure (kind, start chunk, pieces).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    /** Valid when it has at least one piece. */
    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public BoundingBox getBoundingBox() {
        BoundingBox box = pieces.getFirst().getBoundingBox();
        for (StructurePiece piece : pieces) box = box.encapsulate(piece.getBoundingBox());
        return box;
    }
}
