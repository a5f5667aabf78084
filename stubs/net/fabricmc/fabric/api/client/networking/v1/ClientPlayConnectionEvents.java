// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.fabricmc.fabric.api.client.networking.v1;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class ClientPlayConnectionEvents {
    public static Event<ClientPlayConnectionEvents.Disconnect> DISCONNECT = null;
    public static Event<ClientPlayConnectionEvents.Join> JOIN = null;
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener a0, Minecraft a1);
    }
    public interface Join {
        void onPlayReady(ClientPacketListener a0, PacketSender a1, Minecraft a2);
    }
}
