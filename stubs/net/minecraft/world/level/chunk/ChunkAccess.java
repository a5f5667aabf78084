// Stand-in for the host API (Minecraft's ChunkAccess): a 16 x 384 x 16 column of blocks with
// heightmaps, structure starts/references and Fabric attachments.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    /** Block state ids per 16-high section; null = all air. */
    private final short[][] sections = new short[HEIGHT >> 4][];
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private boolean heightmapsPrimed;
    private ChunkStatus status = ChunkStatus.EMPTY;
    private final Map<Structure, StructureStart> starts = new LinkedHashMap<>();
    private final Map<Structure, LongSet> references = new LinkedHashMap<>();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    public ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public ChunkStatus getPersistedStatus() {
        return status;
    }

    /** Host side. */
    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    // --- blocks

    /** The block at pos (x and z are taken within this chunk). */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getLocalBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    public BlockState getLocalBlockState(int localX, int y, int localZ) {
        if (isOutsideBuildHeight(y)) return Blocks.VOID_AIR.defaultBlockState();
        short[] section = sections[(y - MIN_Y) >> 4];
        if (section == null) return Blocks.AIR.defaultBlockState();
        return BlockState.byId(section[index(localX, y, localZ)]);
    }

    /** Host side: whether the 16-high section holding y has any non-air block storage. */
    public boolean hasSectionAt(int y) {
        return !isOutsideBuildHeight(y) && sections[(y - MIN_Y) >> 4] != null;
    }

    /** Sets the block (x and z taken within this chunk); returns the previous state, or null outside the build height. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return setBlockState(pos, state, true);
    }

    /**
     * Host side: like setBlockState; without updateHeightmaps (bulk generation) the heightmaps
     * must be primed afterwards.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean updateHeightmaps) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        int localX = pos.getX() & 15, localZ = pos.getZ() & 15;
        int sectionIndex = (y - MIN_Y) >> 4;
        short[] section = sections[sectionIndex];
        if (section == null) {
            if (state.isAir()) return Blocks.AIR.defaultBlockState();
            section = sections[sectionIndex] = new short[4096];
            java.util.Arrays.fill(section, (short) Blocks.AIR.defaultBlockState().id());
        }
        int index = index(localX, y, localZ);
        BlockState previous = BlockState.byId(section[index]);
        if (previous == state) return previous;
        section[index] = (short) state.id();
        if (updateHeightmaps) {
            for (Heightmap heightmap : heightmaps.values()) heightmap.update(localX, y, localZ, state);
        }
        return previous;
    }

    private static int index(int localX, int y, int localZ) {
        return (y & 15) << 8 | (localZ & 15) << 4 | localX & 15;
    }

    // --- heightmaps

    /** The y of the top block counted by the heightmap at x, z (min y - 1 when there is none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.get(type);
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        // Ignores the type: one flag covers all, set only by primeHeightmaps, while the game
        // answers per type.
        return heightmapsPrimed;
    }

    /** Host side: recomputes all heightmaps (after bulk terrain filling). */
    public void primeHeightmaps() {
        for (Heightmap heightmap : heightmaps.values()) heightmap.prime();
        heightmapsPrimed = true;
    }

    // --- structures

    public Map<Structure, StructureStart> getAllStarts() {
        return Collections.unmodifiableMap(starts);
    }

    public StructureStart getStartForStructure(Structure structure) {
        return starts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        starts.put(structure, start);
    }

    public Map<Structure, LongSet> getAllReferences() {
        Map<Structure, LongSet> view = new LinkedHashMap<>();
        references.forEach((structure, refs) -> view.put(structure, LongSets.unmodifiable(refs)));
        return Collections.unmodifiableMap(view);
    }

    public LongSet getReferencesForStructure(Structure structure) {
        LongSet refs = references.get(structure);
        return refs == null ? LongSets.EMPTY_SET : LongSets.unmodifiable(refs);
    }

    /** Records that a start of the structure in the chunk with that packed ChunkPos reaches into this chunk. */
    public void addReferenceForStructure(Structure structure, long startChunk) {
        references.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(startChunk);
    }

    // --- Fabric attachments (keyed by the AttachmentType instance)

    public boolean hasAttached(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    public <A> A getAttachedOrElse(AttachmentType<A> type, A fallback) {
        A value = getAttached(type);
        return value == null ? fallback : value;
    }

    /** Stores the value (null removes it); returns the previous value or null. */
    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }

    public <A> A removeAttached(AttachmentType<A> type) {
        return setAttached(type, null);
    }

    /** Host side: the attachment types with a value on this chunk. */
    public Set<AttachmentType<?>> attachedTypes() {
        return Collections.unmodifiableSet(attachments.keySet());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + chunkPos;
    }
}
