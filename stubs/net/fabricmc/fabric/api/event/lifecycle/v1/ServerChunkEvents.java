// Stand-in for the host API (Fabric API chunk events): ServerLevel fires CHUNK_LOAD when a chunk becomes loaded.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = Event.create(listeners -> (level, chunk, newlyGenerated) -> {
        for (Load listener : listeners) {
            listener.onChunkLoad(level, chunk, newlyGenerated);
        }
    });

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean newlyGenerated);
    }
}
