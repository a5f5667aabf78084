// Stand-in for the host API (Minecraft's Level): blocks, entities, time, weather and border of one
// dimension. ServerLevel holds the real world; a client level can mirror a server level.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");

    /** Particles kept for the host to inspect (the newest MAX_PARTICLES). */
    public record Particle(ParticleOptions options, double x, double y, double z, int count) {
    }

    private static final int MAX_PARTICLES = 1000;

    protected final ResourceKey<Level> dimension;
    protected final boolean clientSide;
    /** For a client view: the server level it shows; null otherwise. */
    private final Level mirrored;
    /** Entities of this level (a mirror also sees the mirrored level's). */
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    protected final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private final Deque<Particle> particles = new ArrayDeque<>();
    private final ChunkSource emptyChunkSource = new ChunkSource();

    /** An empty client-side overworld (blocks are air). */
    protected Level() {
        this(OVERWORLD, true);
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.mirrored = null;
    }

    /**
     * Host side: a client-side view of a server level in the same process: it sees that level's
     * loaded chunks, entities, time, weather and border (and never loads chunks).
     */
    protected Level(Level mirrored) {
        this.dimension = mirrored.dimension();
        this.clientSide = true;
        this.mirrored = mirrored;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The server of a server level; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    /** Host side: the server level a client view mirrors, or null. */
    public Level mirroredLevel() {
        return mirrored;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.builtIn();
    }

    // --- chunks and blocks

    public ChunkSource getChunkSource() {
        if (mirrored == null) return emptyChunkSource;
        ChunkSource source = mirrored.getChunkSource();
        return new ChunkSource() {
            @Override
            public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
                return source.getChunkNow(x, z);
            }

            @Override
            public LevelChunk getChunkNow(int x, int z) {
                return source.getChunkNow(x, z);
            }

            @Override
            public List<LevelChunk> loadedChunks() {
                return source.loadedChunks();
            }
        };
    }

    /** The chunk block reads go to; a server level loads it, a client view only sees loaded ones. */
    protected ChunkAccess chunkForBlocks(int chunkX, int chunkZ) {
        return getChunkSource().getChunkNow(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        // On a client view this is null for a chunk that is not loaded. Vanilla's client gives an
        // empty chunk instead.
        return (LevelChunk) chunkForBlocks(chunkX, chunkZ);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** Whether the chunk of pos is loaded (never loads it). */
    public boolean hasChunkAt(BlockPos pos) {
        return getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().getChunkNow(chunkX, chunkZ) != null;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        ChunkAccess chunk = chunkForBlocks(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.VOID_AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Sets a block (flags are ignored: no neighbour updates). False outside the world or on a client view. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY()) || mirrored != null) return false;
        ChunkAccess chunk = chunkForBlocks(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return false;
        chunk.setBlockState(pos, state);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** First free y above the top block the heightmap counts at x, z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        ChunkAccess chunk = chunkForBlocks(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x, z) + 1;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Nothing above pos blocks motion or holds fluid. */
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    /** No block collision box overlaps the box (entities are not considered). */
    public boolean noBlockCollision(Entity entity, AABB box) {
        int minX = (int) Math.floor(box.minX), maxX = (int) Math.floor(box.maxX);
        int minY = (int) Math.floor(box.minY), maxY = (int) Math.floor(box.maxY);
        int minZ = (int) Math.floor(box.minZ), maxZ = (int) Math.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
                    for (AABB part : shape.toAabbs()) if (part.move(pos).intersects(box)) return false;
                }
            }
        }
        return true;
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only block shapes count here. Vanilla also checks colliding entities and the world
        // border.
        return noBlockCollision(entity, box);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        if (mirrored != null) return mirrored.getBiome(pos);
        // Every position is plains here. In vanilla the biome comes from world generation.
        return BuiltInRegistries.BIOME.getOrThrow(Biomes.PLAINS);
    }

    public WorldBorder getWorldBorder() {
        return mirrored != null ? mirrored.getWorldBorder() : worldBorder;
    }

    // --- time and weather

    public long getGameTime() {
        return mirrored != null ? mirrored.getGameTime() : gameTime;
    }

    /** Time of day in ticks, counting up across days (24000 per day). */
    public long getDayTime() {
        return mirrored != null ? mirrored.getDayTime() : dayTime;
    }

    /** Host side. */
    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public boolean isRaining() {
        return mirrored != null ? mirrored.isRaining() : raining;
    }

    public boolean isThundering() {
        return mirrored != null ? mirrored.isThundering() : thundering;
    }

    /** Host side: thunder implies rain. */
    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    public boolean isDay() {
        // Only the time of day counts here, and in every dimension. Vanilla derives it from sky
        // darkness, so rain, thunder and fixed-time dimensions such as the Nether change it.
        long t = getDayTime() % 24000L;
        return t < 12300 || t > 23850;
    }

    public boolean isNight() {
        return !isDay();
    }

    // --- entities

    /** The entities queries see: this level's, plus the mirrored level's for a client view. */
    protected Collection<Entity> entityList() {
        if (mirrored == null) return entities.values();
        List<Entity> all = new ArrayList<>(mirrored.entityList());
        for (Entity own : entities.values()) if (!all.contains(own)) all.add(own);
        return all;
    }

    private static boolean same(Entity a, Entity b) {
        // Matching by UUID excludes a different object with the same id too. Vanilla excludes only
        // the except instance itself.
        return a == b || a != null && b != null && a.getUUID() != null && a.getUUID().equals(b.getUUID());
    }

    /** Entities (not removed) whose box intersects the box, other than except (or one with its UUID). */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entityList())) {
            if (entity.isRemoved() || same(entity, except) || !overlaps(entity, box)) continue;
            if (predicate == null || predicate.test(entity)) out.add(entity);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity entity : List.copyOf(entityList())) {
            if (entity.isRemoved() || !overlaps(entity, box)) continue;
            T cast = test.tryCast(entity);
            if (cast != null && (predicate == null || predicate.test(cast))) out.add(cast);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    private static boolean overlaps(Entity entity, AABB box) {
        AABB bounds = entity.getBoundingBox();
        if (bounds == null) {
            Vec3 pos = entity.position();
            return pos != null && box.contains(pos);
        }
        return bounds.intersects(box);
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entityList()) if (entity.getUUID().equals(id) && !entity.isRemoved()) return entity;
        return null;
    }

    public Entity getEntity(int id) {
        for (Entity entity : entityList()) if (entity.getId() == id && !entity.isRemoved()) return entity;
        return null;
    }

    // --- effects

    /** Client-side particle effect: recorded (see particles()). */
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        recordParticle(new Particle(options, x, y, z, 1));
    }

    protected void recordParticle(Particle particle) {
        synchronized (particles) {
            particles.addLast(particle);
            while (particles.size() > MAX_PARTICLES) particles.removeFirst();
        }
    }

    /** Host side: the particles shown in this level, oldest first. */
    public List<Particle> particles() {
        synchronized (particles) {
            return List.copyOf(particles);
        }
    }

    /** Host side: forgets recorded particles. */
    public void clearParticles() {
        synchronized (particles) {
            particles.clear();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.identifier() + "]";
    }
}
