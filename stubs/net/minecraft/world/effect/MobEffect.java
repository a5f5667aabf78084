// Stand-in for the host API (Minecraft's MobEffect): a named status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final boolean beneficial;

    public MobEffect(String id, boolean beneficial) {
        this.id = id;
        this.beneficial = beneficial;
    }

    public String id() {
        return id;
    }

    public boolean isBeneficial() {
        return beneficial;
    }

    @Override
    public String toString() {
        return id;
    }
}
