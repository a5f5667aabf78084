// Stand-in for the host API (Minecraft's LevelChunk): a chunk that belongs to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean loaded;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Host side: whether the level counts this chunk as loaded (getChunkNow returns it). */
    public boolean isLoaded() {
        return loaded;
    }

    /** Host side (ServerChunkCache). */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
