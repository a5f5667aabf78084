/*
 * Surveys the terrain around each player on the surface, a few columns per server tick, and serves
 * map pages built from those surveys. Each tick first answers any map request that was held back,
 * then moves that player's survey forward. A survey keeps a queue of chunk cells and one sampling
 * job. Each finished chunk is merged into the owner's region in a shared JSON store, which is
 * saved at most once per save interval and only after a change. Map requests arrive on the network
 * thread and are handed to the server thread. There they are spaced at least 350 ms apart per
 * player, and the page is projected from the same store.
 */
package dev.drateren.chronicles.terrain;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.DraterenChronicles;
import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.map.MapCell;
import dev.drateren.chronicles.core.map.MapProjection;
import dev.drateren.chronicles.core.map.MapRegion;
import dev.drateren.chronicles.core.map.MapTransitions;
import dev.drateren.chronicles.core.map.MapViewport;
import dev.drateren.chronicles.core.map.SurveyChunk;
import dev.drateren.chronicles.net.TerrainMapPagePayload;
import dev.drateren.chronicles.net.TerrainMapRequestPayload;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Server side of the personal terrain map: surveys the loaded chunks around each player on the
 * surface into the player's map regions, and answers map page requests from them.
 */
public final class TerrainMapService {
    /** Chunks within this many chunks of the player are surveyed. */
    private static final int RADIUS = 2;
    /** Columns sampled per player and tick; a chunk takes 64. */
    private static final int COLUMNS_PER_TICK = 16;
    /**
     * The store is saved only on ticks whose count is a multiple of this (every 200 ticks) and
     * only while dirty is set, so changes are batched rather than written as they happen.
     */
    private static final int SAVE_INTERVAL_TICKS = 200;

    /** One region per owner, dimension and 16 x 16 chunks, keyed by {@link #key}. */
    private static final JsonStore<Map<String, MapRegion>> STORE =
            new JsonStore<>("terrain-map.json", new TypeToken<Map<String, MapRegion>>() {});

    /**
     * Per-player survey progress: the chunk cells still to sample, the job sampling the current
     * chunk column by column, and the chunk the queue was built around.
     */
    private static final class Survey {
        final ArrayDeque<MapCell> queue = new ArrayDeque<>();
        TerrainSampler.Job job;
        MapCell centre;
    }

    /** Touched only on the server thread. */
    private static final Map<UUID, Survey> SURVEYS = new HashMap<>();
    /**
     * System.nanoTime of the last request answered for each player, used for the 350 ms spacing in
     * handle.
     */
    private static final Map<UUID, Long> LAST_REQUEST = new HashMap<>();
    /** The latest request of each player that came too soon, answered on a later tick. */
    private static final Map<UUID, TerrainMapRequestPayload> WAITING = new HashMap<>();
    /**
     * Set by record when a region actually changed, and cleared by tick when it saves or by the
     * server-stopped handler.
     */
    private static boolean dirty;

    private TerrainMapService() {}

    /**
     * Payload types are registered before the receiver that uses them. The receiver passes the
     * work to server.execute, so handle and every map it touches run on the server thread.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(TerrainMapRequestPayload.TYPE, TerrainMapRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(TerrainMapPagePayload.TYPE, TerrainMapPagePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(TerrainMapRequestPayload.TYPE,
                (request, context) -> context.server().execute(() -> handle(context.player(), request)));
        ServerTickEvents.END_SERVER_TICK.register(TerrainMapService::tick);
        // All per-player state is dropped, so a rejoining player starts a fresh survey with no
        // spacing delay and no held-back request.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SURVEYS.remove(handler.player.getUUID());
            LAST_REQUEST.remove(handler.player.getUUID());
            WAITING.remove(handler.player.getUUID());
        });
        // Resetting dirty here means that changes recorded before the stop do not trigger a save
        // on the next server's ticks.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SURVEYS.clear();
            LAST_REQUEST.clear();
            WAITING.clear();
            dirty = false;
        });
    }

    /**
     * Positional only: the feet are at or above the top of their column, less a small tolerance,
     * in a loaded chunk. No chunk is loaded by the test.
     */
    public static boolean isSurface(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Shifting right by 4 is a floor division by 16, so block x = -1 lands in chunk -1 and x =
        // 15 lands in chunk 0. When no chunk is loaded, getChunkNow gives null, which makes the
        // test false.
        LevelChunk chunk = player.level().getChunkSource().getChunkNow(feet.getX() >> 4, feet.getZ() >> 4);
        // Worked tolerance: with a surface height of 64, feet at y = 62 pass (62 >= 62) and feet
        // at y = 61 fail. The primed check keeps an unfilled heightmap from being read.
        return chunk != null && chunk.hasPrimedHeightmap(Heightmap.Types.WORLD_SURFACE)
                && feet.getY() >= chunk.getHeight(Heightmap.Types.WORLD_SURFACE, feet.getX(), feet.getZ()) - 2;
    }

    private static void tick(MinecraftServer server) {
        // While world storage is closed, neither held-back requests nor surveys run, and nothing
        // is saved.
        if (!WorldStorageContext.isOpen()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            TerrainMapRequestPayload waiting = WAITING.remove(player.getUUID());
            // A held-back request is answered before the alive, spectator and surface filter, so
            // players who fail that filter still get their page.
            if (waiting != null) handle(player, waiting);
            if (!player.isAlive() || player.isSpectator() || !isSurface(player)) continue;
            survey(player);
        }
        if (dirty && server.getTickCount() % SAVE_INTERVAL_TICKS == 0) {
            dirty = false;
            STORE.save();
        }
    }

