// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package com.mojang.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public interface Codec<A> {
    Codec<Integer> INT = null;
    Codec<String> STRING = null;
    static Codec<Integer> intRange(int a0, int a1) { return null; }
    default MapCodec<A> fieldOf(String a0) { return null; }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> a0, Function<? super S, ? extends A> a1) { return null; }
}
