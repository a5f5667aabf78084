// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package com.mojang.serialization.codecs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.serialization.Codec;

public class RecordCodecBuilder<O, F> {
    public static <O> Codec<O> create(Function<RecordCodecBuilder.Instance<O>, ? extends RecordCodecBuilder.App<O>> a0) { return null; }
    public interface App<O> {
    }
    public interface F6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 a0, T2 a1, T3 a2, T4 a3, T5 a4, T6 a5);
    }
    public static class Instance<O> {
        public <T1, T2, T3, T4, T5, T6> RecordCodecBuilder.P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> a0, RecordCodecBuilder<O, T2> a1, RecordCodecBuilder<O, T3> a2, RecordCodecBuilder<O, T4> a3, RecordCodecBuilder<O, T5> a4, RecordCodecBuilder<O, T6> a5) { return null; }
    }
    public static class P6<O, T1, T2, T3, T4, T5, T6> {
        public RecordCodecBuilder.App<O> apply(RecordCodecBuilder.Instance<O> a0, RecordCodecBuilder.F6<T1, T2, T3, T4, T5, T6, O> a1) { return null; }
    }
}
