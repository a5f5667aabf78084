// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public interface Component extends FormattedText {
    static MutableComponent empty() { return null; }
    static MutableComponent literal(String a0) { return null; }
    static MutableComponent translatable(String a0) { return null; }
    static MutableComponent translatable(String a0, Object... a1) { return null; }
    static MutableComponent translatableWithFallback(String a0, String a1) { return null; }
    default MutableComponent copy() { return null; }
    default String getString() { return null; }
}
