// Stand-in for the host API (Minecraft's MobEffects): the effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> ABSORPTION = Holder.direct(new MobEffect("minecraft:absorption", true));
    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect("minecraft:speed", true));
}
