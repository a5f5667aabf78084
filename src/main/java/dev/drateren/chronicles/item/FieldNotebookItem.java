package dev.drateren.chronicles.item;

import net.minecraft.world.item.Item;

/**
 * The field notebook. Its use lives in FieldCampEvents, which opens a field camp when a player
 * holding it uses a cartography table.
 */
final class FieldNotebookItem extends Item {
    /**
     * Only passes the properties on; the item overrides nothing.
     */
    FieldNotebookItem(Properties properties) {
        super(properties);
    }
}
