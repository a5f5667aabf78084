// Stand-in for the host API (Minecraft's ChunkStatus): how far a chunk has been generated.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    /**
     * Six statuses here; the game has more, so indices differ.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    /** Terrain (stone, water, surface, trees) is in place. */
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 2);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 3);
    /** Structures and features are placed. */
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 4);
    public static final ChunkStatus FULL = new ChunkStatus("full", 5);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
