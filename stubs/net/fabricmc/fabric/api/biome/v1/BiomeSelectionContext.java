// Stand-in for the host API (Fabric's BiomeSelectionContext): the biome a modification is tested on.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public interface BiomeSelectionContext {
    ResourceKey<Biome> getBiomeKey();

    Biome getBiome();

    default Holder<Biome> getBiomeRegistryEntry() {
        return Holder.Reference.of(getBiomeKey(), getBiome());
    }

    /** Whether the biome is placed by that dimension's generator. */
    default boolean canGenerateIn(ResourceKey<Level> dimension) {
        // Fabric asks the dimension's biome source; this stub reads a dimension stored on the
        // biome.
        return getBiome().dimension() == dimension;
    }
}
