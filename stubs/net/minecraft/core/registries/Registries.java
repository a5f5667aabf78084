// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.core.registries;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.storage.loot.LootTable;

public class Registries {
    public static ResourceKey<Registry<Biome>> BIOME = null;
    public static ResourceKey<Registry<Block>> BLOCK = null;
    public static ResourceKey<Registry<Level>> DIMENSION = null;
    public static ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = null;
    public static ResourceKey<Registry<Item>> ITEM = null;
    public static ResourceKey<Registry<LootTable>> LOOT_TABLE = null;
    public static ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = null;
    public static ResourceKey<Registry<Recipe<?>>> RECIPE = null;
    public static ResourceKey<Registry<Structure>> STRUCTURE = null;
}
