// Stand-in for the host API (Minecraft's Inventory): 36 main slots (0-8 hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    /** Slots 36..39 hold feet, legs, chest, head; 40 is the offhand. */
    public static final int SLOT_OFFHAND = 40;
    private static final EquipmentSlot[] ARMOR_ORDER = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private static final int MAX_STACK = 99;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final ItemStack[] armor = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private ItemStack offhand = ItemStack.EMPTY;
    private int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return INVENTORY_SIZE + armor.length + 1;
    }

    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        if (slot < INVENTORY_SIZE) return items.get(slot);
        if (slot < SLOT_OFFHAND) return armor[slot - INVENTORY_SIZE];
        return offhand;
    }

    public void setItem(int slot, ItemStack stack) {
        ItemStack value = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack;
        if (slot < 0 || slot >= getContainerSize()) throw new IndexOutOfBoundsException("Slot " + slot);
        if (slot < INVENTORY_SIZE) items.set(slot, value);
        else if (slot < SLOT_OFFHAND) armor[slot - INVENTORY_SIZE] = value;
        else offhand = value;
    }

    /** Takes up to count items out of a slot. */
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    public int getMaxStackSize() {
        return MAX_STACK;
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    /** Main slots and the offhand take anything; an armour slot takes only armour for that slot. */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return false;
        if (slot >= INVENTORY_SIZE && slot < SLOT_OFFHAND) {
            return stack.getItem().getEquipmentSlot() == ARMOR_ORDER[slot - INVENTORY_SIZE];
        }
        return true;
    }

    /** The 36 main slots (hotbar first), as a live list. */
    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public void setChanged() {
        timesChanged++;
    }

    /** Host: how many times setChanged() was called. */
    public int getTimesChanged() {
        return timesChanged;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= SELECTION_SIZE) throw new IllegalArgumentException("Hotbar slot " + slot);
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    /** The stack worn or held in an equipment slot. */
    public ItemStack getEquipped(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelectedItem();
            case OFFHAND -> offhand;
            default -> armor[armorIndex(slot)];
        };
    }

    public void setEquipped(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItem(selected, stack);
            case OFFHAND -> setItem(SLOT_OFFHAND, stack);
            default -> setItem(INVENTORY_SIZE + armorIndex(slot), stack);
        }
    }

    private static int armorIndex(EquipmentSlot slot) {
        for (int i = 0; i < ARMOR_ORDER.length; i++) {
            if (ARMOR_ORDER[i] == slot) return i;
        }
        throw new IllegalArgumentException(slot.name());
    }

    /**
     * Host: puts the stack into the main slots, topping up matching stacks first, then empty slots.
     * The given stack shrinks by what was placed; returns true when all of it fitted.
     */
    public boolean add(ItemStack stack) {
        // Tops up from slot 0 onward and never fills the offhand; Minecraft's add tries the
        // selected slot and the offhand first.
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int room = Math.max(0, getMaxStackSize(held) - held.getCount());
                int moved = Math.min(room, stack.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, stack.split(getMaxStackSize(stack)));
            }
        }
        setChanged();
        return stack.isEmpty();
    }

    /** Host: total count of an item over every slot. */
    public int countItem(Item item) {
        int total = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) return false;
        }
        return true;
    }

    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, ItemStack.EMPTY);
    }

    /** Host: makes this inventory hold copies of the other's stacks and selection (client mirror). */
    public void replaceWith(Inventory other) {
        for (int slot = 0; slot < getContainerSize(); slot++) setItem(slot, other.getItem(slot).copy());
        selected = other.selected;
    }
}
