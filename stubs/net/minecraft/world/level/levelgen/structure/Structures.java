// Stand-in for the host API (vanilla structures): a few structure kinds the generator places, keyed
// by the game's ids and registered in BuiltInRegistries.STRUCTURE.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

public final class Structures {
    public static final Structure PILLAGER_OUTPOST = register("pillager_outpost", new Structure(() -> Blocks.COBBLESTONE, 7, 12));
    public static final Structure DESERT_PYRAMID = register("desert_pyramid", new Structure(() -> Blocks.SANDSTONE, 11, 8));
    public static final Structure JUNGLE_PYRAMID = register("jungle_pyramid", new Structure(() -> Blocks.MOSSY_COBBLESTONE, 9, 8));
    public static final Structure SWAMP_HUT = register("swamp_hut", new Structure(() -> Blocks.SPRUCE_PLANKS, 7, 6));
    public static final Structure IGLOO = register("igloo", new Structure(() -> Blocks.SNOW_BLOCK, 7, 5));
    public static final Structure VILLAGE_PLAINS = register("village_plains", new Structure(() -> Blocks.OAK_PLANKS, 9, 6));

    private Structures() {
    }

    /**
     * Puts each kind into BuiltInRegistries.STRUCTURE under the game's id, whereas in Minecraft
     * structures are not built-in entries but are loaded from the world's data into the STRUCTURE
     * registry.
     */
    private static Structure register(String id, Structure structure) {
        return Registry.register(BuiltInRegistries.STRUCTURE,
                ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(id)), structure);
    }
}
