// Stand-in for the host API (Fabric API server connection events): PlayerList.join/remove fire JOIN / DISCONNECT.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Unlike Fabric API, this stub has no INIT event; only JOIN and DISCONNECT are offered.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(listeners -> (handler, sender, server) -> {
        for (Join listener : listeners) {
            listener.onPlayReady(handler, sender, server);
        }
    });
    public static final Event<Disconnect> DISCONNECT = Event.create(listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, server);
        }
    });

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server);
    }
}
