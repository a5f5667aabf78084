// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public class ServerTickEvents {
    public static Event<ServerTickEvents.EndTick> END_SERVER_TICK = null;
    public interface EndTick {
        void onEndTick(MinecraftServer a0);
    }
}
