// Stand-in for the host API (Minecraft's ServerChunkCache): generates chunks on demand and keeps
// track of which are loaded; loading one fires ServerChunkEvents.CHUNK_LOAD.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    /** Every chunk generated so far (at any status), loaded or not. */
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        return chunk != null && chunk.isLoaded() ? chunk : null;
    }

    /**
     * A loaded chunk is returned as is. With load, a FULL request loads the chunk (generating it if
     * needed) and a lower status only generates that far. Without load: null unless loaded, or
     * already generated to the lower status asked for.
     */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk now = getChunkNow(x, z);
        if (now != null) return now;
        if (status.isOrAfter(ChunkStatus.FULL)) return load ? loadChunk(x, z) : null;
        LevelChunk existing = chunks.get(ChunkPos.pack(x, z));
        if (existing != null && existing.getPersistedStatus().isOrAfter(status)) return existing;
        return load ? generate(x, z, status) : null;
    }

    /** Host side: loads the chunk (generating it first if needed) and fires CHUNK_LOAD once per load. */
    public LevelChunk loadChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        if (chunk != null && chunk.isLoaded()) return chunk;
        boolean newlyGenerated = chunk == null || !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL);
        chunk = generate(x, z, ChunkStatus.FULL);
        chunk.setLoaded(true);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, newlyGenerated);
        return chunk;
    }

    /** Host side: the chunk stops counting as loaded (its blocks and attachments are kept). */
    public boolean unloadChunk(int x, int z) {
        // No CHUNK_UNLOAD fires here, unlike Fabric on the game, which fires it when a chunk
        // unloads.
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk == null) return false;
        chunk.setLoaded(false);
        return true;
    }

    @Override
    public List<LevelChunk> loadedChunks() {
        List<LevelChunk> out = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) if (chunk.isLoaded()) out.add(chunk);
        return out;
    }

    /** Brings the chunk up to the status: terrain (NOISE), then structures and features (FEATURES), then FULL. */
    private LevelChunk generate(int x, int z, ChunkStatus target) {
        long key = ChunkPos.pack(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(key, chunk);
        }
        if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.NOISE)) {
            generator.fillTerrain(chunk);
            chunk.setPersistedStatus(ChunkStatus.NOISE);
        }
        // Structures come after terrain here, unlike the game, which starts them before noise.
        if (target.isOrAfter(ChunkStatus.FEATURES) && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) {
            // Marked first: a feature reading this chunk through the region must not re-enter.
            chunk.setPersistedStatus(ChunkStatus.FEATURES);
            generator.placeStructures(chunk);
            generator.applyBiomeDecoration(new WorldGenRegion(level, chunk), chunk);
        }
        if (target.isOrAfter(ChunkStatus.FULL)) chunk.setPersistedStatus(ChunkStatus.FULL);
        return chunk;
    }
}
