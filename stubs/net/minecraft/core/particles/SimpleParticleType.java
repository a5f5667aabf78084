// Stand-in for the host API (Minecraft's SimpleParticleType): a particle with no options.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) {
        this.id = id;
    }

    @Override
    public String typeId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
