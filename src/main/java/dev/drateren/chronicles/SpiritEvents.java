/*
 * Sends public chat messages whose first word is @spirit (in any case) and that have more text to
 * the spirit AI, passing only the text after the first run of whitespace.
 */
package dev.drateren.chronicles;

import dev.drateren.chronicles.ai.SpiritAi;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;

public final class SpiritEvents {
    private SpiritEvents() {}

    public static void register() {
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            String[] parts = message.signedContent().strip().split("\\s+", 2);
            if (parts.length == 2 && parts[0].equalsIgnoreCase("@spirit")) {
                SpiritAi.chat(sender.level().getServer(), sender, parts[1]);
            }
        });
    }
}
