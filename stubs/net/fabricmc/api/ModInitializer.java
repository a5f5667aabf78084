// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public interface ModInitializer {
    void onInitialize();
}
