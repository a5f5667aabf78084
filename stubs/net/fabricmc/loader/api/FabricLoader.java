// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public interface FabricLoader {
    static FabricLoader getInstance() { return null; }
    default Path getConfigDir() { return null; }
    default Path getGameDir() { return null; }
    default boolean isModLoaded(String a0) { return false; }
}
