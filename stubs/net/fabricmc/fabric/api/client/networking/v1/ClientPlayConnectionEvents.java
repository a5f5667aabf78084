// Stand-in for the host API (Fabric API client connection events): Minecraft.connect/disconnect fire them.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Defines only JOIN and DISCONNECT, whereas Fabric also has an INIT event that fires before JOIN.
 */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(listeners -> (handler, sender, client) -> {
        for (Join listener : listeners) {
            listener.onPlayReady(handler, sender, client);
        }
    });
    public static final Event<Disconnect> DISCONNECT = Event.create(listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, client);
        }
    });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
