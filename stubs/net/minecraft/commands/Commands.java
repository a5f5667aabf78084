// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.commands;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class Commands {
    public static int LEVEL_GAMEMASTERS = 0;
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String a0, ArgumentType<T> a1) { return null; }
    public static Predicate<CommandSourceStack> hasPermission(int a0) { return null; }
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String a0) { return null; }
    public static class CommandSelection {
    }
}
