// Stand-in for the host API (Minecraft's ItemCooldowns): per-item cooldowns of one player, counted in its ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTicks = new HashMap<>();
    private int tickCount;

    public void addCooldown(ItemStack stack, int ticks) {
        // There is one cooldown per item here. Vanilla keys cooldowns by the stack's cooldown
        // group.
        endTicks.put(stack.getItem(), tickCount + ticks);
    }

    public boolean isOnCooldown(ItemStack stack) {
        Integer end = endTicks.get(stack.getItem());
        return end != null && end > tickCount;
    }

    /** Ticks left on the item's cooldown (0 when none). */
    public int remainingTicks(ItemStack stack) {
        Integer end = endTicks.get(stack.getItem());
        return end == null ? 0 : Math.max(0, end - tickCount);
    }

    public void removeCooldown(Item item) {
        endTicks.remove(item);
    }

    /** Called by the player's tick. */
    public void tick() {
        tickCount++;
        endTicks.values().removeIf(end -> end <= tickCount);
    }
}
