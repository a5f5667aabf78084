// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    public ChunkAccess getChunk(int a0, int a1, ChunkStatus a2, boolean a3) { return null; }
    public LevelChunk getChunkNow(int a0, int a1) { return null; }
}
