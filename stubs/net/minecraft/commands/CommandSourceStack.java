// Stand-in for the host API (Minecraft's CommandSourceStack): who runs a command; keeps and shows its replies.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);

    /** Every sendSuccess message, in order (host view). */
    public final List<Component> successes = new CopyOnWriteArrayList<>();
    /** Every sendFailure message, in order (host view). */
    public final List<Component> failures = new CopyOnWriteArrayList<>();

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** player is null for the server console. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player, or null when the source is not a player. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    public boolean isPlayer() {
        return player != null;
    }

    public ServerLevel getLevel() {
        return player != null ? player.level() : server.overworld();
    }

    public int getPermissionLevel() {
        return permissionLevel;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public String getTextName() {
        return player != null ? player.getScoreboardName() : "Server";
    }

    /** Keeps the message and shows it in the player's chat (the console logs it). */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; Minecraft also sends the message to other operators
        // when it is true.
        Component component = message.get();
        successes.add(component);
        show(component);
    }

    /** Keeps the message and shows it (in red) in the player's chat (the console logs it). */
    public void sendFailure(Component message) {
        failures.add(message);
        show(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void show(Component component) {
        if (player != null) {
            player.sendSystemMessage(component);
        } else {
            LOGGER.info("[{}] {}", getTextName(), component.getString());
        }
    }
}
