// Stand-in for the host API (Minecraft's Biome): climate and the surface the terrain generator lays.
package net.minecraft.world.level.biome;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class Biome {
    private final float temperature;
    private final boolean precipitation;
    private final ResourceKey<Level> dimension;

    public Biome(float temperature, boolean precipitation, ResourceKey<Level> dimension) {
        this.temperature = temperature;
        this.precipitation = precipitation;
        this.dimension = dimension;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public boolean hasPrecipitation() {
        return precipitation;
    }

    /** Host side: the dimension whose generator places this biome. */
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Ignores height, unlike the game, which takes a position.
     */
    public boolean coldEnoughToSnow() {
        return temperature < 0.15F;
    }
}
