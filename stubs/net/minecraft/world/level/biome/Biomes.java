// Stand-in for the host API (Minecraft's Biomes): the biome keys the generator places, registered in
// BuiltInRegistries.BIOME (reached through registryAccess().lookupOrThrow(Registries.BIOME)).
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> FOREST = register("forest", 0.7F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> DARK_FOREST = register("dark_forest", 0.7F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> TAIGA = register("taiga", 0.25F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> SNOWY_PLAINS = register("snowy_plains", 0.0F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> DESERT = register("desert", 2.0F, false, Level.OVERWORLD);
    public static final ResourceKey<Biome> JUNGLE = register("jungle", 0.95F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> SWAMP = register("swamp", 0.8F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> SAVANNA = register("savanna", 2.0F, false, Level.OVERWORLD);
    public static final ResourceKey<Biome> BEACH = register("beach", 0.8F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> OCEAN = register("ocean", 0.5F, true, Level.OVERWORLD);
    public static final ResourceKey<Biome> NETHER_WASTES = register("nether_wastes", 2.0F, false, Level.NETHER);
    public static final ResourceKey<Biome> THE_END = register("the_end", 0.5F, false, Level.END);
    public static final ResourceKey<Biome> THE_VOID = register("the_void", 0.5F, false, Level.END);

    private Biomes() {
    }

    /**
     * Unlike Minecraft, whose Biomes only creates keys while the biome values are loaded from data
     * into a registry per world, this stub also builds each Biome and registers it when the class
     * loads.
     */
    private static ResourceKey<Biome> register(String id, float temperature, boolean precipitation, ResourceKey<Level> dimension) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(id));
        Registry.register(BuiltInRegistries.BIOME, key, new Biome(temperature, precipitation, dimension));
        return key;
    }
}