    private static void survey(ServerPlayer player) {
        ServerLevel level = player.level();
        String dimension = level.dimension().identifier().toString();
        BlockPos position = player.blockPosition();
        MapCell centre = new MapCell(dimension, position.getX() >> 4, position.getZ() >> 4);
        Survey survey = SURVEYS.computeIfAbsent(player.getUUID(), id -> new Survey());
        // Entering another chunk restarts the queue around it, nearest rings first.
        if (!centre.equals(survey.centre) || survey.queue.isEmpty() && survey.job == null) {
            survey.centre = centre;
            survey.queue.clear();
            for (int ring = 0; ring <= RADIUS; ring++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    for (int dx = -ring; dx <= ring; dx++) {
                        // The Chebyshev distance equals the ring only on the border of the square,
                        // so each cell is queued once, in its own ring.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                            survey.queue.add(new MapCell(dimension, centre.chunkX() + dx, centre.chunkZ() + dz));
                        }
                    }
                }
            }
        }
        // Each pass samples one column. At 16 columns per tick, a 64-column chunk takes 4 ticks
        // and the full 25-chunk queue takes 100 ticks. A skipped chunk also uses up one pass.
        for (int budget = COLUMNS_PER_TICK; budget > 0; budget--) {
            // A job left over from another dimension is dropped in favour of the next queued cell.
            // Without this, a change of dimension would keep sampling the old cell against the new
            // level.
            if (survey.job == null || !survey.job.cell().dimension().equals(dimension)) {
                MapCell next = survey.queue.poll();
                if (next == null) return;
                survey.job = new TerrainSampler.Job(next, System.currentTimeMillis());
            }
            if (!TerrainSampler.sampleColumn(level, survey.job)) {
                // An unloaded chunk is skipped; it is queued again when the player moves.
                survey.job = null;
                continue;
            }
            if (survey.job.complete()) {
                // finish turns the sampled columns into the chunk observation that record merges
                // into the owner's region.
                record(player.getUUID(), survey.job.finish());
                survey.job = null;
            }
        }
    }

    private static void record(UUID owner, SurveyChunk observed) {
        // The supplier only matters when the store has not been loaded yet in this world;
        // otherwise the live map is returned.
        Map<String, MapRegion> regions = STORE.get(HashMap::new);
        String key = key(owner, observed.cell());
        MapRegion region = regions.get(key);
        if (region == null) region = MapRegion.empty(WorldStorageContext.worldId(), owner, observed.cell());
        // MapTransitions decides whether the observation changes the region. An unchanged result
        // is neither stored nor marks the store dirty, so repeated identical surveys cause no
        // saves.
        MapTransitions.Change change = MapTransitions.record(region, owner, observed);
        if (change.changed()) {
            regions.put(key, change.region());
            dirty = true;
        }
    }

    private static void handle(ServerPlayer player, TerrainMapRequestPayload request) {
        MinecraftServer server = player.level().getServer();
        // The request is dropped silently if this player object is no longer the one in the player
        // list, the connection no longer accepts messages, or the client cannot receive map pages.
        if (server.getPlayerList().getPlayer(player.getUUID()) != player
                || !player.connection.isAcceptingMessages()
                || !ServerPlayNetworking.canSend(player, TerrainMapPagePayload.TYPE)) return;
        // nanoTime is used because it measures elapsed time regardless of wall-clock changes.
        long now = System.nanoTime();
        Long previous = LAST_REQUEST.get(player.getUUID());
        // Pages go out at least 350 ms apart. A request that arrives sooner, as one the client
        // spaced 350 ms apart may after a slow tick, waits for its turn; a newer one replaces it.
        if (previous != null && now - previous < 350_000_000L) {
            WAITING.put(player.getUUID(), request);
            return;
        }
        // The time is recorded before the page is built, so a request that then fails in the catch
        // below still counts toward the 350 ms spacing.
        LAST_REQUEST.put(player.getUUID(), now);
        String dimension = player.level().dimension().identifier().toString();
        MapViewport viewport = request.viewport();
        try {
            UUID worldId = WorldStorageContext.worldId();
            // A page is stale only when the client named a world id and it differs from the open
            // world. A stale page sends a zero-filled SIZE x SIZE pixel array, the stale message
            // key and the stale flag instead of projected pixels.
            boolean stale = request.expectedWorldId() != null && !request.expectedWorldId().equals(worldId);
            Map<String, MapRegion> regions = STORE.get(HashMap::new);
            byte[] pixels = stale ? new byte[MapViewport.SIZE * MapViewport.SIZE]
                    : MapProjection.pixels(dimension, viewport, cell -> {
                        MapRegion region = regions.get(key(player.getUUID(), cell));
                        return region == null ? null : region.chunks().get(cell.index());
                    });
            ServerPlayNetworking.send(player, new TerrainMapPagePayload(request.requestId(), worldId,
                    player.getUUID(), WorldStorageContext.sessionId(), dimension, viewport, pixels,
                    stale ? "journal.drateren_chronicles.terrain.stale" : "", stale));
        } catch (IllegalStateException | IllegalArgumentException failure) {
            // On these failures no page is sent and only a warning is logged; the client gets no
            // reply to this request.
            DraterenChronicles.LOGGER.warn("Terrain map page unavailable: {}", failure.toString());
        }
    }

    private static String key(UUID owner, MapCell cell) {
        // The key is owner, dimension, regionX and regionZ joined with "|", so every chunk of one
        // 16 x 16 region maps to the same entry.
        return owner + "|" + cell.dimension() + "|" + cell.regionX() + "|" + cell.regionZ();
    }
}
