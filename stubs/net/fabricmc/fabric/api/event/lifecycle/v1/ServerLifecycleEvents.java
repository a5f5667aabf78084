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

public class ServerLifecycleEvents {
    public static Event<ServerLifecycleEvents.ServerStarted> SERVER_STARTED = null;
    public static Event<ServerLifecycleEvents.ServerStarting> SERVER_STARTING = null;
    public static Event<ServerLifecycleEvents.ServerStopped> SERVER_STOPPED = null;
    public static Event<ServerLifecycleEvents.ServerStopping> SERVER_STOPPING = null;
    public interface ServerStarted {
        void onServerStarted(MinecraftServer a0);
    }
    public interface ServerStarting {
        void onServerStarting(MinecraftServer a0);
    }
    public interface ServerStopped {
        void onServerStopped(MinecraftServer a0);
    }
    public interface ServerStopping {
        void onServerStopping(MinecraftServer a0);
    }
}
