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


public interface StreamCodec<B, V> {
    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> a0, Function<C, T1> a1, Function<T1, C> a2) { return null; }
    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> a0, Function<C, T1> a1, StreamCodec<? super B, T2> a2, Function<C, T2> a3, StreamCodec<? super B, T3> a4, Function<C, T3> a5, StreamCodec.Function3<T1, T2, T3, C> a6) { return null; }
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> a0, Function<C, T1> a1, StreamCodec<? super B, T2> a2, Function<C, T2> a3, StreamCodec<? super B, T3> a4, Function<C, T3> a5, StreamCodec<? super B, T4> a6, Function<C, T4> a7, StreamCodec.Function4<T1, T2, T3, T4, C> a8) { return null; }
    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> a0, Function<B, V> a1) { return null; }
    V decode(B a0);
    void encode(B a0, V a1);
    public interface Function3<A, B, C, R> {
        R apply(A a0, B a1, C a2);
    }
    public interface Function4<A, B, C, D, R> {
        R apply(A a0, B a1, C a2, D a3);
    }
}
