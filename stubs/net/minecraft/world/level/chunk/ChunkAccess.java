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
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkAccess implements BlockGetter {
    public Map<Structure, LongSet> getAllReferences() { return null; }
    public Map<Structure, StructureStart> getAllStarts() { return null; }
    public <A> A getAttached(AttachmentType<A> a0) { return null; }
    public int getHeight(Heightmap.Types a0, int a1, int a2) { return 0; }
    public StructureStart getStartForStructure(Structure a0) { return null; }
    public boolean hasAttached(AttachmentType<?> a0) { return false; }
    public boolean hasPrimedHeightmap(Heightmap.Types a0) { return false; }
    public <A> A setAttached(AttachmentType<A> a0, A a1) { return null; }
}
