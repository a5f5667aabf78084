// Stand-in for the host API (Minecraft's PlacedFeature): a configured feature plus placement rules,
// read from data/<ns>/worldgen/placed_feature/<path>.json (and configured_feature/) on the class path.
package net.minecraft.world.level.levelgen.placement;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

public class PlacedFeature {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("host.worldgen");
    private static final Set<ResourceKey<PlacedFeature>> UNRESOLVABLE = new HashSet<>();

    private final Feature feature;
    private final List<JsonObject> placement;

    public PlacedFeature(Feature feature, List<JsonObject> placement) {
        this.feature = feature;
        this.placement = List.copyOf(placement);
    }

    public Feature feature() {
        return feature;
    }

    public List<JsonObject> placement() {
        return placement;
    }

    /**
     * Applies the placement rules to the chunk origin and places the feature at each resulting
     * position. Understood rules: rarity_filter (chance), count, in_square, heightmap; others pass.
     */
    public boolean placeWithOrigin(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        List<BlockPos> positions = List.of(origin);
        for (JsonObject modifier : placement) {
            String type = modifier.has("type") ? modifier.get("type").getAsString() : "";
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos pos : positions) {
                switch (type) {
                    case "minecraft:rarity_filter" -> {
                        int chance = modifier.has("chance") ? Math.max(1, modifier.get("chance").getAsInt()) : 1;
                        if (random.nextInt(chance) == 0) next.add(pos);
                    }
                    case "minecraft:count" -> {
                        // A count given as an object (an int provider) places just once here,
                        // whereas Minecraft samples the provider for each position.
                        int count = modifier.has("count") && modifier.get("count").isJsonPrimitive()
                                ? modifier.get("count").getAsInt() : 1;
                        for (int i = 0; i < count; i++) next.add(pos);
                    }
                    case "minecraft:in_square" -> next.add(pos.offset(random.nextInt(16), 0, random.nextInt(16)));
                    case "minecraft:heightmap" -> {
                        Heightmap.Types heightmap = Heightmap.Types.WORLD_SURFACE_WG;
                        if (modifier.has("heightmap")) {
                            try {
                                heightmap = Heightmap.Types.valueOf(modifier.get("heightmap").getAsString());
                            } catch (IllegalArgumentException ignored) {
                                // keep the default
                            }
                        }
                        next.add(pos.atY(level.getHeight(heightmap, pos.getX(), pos.getZ())));
                    }
                    default -> next.add(pos);
                }
            }
            positions = next;
        }
        boolean placed = false;
        for (BlockPos pos : positions) placed |= feature.place(level, generator, random, pos);
        return placed;
    }

    /**
     * The placed feature of that key: from BuiltInRegistries.PLACED_FEATURE, else read from the
     * class path and registered there. Null (with one warning) when it cannot be resolved.
     */
    public static synchronized PlacedFeature resolve(ResourceKey<PlacedFeature> key) {
        Registry<PlacedFeature> registry = BuiltInRegistries.PLACED_FEATURE;
        Optional<Holder.Reference<PlacedFeature>> known = registry.get(key);
        if (known.isPresent()) return known.get().value();
        if (UNRESOLVABLE.contains(key)) return null;
        try {
            PlacedFeature placed = load(key.identifier());
            Registry.register(registry, key, placed);
            return placed;
        } catch (RuntimeException e) {
            UNRESOLVABLE.add(key);
            LOGGER.warn("Placed feature {} is not available; it will not generate: {}", key.identifier(), e.getMessage());
            return null;
        }
    }

    private static PlacedFeature load(Identifier id) {
        JsonObject placedJson = readJson(id.withPrefix("worldgen/placed_feature/"));
        if (placedJson == null) {
            // No data file: fall back to the feature type of the same id with an empty config.
            MapCodec<? extends Feature> type = BuiltInRegistries.FEATURE_TYPE.getValue(id);
            if (type == null) throw new IllegalStateException("no data file data/" + id.getNamespace()
                    + "/worldgen/placed_feature/" + id.getPath() + ".json and no feature type " + id);
            LOGGER.warn("No data file for placed feature {}; using feature type {} with an empty config", id, id);
            return new PlacedFeature(type.decode(new JsonObject()), List.of());
        }
        JsonElement featureRef = placedJson.get("feature");
        JsonObject configured;
        if (featureRef != null && featureRef.isJsonPrimitive()) {
            Identifier configuredId = Identifier.parse(featureRef.getAsString());
            configured = readJson(configuredId.withPrefix("worldgen/configured_feature/"));
            if (configured == null) throw new IllegalStateException("missing configured feature " + configuredId);
        } else if (featureRef != null && featureRef.isJsonObject()) {
            configured = featureRef.getAsJsonObject();
        } else {
            throw new IllegalStateException("placed feature " + id + " has no \"feature\"");
        }
        Identifier typeId = Identifier.parse(configured.get("type").getAsString());
        MapCodec<? extends Feature> type = BuiltInRegistries.FEATURE_TYPE.getValue(typeId);
        if (type == null) throw new IllegalStateException("unknown feature type " + typeId);
        JsonElement config = configured.has("config") ? configured.get("config") : new JsonObject();
        List<JsonObject> placement = new ArrayList<>();
        if (placedJson.has("placement")) {
            for (JsonElement modifier : placedJson.getAsJsonArray("placement")) {
                if (modifier.isJsonObject()) placement.add(modifier.getAsJsonObject());
            }
        }
        return new PlacedFeature(type.decode(config), placement);
    }

    private static JsonObject readJson(Identifier pathWithoutExtension) {
        Optional<Resource> resource = ResourceManager.CLASS_PATH.getResource(
                pathWithoutExtension.withPath(pathWithoutExtension.getPath() + ".json"));
        if (resource.isEmpty()) return null;
        try (Reader reader = resource.get().openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + pathWithoutExtension + ": " + e);
        }
    }
}
