// Stand-in for the host API (Fabric's BiomeModifications): features added to biomes; the world
// generator (ChunkGenerator) runs them on each new chunk whose biome the selector accepts.
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeModifications {
    /** One addFeature call. */
    public record AddedFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                               ResourceKey<PlacedFeature> placedFeature) {
    }

    private static final List<AddedFeature> FEATURES = new ArrayList<>();

    private BiomeModifications() {
    }

    public static synchronized void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
                                               ResourceKey<PlacedFeature> placedFeature) {
        FEATURES.add(new AddedFeature(selector, step, placedFeature));
    }

    /** Host side: the added features in generation-step order (stable within a step). */
    public static synchronized List<AddedFeature> addedFeatures() {
        List<AddedFeature> sorted = new ArrayList<>(FEATURES);
        sorted.sort(Comparator.comparing(AddedFeature::step));
        return sorted;
    }
}
