// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package com.mojang.brigadier.arguments;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    public static String getString(CommandContext<?> a0, String a1) { return null; }
    public static StringArgumentType greedyString() { return null; }
    public static StringArgumentType word() { return null; }
}
