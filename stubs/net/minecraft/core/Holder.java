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
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    default Optional<ResourceKey<T>> unwrapKey() { return null; }
    default T value() { return null; }
    public interface Reference<T> extends Holder<T> {
    }
}
