// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.biome.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeModifications {
    public static void addFeature(Predicate<BiomeSelectionContext> a0, GenerationStep.Decoration a1, ResourceKey<PlacedFeature> a2) { }
}
