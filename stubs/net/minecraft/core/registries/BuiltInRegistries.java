// Stand-in for the host API (Minecraft's BuiltInRegistries): live registries; vanilla entries are
// bootstrapped on first use (blocks here, items and entity types by their own classes).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    /** Feature types: the codec that reads a configured feature's "config". */
    public static final Registry<MapCodec<? extends Feature>> FEATURE_TYPE = create(Registries.FEATURE);
    /**
     * Same registry object as FEATURE_TYPE and holds codecs; Minecraft's FEATURE registry holds
     * Feature instances.
     */
    public static final Registry<MapCodec<? extends Feature>> FEATURE = FEATURE_TYPE;
    // Data-driven in the game; built in here (the level's registryAccess() sees them).
    public static final Registry<Biome> BIOME = create(Registries.BIOME);
    public static final Registry<Structure> STRUCTURE = create(Registries.STRUCTURE);
    /** Filled on demand from data/<ns>/worldgen/placed_feature/*.json. */
    public static final Registry<PlacedFeature> PLACED_FEATURE = create(Registries.PLACED_FEATURE);

    static {
        bootstrap("net.minecraft.world.level.block.Blocks");
        bootstrap("net.minecraft.world.item.Items");
        bootstrap("net.minecraft.world.entity.EntityType");
        bootstrap("net.minecraft.world.level.biome.Biomes");
        bootstrap("net.minecraft.world.level.levelgen.structure.Structures");
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    /** Loads the class that registers a group of vanilla entries (it may already be loading). */
    private static void bootstrap(String className) {
        try {
            Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // that part of the stand-in is absent
        }
    }

    /** Host side: the registry with this key, if the stand-in has it. */
    @SuppressWarnings("unchecked")
    public static <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.ofNullable((Registry<T>) ALL.get(key));
    }
}
