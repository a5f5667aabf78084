// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.network.codec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class ByteBufCodecs {
    public static StreamCodec<Object, Integer> INT = null;
    public static StreamCodec<Object, String> STRING_UTF8 = null;
    public static StreamCodec<Object, Integer> VAR_INT = null;
    public static StreamCodec<Object, Long> VAR_LONG = null;
}
