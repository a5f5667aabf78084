/*
 * Connects station seeds stored on chunks to the exploration system and to a JSON manifest store.
 * A single register call adds the waystation feature to overworld biomes and lets exploration turn
 * a viewed block inside a station into an observation. It also indexes every chunk as it loads.
 * index is the only writer: it expands a chunk's seed into a manifest and saves it under its key
 * id. The lookups either read that store, filtered by what the player has explored, or scan loaded
 * chunks directly, and each one demands the server thread.
 */
package dev.drateren.chronicles.station;

import com.google.gson.reflect.TypeToken;

import dev.drateren.chronicles.ai.JsonStore;
import dev.drateren.chronicles.ai.WorldStorageContext;
import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.discovery.Observation;
import dev.drateren.chronicles.exploration.ExplorationService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.GenerationStep;

import org.slf4j.LoggerFactory;

public final class StationService {
    /**
     * A shared map of manifests keyed by DiscoveryKey id, backed by station-manifests.json. Every
     * method here that touches it first checks for the server thread.
     */
    private static final JsonStore<Map<String, PlaceManifest>> MANIFESTS = new JsonStore<>(
            "station-manifests.json", new TypeToken<Map<String, PlaceManifest>>() { }
    );
    /**
     * Set on the first call so that repeated register calls do not register the feature, provider
     * and listener twice.
     */
    private static boolean registered;

