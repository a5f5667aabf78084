// Stand-in for the host API (Minecraft's Enchantment): a named enchantment.
package net.minecraft.world.item.enchantment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;

public class Enchantment {
    private static final Map<String, Holder<Enchantment>> BY_ID = new ConcurrentHashMap<>();

    private final String id;

    public Enchantment(String id) {
        this.id = id;
    }

    /** Host: the one holder for an enchantment id such as "minecraft:sharpness". */
    public static Holder<Enchantment> of(String id) {
        // These are direct holders. Vanilla enchantments are registry references loaded from data.
        return BY_ID.computeIfAbsent(id, key -> Holder.direct(new Enchantment(key)));
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
