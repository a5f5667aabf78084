// Stand-in for the host API (Minecraft's LocalPlayer): the client's copy of the server player, refreshed each client tick.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer mirrored;

    /** A client player for the server player: same name, UUID and entity id. */
    public LocalPlayer(ClientLevel level, ServerPlayer mirrored) {
        super(level, mirrored.getScoreboardName(), mirrored.getUUID());
        this.mirrored = mirrored;
        setId(mirrored.getId());
    }

    /** Host side: copies position, rotation, movement, health, food, inventory and item use from the server player. */
    public void mirror() {
        copyStateFrom(mirrored);
        tickCount = mirrored.tickCount;
    }

    /** Host side: the server player this one mirrors. */
    public ServerPlayer mirrored() {
        return mirrored;
    }
}
