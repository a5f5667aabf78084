// Stand-in for the host API (Minecraft's MobEffectInstance): an effect with a remaining duration and an amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** Counts one tick down; false once the effect has run out. */
    public boolean tick() {
        // Here -1 ends at once; Minecraft treats it as infinite.
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect.value() + " x" + (amplifier + 1) + ", " + duration + " ticks";
    }
}
