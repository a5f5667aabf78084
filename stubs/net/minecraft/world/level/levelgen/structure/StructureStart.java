// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public ChunkPos getChunkPos() { return null; }
    public List<StructurePiece> getPieces() { return null; }
    public Structure getStructure() { return null; }
    public boolean isValid() { return false; }
}
