// Stand-in for the host API (Minecraft's ParticleOptions): what a particle effect looks like.
package net.minecraft.core.particles;

public interface ParticleOptions {
    /** Host side: the particle type id. */
    String typeId();
}
