// Stand-in for the host API (Minecraft's ServerLevel): a plain world over generated terrain, with
// chunks loaded around players, entities, time and particles.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Chunks within this many chunks (square) of a player are loaded each tick. */
    public static final int PLAYER_LOAD_RADIUS = 3;

    private final MinecraftServer server;
    private final long seed;
    private final ChunkGenerator generator;
    private final ServerChunkCache chunkSource;
    private BlockPos spawn;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false);
        this.server = server;
        this.seed = seed;
        this.generator = new ChunkGenerator(dimension, seed);
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dayTime = 1000L;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Block access loads (and if needed generates) the chunk, like the game does. */
    @Override
    protected ChunkAccess chunkForBlocks(int chunkX, int chunkZ) {
        return chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, true);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return BuiltInRegistries.BIOME.getOrThrow(generator.biomeAt(pos.getX(), pos.getZ()));
    }

    /** Host side: where new players appear (on land near the origin, on top of the terrain). */
    public BlockPos getSharedSpawnPos() {
        if (spawn == null) {
            BlockPos column = generator.findSpawn();
            // Under the nether roof the generator's column height is the floor; elsewhere stand on
            // whatever is on top (a tree, a building).
            spawn = dimension == Level.NETHER ? column : new BlockPos(column.getX(),
                    getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()), column.getZ());
        }
        return spawn;
    }

    /** Host side. */
    public void setDefaultSpawnPos(BlockPos pos) {
        this.spawn = pos;
    }

    /** The overworld's time of day (every level of the server ticks in step). */
    public long getOverworldClockTime() {
        ServerLevel overworld = server == null ? null : server.getLevel(Level.OVERWORLD);
        return overworld == null || overworld == this ? getDayTime() : overworld.getDayTime();
    }

    // --- entities

    /** Adds the entity (sets its level) and fires ENTITY_LOAD; false if it is removed or its UUID is present. */
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved() || entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** Host side: drops the entity now (if present) and fires ENTITY_UNLOAD. */
    public boolean removeEntity(Entity entity) {
        if (entity == null || !entities.remove(entity.getUUID(), entity)) return false;
        ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, this);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) out.add(player);
        }
        return out;
    }

    @Override
    public Entity getEntity(UUID id) {
        Entity entity = id == null ? null : entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    // --- ticking

    /**
     * Host side, once per server tick: advances time, loads the chunks around players (firing
     * CHUNK_LOAD), ticks every entity, then drops removed entities (firing ENTITY_UNLOAD).
     */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity instanceof Player && !entity.isRemoved()) loadAround(entity.blockPosition());
        }
        for (Entity entity : List.copyOf(entities.values())) {
            if (!entity.isRemoved() && entity.level() == this) entity.tick();
        }
        for (Entity entity : List.copyOf(entities.values())) {
            if (entity.isRemoved() || entity.level() != this) removeEntity(entity);
        }
    }

    /** Host side: loads the chunks within PLAYER_LOAD_RADIUS of pos, nearest first. */
    public void loadAround(BlockPos pos) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        for (int ring = 0; ring <= PLAYER_LOAD_RADIUS; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) chunkSource.loadChunk(cx + dx, cz + dz);
                }
            }
        }
    }

    // --- particles

    /** Sends particles to one player: recorded in this level (see particles()); true when sent. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T options, boolean force, boolean always,
                                                              double x, double y, double z, int count,
                                                              double dx, double dy, double dz, double speed) {
        // Distance is never checked here; the game sends nothing and returns false beyond 32
        // blocks, or 512 with force.
        if (player == null || player.level() != this) return false;
        recordParticle(new Particle(options, x, y, z, count));
        return true;
    }

    /** Sends particles to every player of the level; returns how many players got them. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                          double dx, double dy, double dz, double speed) {
        recordParticle(new Particle(options, x, y, z, count));
        // Counts every player; the game counts only those in range that were sent the particles.
        return players().size();
    }
}
