// Stand-in for the host API (Minecraft's Connection): the in-process pipe between one player and the client.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds the payloads travelling each way until the receiving side flushes them on its tick.
 * Payloads arrive here already encoded and decoded by the networking classes.
 */
public class Connection {
    private final Queue<CustomPacketPayload> toClient = new ConcurrentLinkedQueue<>();
    private final Queue<CustomPacketPayload> toServer = new ConcurrentLinkedQueue<>();
    private volatile boolean connected = true;

    public boolean isConnected() {
        return connected;
    }

    /** Closes the pipe; queued payloads are dropped and later sends are ignored. */
    public void close() {
        connected = false;
        toClient.clear();
        toServer.clear();
    }

    public void sendToClient(CustomPacketPayload payload) {
        if (connected) {
            toClient.add(payload);
        }
    }

    public void sendToServer(CustomPacketPayload payload) {
        if (connected) {
            toServer.add(payload);
        }
    }

    /** Hands the payloads queued so far to the client's receivers (client tick). */
    public void flushToClient() {
        for (int n = toClient.size(); n > 0 && connected; n--) {
            CustomPacketPayload payload = toClient.poll();
            if (payload == null) {
                break;
            }
            ClientPlayNetworking.receive(payload);
        }
    }

    /** Hands the payloads queued so far to the server's receivers as coming from {@code player}. */
    public void flushToServer(ServerPlayer player) {
        for (int n = toServer.size(); n > 0 && connected; n--) {
            CustomPacketPayload payload = toServer.poll();
            if (payload == null) {
                break;
            }
            ServerPlayNetworking.receive(player, payload);
        }
    }

    /** Host view: payloads waiting for the client, oldest first. */
    public List<CustomPacketPayload> pendingToClient() {
        return new ArrayList<>(toClient);
    }

    /** Host view: payloads waiting for the server, oldest first. */
    public List<CustomPacketPayload> pendingToServer() {
        return new ArrayList<>(toServer);
    }
}
