// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    public MutableComponent append(String a0) { return null; }
    public MutableComponent append(Component a0) { return null; }
    public MutableComponent withStyle(ChatFormatting a0) { return null; }
    public MutableComponent withStyle(UnaryOperator<Style> a0) { return null; }
}
