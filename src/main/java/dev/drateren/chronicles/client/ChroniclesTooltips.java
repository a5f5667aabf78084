/*
 * Registers one tooltip callback that adds grey translated lines to two of the mod's items. The
 * lantern gets a description plus its cooldown, and the notebook gets only a description; other
 * stacks are left unchanged.
 */
package dev.drateren.chronicles.client;

import dev.drateren.chronicles.item.ChroniclesItems;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Tooltip lines that say what the mod's items do. */
final class ChroniclesTooltips {
    private ChroniclesTooltips() {
    }

    static void register() {
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            if (stack.is(ChroniclesItems.WAYFARER_LANTERN)) {
                lines.add(Component.translatable("item.drateren_chronicles.wayfarer_lantern.tooltip")
                        .withStyle(ChatFormatting.GRAY));
                // The cooldown is stored in ticks and shown in seconds at 20 ticks per second.
                // Integer division drops any remainder, so 90 ticks shows as 4.
                lines.add(Component.translatable("item.drateren_chronicles.wayfarer_lantern.cooldown",
                        ChroniclesItems.LANTERN_COOLDOWN_TICKS / 20).withStyle(ChatFormatting.GRAY));
            } else if (stack.is(ChroniclesItems.FIELD_NOTEBOOK)) {
                lines.add(Component.translatable("item.drateren_chronicles.field_notebook.tooltip")
                        .withStyle(ChatFormatting.GRAY));
            }
        });
    }
}
