// Stand-in for the host API (Minecraft's PlayerChatMessage): what a player typed into chat (unsigned here).
package net.minecraft.network.chat;

import java.time.Instant;
import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent, Instant timeStamp) {
    public static PlayerChatMessage unsigned(UUID sender, String content) {
        return new PlayerChatMessage(sender, content, Instant.now());
    }

    public static PlayerChatMessage system(String content) {
        return new PlayerChatMessage(new UUID(0L, 0L), content, Instant.now());
    }

    /**
     * Always the literal signed text; Minecraft returns the unsigned content instead when one is
     * set.
     */
    public Component decoratedContent() {
        return Component.literal(signedContent);
    }
}
