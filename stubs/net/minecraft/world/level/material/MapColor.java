// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level.material;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class MapColor {
    public static MapColor NONE = null;
    public static MapColor STONE = null;
    public static MapColor WATER = null;
    public static int getColorFromPackedId(int a0) { return 0; }
    public byte getPackedId(MapColor.Brightness a0) { return (byte)0; }
    public enum Brightness {
        HIGH, LOW, NORMAL;
    }
}
