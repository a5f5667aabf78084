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
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> a0) { return null; }
}
