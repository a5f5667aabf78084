// Stand-in for the host API (Minecraft's ChatType): how a chat line is decorated, e.g. "<name> text".
package net.minecraft.network.chat;

public record ChatType(String translationKey, String fallbackFormat) {
    /** Ordinary player chat: "<%s> %s". */
    public static final ChatType CHAT = new ChatType("chat.type.text", "<%s> %s");

    public static Bound bind(ChatType type, Component name) {
        return new Bound(type, name);
    }

    /** A chat type bound to the sender's name. */
    public record Bound(ChatType chatType, Component name) {
        public Component decorate(Component content) {
            return Component.translatableWithFallback(chatType.translationKey(), chatType.fallbackFormat(), name, content);
        }
    }
}
