// Stand-in for the host API (Minecraft's Attributes): the attribute constants.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = of("minecraft:max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = of("minecraft:movement_speed", 0.7);
    public static final Holder<Attribute> ATTACK_DAMAGE = of("minecraft:attack_damage", 2.0);
    public static final Holder<Attribute> ARMOR = of("minecraft:armor", 0.0);
    public static final Holder<Attribute> FOLLOW_RANGE = of("minecraft:follow_range", 32.0);

    private static Holder<Attribute> of(String id, double defaultValue) {
        // Direct, unregistered holders here, unlike Minecraft, which registers each attribute.
        return Holder.direct(new Attribute(id, defaultValue));
    }
}