    private StationService() { }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        StationAttachments.initialize();
        var id = Identifier.fromNamespaceAndPath("drateren_chronicles", "waystation");
        Registry.register(BuiltInRegistries.FEATURE_TYPE, id, WaystationFeature.CODEC);
        BiomeModifications.addFeature(
                BiomeSelectors.foundInOverworld(), GenerationStep.Decoration.TOP_LAYER_MODIFICATION,
                ResourceKey.create(Registries.PLACED_FEATURE, id)
        );
        ExplorationService.registerPlaceProvider((level, player, viewedBlock, time) -> {
            // Shifting by 4 turns a block coordinate into a chunk coordinate. getChunkNow returns
            // only chunks that are already loaded, so looking at a block never loads one.
            var chunk = level.getChunkSource().getChunkNow(viewedBlock.getX() >> 4, viewedBlock.getZ() >> 4);
            if (chunk == null) {
                return Optional.empty();
            }
            // index also stores the manifest, so viewing a station can be the first time it
            // reaches the store.
            var manifest = index(level, chunk);
            if (manifest.isPresent() && manifest.get().bounds().contains(viewedBlock)) {
                var place = manifest.get();
                // The recorded discovery position is the safe exit, not the anchor.
                var entrance = place.safeExit();
                return Optional.of(new Observation(
                        place.key(), place.variant().title(), place.variant().summary(),
                        new DiscoveryPosition(
                                place.dimension(), entrance.x(), entrance.y(), entrance.z()
                        ), time
                ));
            }
            return Optional.empty();
        });
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, newlyGenerated) -> {
            // Chunk loads off the server thread, or while the current storage session does not
            // match, are ignored and not indexed.
            if (
                    !level.getServer().isSameThread()
                            || !WorldStorageContext.matchesSession(WorldStorageContext.sessionId())
            ) {
                return;
            }
            try {
                index(level, chunk);
            } catch (RuntimeException error) {
                LoggerFactory.getLogger("drateren_chronicles.station")
                        .warn("Station manifest indexing deferred; chunk geometry remains unchanged: {}", error.toString());
            }
        });
    }

    public static Optional<PlaceManifest> knownStation(ServerPlayer player, DiscoveryKey key) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Station lookup must run on the server thread");
        }
        // Returns a manifest only after the player's exploration snapshot already holds this key.
        if (ExplorationService.snapshot(player).entries().stream().noneMatch(entry -> entry.key().equals(key))) {
            return Optional.empty();
        }
        var manifest = MANIFESTS.get(HashMap::new).get(key.id());
        // The stored manifest must also belong to the current world and to the dimension the
        // player is in now.
        if (manifest == null || !manifest.worldId().equals(WorldStorageContext.worldId())
                || !manifest.dimension().equals(
                player.level().dimension().identifier().toString())) {
            return Optional.empty();
        }
        return Optional.of(manifest);
    }

    /** Explored courtyard manifests in the player's world and dimension, nearest first, at most 32. */
    public static List<PlaceManifest> knownCourtyards(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Station lookup must run on the server thread");
        }
        Set<DiscoveryKey> keys = ExplorationService.snapshot(player).entries().stream()
                .map(entry -> entry.key()).collect(Collectors.toSet());
        var worldId = WorldStorageContext.worldId();
        var dimension = player.level().dimension().identifier().toString();
        // Only courtyards have an arena. Sorting uses the squared distance to the centre of the
        // anchor block (x and z +0.5), and the key id breaks ties so the order is stable.
        return MANIFESTS.get(HashMap::new).values().stream()
                .filter(place -> place.arena() != null && place.worldId().equals(worldId)
                        && place.dimension().equals(dimension) && keys.contains(place.key()))
                .sorted(Comparator.<PlaceManifest>comparingDouble(place -> {
                    var point = place.anchor();
                    double dx = point.x() + 0.5 - player.getX();
                    double dy = point.y() - player.getY();
                    double dz = point.z() + 0.5 - player.getZ();
                    return dx * dx + dy * dy + dz * dz;
                }).thenComparing(place -> place.key().id()))
                .limit(32).toList();
    }

    /** Up to four stations from currently loaded chunks within the given distance, nearest first. */
    public static List<PlaceManifest> nearbyLoaded(ServerPlayer player, double blocks) {
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Station lookup must run on the server thread");
        }
        // The range excludes 0 and includes 40.
        if (blocks <= 0 || blocks > 40) {
            throw new IllegalArgumentException("Nearby hint range must be within 40 blocks");
        }
        var level = player.level();
        // The value is floored before the cast, and >> 4 rounds toward negative infinity, so
        // negative coordinates land in the right chunk. For example, x -0.5 with range 10 gives
        // floor(-10.5) = -11, and -11 >> 4 = -1.
        int minXChunk = (int) Math.floor(player.getX() - blocks) >> 4;
        int maxXChunk = (int) Math.floor(player.getX() + blocks) >> 4;
        int minZChunk = (int) Math.floor(player.getZ() - blocks) >> 4;
        int maxZChunk = (int) Math.floor(player.getZ() + blocks) >> 4;
        var nearby = new ArrayList<PlaceManifest>();
        for (int chunkX = minXChunk; chunkX <= maxXChunk; chunkX++) {
            for (int chunkZ = minZChunk; chunkZ <= maxZChunk; chunkZ++) {
                var chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk == null) {
                    continue;
                }
                // Seeds are read straight from loaded chunks, so results need neither exploration
                // nor the store, and nothing is indexed here.
                var seed = chunk.getAttached(StationAttachments.STATION);
                if (seed == null) {
                    continue;
                }
                var place = seed.manifest(
                        WorldStorageContext.worldId(), level.dimension().identifier().toString()
                );
                var point = place.anchor();
                double dx = point.x() + 0.5 - player.getX();
                double dy = point.y() - player.getY();
                double dz = point.z() + 0.5 - player.getZ();
                // The chunk square only bounds the search; this keeps anchors inside a sphere of
                // radius blocks. Squared values are compared, so no square root is needed.
                if (dx * dx + dy * dy + dz * dz <= blocks * blocks) {
                    nearby.add(place);
                }
            }
        }
        return nearby.stream()
                .sorted(Comparator.<PlaceManifest>comparingDouble(place -> {
                    var point = place.anchor();
                    double dx = point.x() + 0.5 - player.getX();
                    double dy = point.y() - player.getY();
                    double dz = point.z() + 0.5 - player.getZ();
                    return dx * dx + dy * dy + dz * dz;
                }))
                .limit(4).toList();
    }

    static Optional<PlaceManifest> index(ServerLevel level, LevelChunk chunk) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Station indexing must run on the server thread");
        }
        var seed = chunk.getAttached(StationAttachments.STATION);
        if (seed == null) {
            return Optional.empty();
        }
        var place = seed.manifest(
                WorldStorageContext.worldId(), level.dimension().identifier().toString()
        );
        var all = MANIFESTS.get(HashMap::new);
        // An existing entry must equal the freshly derived one. The key depends only on the
        // corner, so a different rotation or variant at the same spot throws instead of
        // overwriting.
        var previous = all.get(place.key().id());
        if (previous != null) {
            if (!previous.equals(place)) {
                throw new IllegalStateException("Placed station manifest changed; refusing replacement");
            }
            return Optional.of(previous);
        }
        // The entry is added before saving and removed on any failure, so a failed save leaves no
        // entry in memory and the next call tries again.
        all.put(place.key().id(), place);
        try {
            MANIFESTS.saveChecked();
        } catch (IOException error) {
            all.remove(place.key().id());
            throw new UncheckedIOException(error);
        } catch (RuntimeException error) {
            all.remove(place.key().id());
            throw error;
        }
        return Optional.of(place);
    }
}
