// Stand-in for the host API (Minecraft's DustParticleOptions): a coloured dust particle.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    private final int color;
    private final float scale;

    /** color is 0xRRGGBB. */
    public DustParticleOptions(int color, float scale) {
        // Unlike Minecraft, which clamps the scale to 0.01..4.0, this stub keeps it as given.
        this.color = color;
        this.scale = scale;
    }

    public int getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public String typeId() {
        return "minecraft:dust";
    }

    @Override
    public String toString() {
        return String.format("minecraft:dust #%06X x%.2f", color & 0xFFFFFF, scale);
    }
}
