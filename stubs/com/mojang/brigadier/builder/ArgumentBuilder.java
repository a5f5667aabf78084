// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package com.mojang.brigadier.builder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.Command;

public class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    public T executes(Command<S> a0) { return null; }
    public T requires(Predicate<S> a0) { return null; }
    public T then(ArgumentBuilder<S, ?> a0) { return null; }
}
