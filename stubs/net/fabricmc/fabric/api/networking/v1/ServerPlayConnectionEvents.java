// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.networking.v1;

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
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayConnectionEvents {
    public static Event<ServerPlayConnectionEvents.Disconnect> DISCONNECT = null;
    public static Event<ServerPlayConnectionEvents.Join> JOIN = null;
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl a0, MinecraftServer a1);
    }
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl a0, PacketSender a1, MinecraftServer a2);
    }
}
