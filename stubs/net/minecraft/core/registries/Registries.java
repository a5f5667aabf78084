// Stand-in for the host API (Minecraft's Registries): the keys of the registries.
package net.minecraft.core.registries;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.LootTable;

public final class Registries {
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<MapCodec<? extends Feature>>> FEATURE = key("worldgen/feature");
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = key("worldgen/placed_feature");
    public static final ResourceKey<Registry<Structure>> STRUCTURE = key("worldgen/structure");
    public static final ResourceKey<Registry<Level>> DIMENSION = key("dimension");
    public static final ResourceKey<Registry<LootTable>> LOOT_TABLE = key("loot_table");
    public static final ResourceKey<Registry<Recipe<?>>> RECIPE = key("recipe");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return ResourceKey.createRegistryKey(Identifier.withDefaultNamespace(path));
    }

    /** Directory of a registry's tags under data/<ns>/tags/ ("block" for minecraft:block). */
    public static String tagsDirPath(ResourceKey<? extends Registry<?>> registryKey) {
        // This stub returns only the registry path, for example "block"; the game's
        // Registries.tagsDirPath prefixes it with "tags/", giving "tags/block".
        return registryKey.identifier().getPath();
    }
}
