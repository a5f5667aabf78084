// Stand-in for the host API (Minecraft's GenerationStep): the order feature groups are placed in.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {
    }

    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION
    }
}
