// Stand-in for the host API (Fabric API message events): ServerGamePacketListenerImpl.handleChat fires CHAT_MESSAGE.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

/**
 * Defines only CHAT_MESSAGE, whereas Fabric also has ALLOW_CHAT_MESSAGE and game and command
 * message events.
 */
public final class ServerMessageEvents {
    public static final Event<ChatMessage> CHAT_MESSAGE = Event.create(listeners -> (message, sender, params) -> {
        for (ChatMessage listener : listeners) {
            listener.onChatMessage(message, sender, params);
        }
    });

    private ServerMessageEvents() {
    }

    @FunctionalInterface
    public interface ChatMessage {
        void onChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }
}
