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
import com.mojang.serialization.codecs.RecordCodecBuilder;

public class MapCodec<A> {
    public static <A> MapCodec<A> unit(A a0) { return null; }
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> a0) { return null; }
}
