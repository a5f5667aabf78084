// Stand-in for the host API (Minecraft's DeltaTracker): the partial tick of the frame being drawn.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = partialTickOf -> 0.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
