// Stand-in for the host API (Fabric's ClientPlayNetworking): client-side payload receivers and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Keeps the handler for payloads of this type from the server; false if one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Drops the handler of this type (the client then lacks that channel); returns it, or null. */
    public static PlayPayloadHandler<?> unregisterGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.remove(type);
    }

    /** True when the client is connected and the server can receive this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Connection connection = currentConnection();
        return connection != null && connection.isConnected()
                && PayloadTypeRegistry.serverboundPlay().isRegistered(type)
                && ServerPlayNetworking.hasReceiver(type);
    }

    /**
     * Encodes the payload through its serverbound codec, decodes it back and queues the copy
     * toward the server. Unregistered type: IllegalArgumentException; not in game: IllegalStateException.
     */
    public static void send(CustomPacketPayload payload) {
        Connection connection = currentConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        connection.sendToServer(PayloadTypeRegistry.throughWire(PayloadTypeRegistry.serverboundPlay(), payload));
    }

    /**
     * Fabric's getSender throws IllegalStateException when not in game; this one never does, and
     * the returned sender throws only when it sends.
     */
    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    // --- host side

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /**
     * Delivers a payload that arrived from the server to its receiver; payloads without a receiver
     * are dropped. Returns whether a receiver took it.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new ReceiveContext(client, client == null ? null : client.player, getSender()));
        return true;
    }

    private static Connection currentConnection() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener listener = client == null ? null : client.getConnection();
        return listener == null ? null : listener.connection;
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private record ReceiveContext(Minecraft client, LocalPlayer player, PacketSender responseSender)
            implements Context {
    }
}
