// Stand-in for the host API (Fabric's ServerPlayNetworking): server-side payload receivers and sending.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /** Keeps the handler for payloads of this type from clients; false if one is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Drops the handler of this type (the server then lacks that channel); returns it, or null. */
    public static PlayPayloadHandler<?> unregisterGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.remove(type);
    }

    /** True when the player's connection is open and the client can receive this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player.connection != null && player.connection.connection != null
                && player.connection.connection.isConnected()
                && PayloadTypeRegistry.clientboundPlay().isRegistered(type)
                && ClientPlayNetworking.hasReceiver(type);
    }

    /**
     * Encodes the payload through its clientbound codec, decodes it back and queues the copy
     * toward the player's client. Unregistered type: IllegalArgumentException.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.throughWire(PayloadTypeRegistry.clientboundPlay(), payload);
        if (player.connection == null || player.connection.connection == null) {
            throw new IllegalStateException("Player " + player.getUUID() + " has no connection");
        }
        player.connection.connection.sendToClient(copy);
    }

    public static PacketSender getSender(ServerPlayer player) {
        return payload -> send(player, payload);
    }

    public static PacketSender getSender(ServerGamePacketListenerImpl handler) {
        return getSender(handler.player);
    }

    // --- host side

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /**
     * Delivers a payload that arrived from the player's client to its receiver; payloads without a
     * receiver are dropped. Returns whether a receiver took it.
     */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, CustomPacketPayload payload) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        // The handler runs at once on the calling thread here, while Fabric runs play payload
        // handlers on the server thread.
        handler.receive(payload, new ReceiveContext(server, player, getSender(player)));
        return true;
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private record ReceiveContext(MinecraftServer server, ServerPlayer player, PacketSender responseSender)
            implements Context {
    }
}
