// Stand-in for the host API (Minecraft's ProjectileWeaponItem): bows and crossbows.
package net.minecraft.world.item;

/**
 * This class is concrete and empty here, while vanilla's is abstract.
 */
public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }
}
