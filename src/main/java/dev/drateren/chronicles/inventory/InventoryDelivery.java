/*
 * Gives a list of reward stacks to a player only if every one of them fits, and keeps them only if
 * a caller-supplied commit succeeds. deliver plans placement on copies of the inventory taken by
 * snapshot, writes the plan into the real inventory with restore, then runs the commit. If the
 * commit returns false or throws a runtime exception, the snapshot is written back. sync then
 * pushes the resulting inventory to the open menus, and the whole call must run on the server
 * thread.
 */
package dev.drateren.chronicles.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class InventoryDelivery {
    /**
     * FULL means the inventory was never touched; SAVE_FAILED means it was put back to its state
     * before the call.
     */
    public enum Result { DELIVERED, FULL, SAVE_FAILED }
    private InventoryDelivery(){}

    public static Result deliver(ServerPlayer player, List<ItemStack> rewards, BooleanSupplier commit) {
        if (!player.level().getServer().isSameThread()) throw new IllegalStateException("Inventory delivery is server-thread only");
        // Placement is planned on copies so a reward that does not fit leaves the real inventory untouched.
        List<ItemStack> before = snapshot(player), planned = before.stream().map(ItemStack::copy).collect(Collectors.toCollection(ArrayList::new));
        // Each reward is planned against the list that already holds the earlier rewards, so two
        // rewards can compete for the same free slot.
        for (ItemStack reward : rewards) {
            if (reward.isEmpty()) throw new IllegalArgumentException("Empty reward");
            int remaining = reward.getCount(); int slots = player.getInventory().getNonEquipmentItems().size();
            for (int slot = 0; slot < slots && remaining > 0; slot++) {
                ItemStack stack = planned.get(slot); if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, reward)) {
                    // The first pass tops up matching stacks. Room is the smaller of the stack's
                    // limit and the inventory's limit, minus the current count, and never less
                    // than zero: with a limit of 64, a stack holding 60 and a reward of 10, this
                    // adds 4 and leaves 6.
                    int room = Math.max(0, Math.min(stack.getMaxStackSize(), player.getInventory().getMaxStackSize(reward)) - stack.getCount());
                    int add = Math.min(remaining, room); stack.grow(add); remaining -= add;
                }
            }
            // Leftovers go into empty slots that accept the item, with at most one stack limit per
            // slot, so the 6 left above become a new stack of 6.
            for (int slot = 0; slot < slots && remaining > 0; slot++) if (planned.get(slot).isEmpty() && player.getInventory().canPlaceItem(slot, reward)) {
                int add = Math.min(remaining, Math.min(reward.getMaxStackSize(), player.getInventory().getMaxStackSize(reward)));
                planned.set(slot, reward.copyWithCount(add)); remaining -= add;
            }
            // Returning here comes before any restore, so the player's inventory is unchanged.
            if (remaining != 0) return Result.FULL;
        }
        // The planned inventory is applied, then rolled back if the commit fails or throws.
        try {
            restore(player, planned);
            // The commit runs after the plan has been written, so it sees the rewards in place.
            if (!commit.getAsBoolean()) { restore(player, before); sync(player); return Result.SAVE_FAILED; }
        } catch (RuntimeException failure) { restore(player, before); sync(player); throw failure; }
        sync(player); return Result.DELIVERED;
    }
    private static List<ItemStack> snapshot(ServerPlayer p){ ArrayList<ItemStack> c=new ArrayList<>(); for(int i=0;i<p.getInventory().getContainerSize();i++) c.add(p.getInventory().getItem(i).copy()); return c; }
    private static void restore(ServerPlayer p,List<ItemStack> s){ for(int i=0;i<s.size();i++) p.getInventory().setItem(i,s.get(i).copy()); }
    /**
     * The current container menu is also refreshed when it differs from the inventory menu, so
     * another open menu shows the change too.
     */
    private static void sync(ServerPlayer p){ p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges(); if(p.containerMenu!=p.inventoryMenu) p.containerMenu.broadcastChanges(); }
}
