// Stand-in for the host API (Fabric's BiomeSelectors): common biome predicates.
package net.fabricmc.fabric.api.biome.v1;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * Unlike Fabric, which matches a dimension's level stem, these selectors match the dimension
 * recorded on the biome itself.
 */
public final class BiomeSelectors {
    private BiomeSelectors() {
    }

    public static Predicate<BiomeSelectionContext> all() {
        return context -> true;
    }

    public static Predicate<BiomeSelectionContext> foundInOverworld() {
        return context -> context.canGenerateIn(Level.OVERWORLD);
    }

    public static Predicate<BiomeSelectionContext> foundInTheNether() {
        return context -> context.canGenerateIn(Level.NETHER);
    }

    public static Predicate<BiomeSelectionContext> foundInTheEnd() {
        return context -> context.canGenerateIn(Level.END);
    }

    @SafeVarargs
    public static Predicate<BiomeSelectionContext> includeByKey(ResourceKey<Biome>... keys) {
        List<ResourceKey<Biome>> list = List.of(keys);
        return context -> list.contains(context.getBiomeKey());
    }
}
