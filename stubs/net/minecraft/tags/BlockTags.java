// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    public static TagKey<Block> BASE_STONE_NETHER = null;
    public static TagKey<Block> BASE_STONE_OVERWORLD = null;
    public static TagKey<Block> DIRT = null;
    public static TagKey<Block> LEAVES = null;
    public static TagKey<Block> LOGS = null;
    public static TagKey<Block> SAND = null;
}
