// Stand-in for the host API (Minecraft's ClientLevel): the client's view of the server level its player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ServerLevel server;

    /** A view of the server level: its loaded chunks, entities, time and weather; particles are kept here. */
    public ClientLevel(Minecraft minecraft, ServerLevel server) {
        super(server);
        this.minecraft = minecraft;
        this.server = server;
    }

    /** Host side: the server level shown. */
    public ServerLevel server() {
        return server;
    }

    public Minecraft minecraft() {
        return minecraft;
    }
}
