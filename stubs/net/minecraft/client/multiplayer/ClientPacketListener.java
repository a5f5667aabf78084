// Stand-in for the host API (Minecraft's ClientPacketListener): the client's side of one play session.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;

public class ClientPacketListener {
    /** The pipe to the server; the same object as the server player's connection.connection. */
    public final Connection connection;
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public ClientLevel getLevel() {
        return minecraft.level;
    }
}
