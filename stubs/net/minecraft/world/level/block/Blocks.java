// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level.block;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class Blocks {
    public static Block AIR = null;
    public static Block BARREL = null;
    public static Block BOOKSHELF = null;
    public static Block CARTOGRAPHY_TABLE = null;
    public static Block COARSE_DIRT = null;
    public static Block COBBLESTONE = null;
    public static Block COBBLESTONE_SLAB = null;
    public static Block COMPOSTER = null;
    public static Block CRAFTING_TABLE = null;
    public static Block END_STONE = null;
    public static Block FLOWER_POT = null;
    public static Block GRAVEL = null;
    public static Block HAY_BLOCK = null;
    public static Block ICE = null;
    public static Block LANTERN = null;
    public static Block LECTERN = null;
    public static Block MOSSY_COBBLESTONE = null;
    public static Block MOSS_BLOCK = null;
    public static Block MOSS_CARPET = null;
    public static Block OAK_LOG = null;
    public static Block OAK_PLANKS = null;
    public static Block OAK_SLAB = null;
    public static Block PACKED_ICE = null;
    public static Block SNOW_BLOCK = null;
    public static Block SPRUCE_PLANKS = null;
    public static Block SPRUCE_SLAB = null;
    public static Block STONE_BRICKS = null;
}
