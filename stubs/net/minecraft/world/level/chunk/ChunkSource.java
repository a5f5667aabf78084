// Stand-in for the host API (Minecraft's ChunkSource): the chunks of a level. This base knows none.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    /** The chunk at that status; loads/generates it only when load is true; null otherwise. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }

    /** A loaded chunk, or null; never loads. */
    public LevelChunk getChunkNow(int x, int z) {
        // Always null here; the real ChunkSource is abstract.
        return null;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, load);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    /** Host side: every loaded chunk. */
    public List<LevelChunk> loadedChunks() {
        return List.of();
    }

    public int getLoadedChunksCount() {
        return loadedChunks().size();
    }
}
