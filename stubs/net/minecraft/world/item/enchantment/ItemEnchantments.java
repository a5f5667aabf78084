// Stand-in for the host API (Minecraft's ItemEnchantments): enchantment levels of a stack (immutable).
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import java.util.Set;
import net.minecraft.core.Holder;

public class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) {
        this.levels = levels;
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getInt(enchantment);
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    /** A copy with the enchantment at level (0 or less removes it). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        // Minecraft's ItemEnchantments has no such method and builds changed sets through its
        // Mutable builder instead.
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> copy = new Object2IntLinkedOpenHashMap<>(levels);
        if (level <= 0) copy.removeInt(enchantment);
        else copy.put(enchantment, level);
        return new ItemEnchantments(copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return levels.toString();
    }
}
