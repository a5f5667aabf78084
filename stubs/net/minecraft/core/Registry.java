// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T> {
    static <V, T extends V> T register(Registry<V> a0, ResourceKey<V> a1, T a2) { return null; }
    static <V, T extends V> T register(Registry<V> a0, Identifier a1, T a2) { return null; }
    default boolean containsKey(Identifier a0) { return false; }
    default boolean containsKey(ResourceKey<T> a0) { return false; }
    default Optional<Holder.Reference<T>> get(Identifier a0) { return null; }
    default Identifier getKey(T a0) { return null; }
    default T getValue(Identifier a0) { return null; }
}
