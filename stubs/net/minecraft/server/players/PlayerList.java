// Stand-in for the host API (Minecraft's PlayerList): the online players; join/remove fire the connection events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Map<UUID, Integer> permissionLevels = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    // --- host side

    /**
     * A player logs in: creates the ServerPlayer in the overworld with its Connection and packet listener,
     * adds it to the level and the list, then fires ServerPlayConnectionEvents.JOIN. A player already online
     * with the same UUID is removed first.
     */
    public ServerPlayer join(String name, UUID id) {
        ServerLevel level = server.overworld();
        if (level == null) {
            throw new IllegalStateException("Server not started: no overworld to join");
        }
        ServerPlayer previous = byUuid.get(id);
        if (previous != null) {
            remove(previous);
        }
        ServerPlayer player = new ServerPlayer(server, level, name, id);
        Connection connection = new Connection();
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(server, connection, player);
        player.connection = handler;
        players.add(player);
        byUuid.put(id, player);
        level.addFreshEntity(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ServerPlayNetworking.getSender(handler), server);
        return player;
    }

    /**
     * A player leaves: fires ServerPlayConnectionEvents.DISCONNECT (the player is still listed then),
     * then removes it from the list and its level and closes the connection.
     */
    public void remove(ServerPlayer player) {
        if (byUuid.get(player.getUUID()) != player) {
            return;
        }
        ServerGamePacketListenerImpl handler = player.connection;
        if (handler != null) {
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, server);
        }
        players.remove(player);
        byUuid.remove(player.getUUID());
        player.discard();
        player.level().removeEntity(player);
        if (handler != null) {
            handler.connection.close();
        }
    }

    /** Removes every player (server stop). */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    /** Operator level of the player (0 unless set); commands run by the player get it. */
    public int getPermissionLevel(ServerPlayer player) {
        return permissionLevels.getOrDefault(player.getUUID(), 0);
    }

    public void setPermissionLevel(UUID id, int level) {
        permissionLevels.put(id, level);
    }

    public boolean isOp(UUID id) {
        return permissionLevels.getOrDefault(id, 0) > 0;
    }

    // --- mod-called

    public ServerPlayer getPlayer(UUID id) {
        return byUuid.get(id);
    }

    /** Case-insensitive match on the player's name. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The online players in join order (read-only live view). */
    public List<ServerPlayer> getPlayers() {
        // Read-only here; Minecraft returns its own mutable list.
        return Collections.unmodifiableList(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Shows the message to every player: in chat, or on the action bar when overlay is true. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : List.copyOf(players)) {
            if (overlay) {
                player.sendOverlayMessage(message);
            } else {
                player.sendSystemMessage(message);
            }
        }
    }

    /** Shows a player's chat line, decorated as "<name> text", in every player's chat. */
    public void broadcastChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound bound) {
        // Sent as system text to everyone; Minecraft sends each player the signed chat message.
        broadcastSystemMessage(bound.decorate(message.decoratedContent()), false);
    }
}
