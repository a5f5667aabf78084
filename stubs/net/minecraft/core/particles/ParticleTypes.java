// Stand-in for the host API (Minecraft's ParticleTypes): the particle kinds the mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType("minecraft:end_rod");
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType("minecraft:composter");

    private ParticleTypes() {
    }
}
