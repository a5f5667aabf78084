// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.item;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class Items {
    public static Item BREAD = null;
    public static Item BUNDLE = null;
    public static Item CHEST = null;
    public static Item COMPASS = null;
    public static Item EMERALD = null;
    public static Item ENCHANTED_BOOK = null;
    public static Item IRON_SWORD = null;
    public static Item MAP = null;
    public static Item PAPER = null;
    public static Item SOUL_LANTERN = null;
    public static Item SPYGLASS = null;
    public static Item TORCH = null;
    public static Item TRIDENT = null;
    public static Item WRITABLE_BOOK = null;
}
