// Stand-in for the host API (Minecraft's Items): vanilla items, registered in BuiltInRegistries.ITEM under their vanilla ids.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Only these vanilla items are registered in this stub, whereas Minecraft's Items registers every
 * vanilla item.
 */
public class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item APPLE = register("apple", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item BUNDLE = register("bundle", new Item.Properties().stacksTo(1));
    public static final Item CHEST = register("chest", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().stacksTo(1).attackDamage(5.0));
    public static final Item MAP = register("map", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item SOUL_LANTERN = register("soul_lantern", new Item.Properties());
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1).useDuration(1200));
    public static final Item TORCH = register("torch", new Item.Properties());
    /**
     * A plain Item in this stub; in Minecraft the trident is a TridentItem.
     */
    public static final Item TRIDENT = register("trident", new Item.Properties().stacksTo(1).attackDamage(8.0));
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    /**
     * Bow and crossbow are built as bare ProjectileWeaponItem here, not as Minecraft's BowItem and
     * CrossbowItem subclasses.
     */
    public static final Item BOW = register("bow", ProjectileWeaponItem::new, new Item.Properties().stacksTo(1).useDuration(72000));
    public static final Item CROSSBOW = register("crossbow", ProjectileWeaponItem::new, new Item.Properties().stacksTo(1).useDuration(25));
    public static final Item SHIELD = register("shield", new Item.Properties().stacksTo(1).useDuration(72000)
            .component(DataComponents.BLOCKS_ATTACKS, Boolean.TRUE));
    public static final Item IRON_HELMET = register("iron_helmet", new Item.Properties().armor(EquipmentSlot.HEAD, 2));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().armor(EquipmentSlot.CHEST, 6));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item.Properties().armor(EquipmentSlot.LEGS, 5));
    public static final Item IRON_BOOTS = register("iron_boots", new Item.Properties().armor(EquipmentSlot.FEET, 2));

    /** Host: forces the vanilla items to be registered (loading this class does it). */
    public static void bootstrap() {
    }

    private static Item register(String path, Item.Properties properties) {
        return register(path, Item::new, properties);
    }

    private static Item register(String path, Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }
}
