// Stand-in for the host API (Minecraft's Item): an item kind with its stack size, default components and use.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    private final Map<DataComponentType<?>, Object> components;
    private final int useDuration;
    private final EquipmentSlot equipmentSlot;
    private final int armor;
    private final double attackDamageBonus;

    public Item(Item.Properties properties) {
        this.id = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
        this.useDuration = properties.useDuration;
        this.equipmentSlot = properties.equipmentSlot;
        this.armor = properties.armor;
        this.attackDamageBonus = properties.attackDamageBonus;
    }

    /**
     * Right-click with the item. Items with a use duration (spyglass) start being used; others pass.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (useDuration > 0) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    /** Ticks the item can be held in use (0 = not usable over time). */
    public int getUseDuration() {
        return useDuration;
    }

    /** The armour slot this item is worn in, or null. */
    public EquipmentSlot getEquipmentSlot() {
        return equipmentSlot;
    }

    public int getArmorValue() {
        return armor;
    }

    /** Added to the holder's attack damage while in the main hand. */
    public double getAttackDamageBonus() {
        return attackDamageBonus;
    }

    /** Default components given through Item.Properties.component. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    /** The registry id: the one given through Properties.setId, else the registry's key for this item. */
    public Identifier getId() {
        // Minecraft's Item throws when Properties.setId was not called; this stub falls back to
        // the registry key.
        if (id != null) return id.identifier();
        return BuiltInRegistries.ITEM.getKey(this);
    }

    public String getDescriptionId() {
        Identifier key = getId();
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    /** Translated name; without a language entry, the id path in title case ("iron_sword" -> "Iron Sword"). */
    public Component getName() {
        Identifier key = getId();
        // Minecraft gives a plain translatable name with no fallback, so a missing language entry
        // shows the key.
        return Component.translatableWithFallback(getDescriptionId(), key == null ? "Item" : titleCase(key.getPath()));
    }

    public Component getName(ItemStack stack) {
        return getName();
    }

    static String titleCase(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    @Override
    public String toString() {
        Identifier key = getId();
        return key == null ? "unregistered item" : key.toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private int useDuration;
        private EquipmentSlot equipmentSlot;
        private int armor;
        private double attackDamageBonus;

        public Properties() {
        }

        public <T> Item.Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Item.Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Item.Properties stacksTo(int maxStackSize) {
            if (maxStackSize < 1 || maxStackSize > 99) throw new IllegalArgumentException("Bad stack size " + maxStackSize);
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** Host: the item is used over time (held right-click), for up to the given ticks. */
        public Item.Properties useDuration(int ticks) {
            this.useDuration = ticks;
            return this;
        }

        /** Host: armour worn in slot, giving armor points. */
        public Item.Properties armor(EquipmentSlot slot, int armor) {
            this.equipmentSlot = slot;
            this.armor = armor;
            return this.stacksTo(1);
        }

        /** Host: a weapon adding damage to the holder's attack. */
        public Item.Properties attackDamage(double bonus) {
            this.attackDamageBonus = bonus;
            return this;
        }
    }
    /** What a tooltip is built against (registries, map data); the stand-in carries nothing. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }
}
