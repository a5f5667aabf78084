// Stand-in for the host API (Minecraft's InventoryMenu): the player's own inventory view.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;

    /**
     * No slots, unlike Minecraft's crafting, armour and inventory slots.
     */
    public InventoryMenu(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory inventory() {
        return inventory;
    }
}
