// Stand-in for the host API (Minecraft's ServerGamePacketListenerImpl): one player's server-side connection handler.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Longest chat line a client sends; longer input is cut like the client does. */
    public static final int MAX_CHAT_LENGTH = 256;

    public final ServerPlayer player;
    public final Connection connection;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    // --- host side

    /**
     * The player sends a chat line (kept as typed, cut at 256 characters; blank lines are ignored): it is
     * shown as "<name> text" in every player's chat, then ServerMessageEvents.CHAT_MESSAGE fires.
     * Off the server thread it is queued for the next tick.
     */
    public void handleChat(String text) {
        if (!server.isSameThread()) {
            server.execute(() -> handleChat(text));
            return;
        }
        // Cut here; the game's chat packet carries at most 256 characters, and it disconnects a
        // player for illegal characters.
        String line = text.length() > MAX_CHAT_LENGTH ? text.substring(0, MAX_CHAT_LENGTH) : text;
        if (line.isBlank() || !isAcceptingMessages()) {
            return;
        }
        PlayerChatMessage message = PlayerChatMessage.unsigned(player.getUUID(), line);
        ChatType.Bound bound = ChatType.bind(ChatType.CHAT, Component.literal(player.getScoreboardName()));
        server.getPlayerList().broadcastChatMessage(message, player, bound);
        ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(message, player, bound);
    }

    /**
     * The player runs a command (a leading slash is ignored) with its operator level; errors come back
     * to the player as failure messages. Returns the command result (0 when queued off-thread or failed).
     */
    public int handleCommand(String withoutSlash) {
        if (!server.isSameThread()) {
            server.execute(() -> handleCommand(withoutSlash));
            return 0;
        }
        if (!isAcceptingMessages()) {
            return 0;
        }
        return server.getCommands().performCommand(createCommandSourceStack(), withoutSlash);
    }

    /** A command source for this player with its operator level from the PlayerList. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, player, server.getPlayerList().getPermissionLevel(player));
    }
}
