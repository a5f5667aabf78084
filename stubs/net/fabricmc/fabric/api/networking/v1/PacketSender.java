// Stand-in for the host API (Fabric's PacketSender): sends payloads to the other side of a connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);
}
