// Stand-in for the host API (Minecraft's EntitySpawnReason): why an entity was created.
package net.minecraft.world.entity;

/**
 * Minecraft's enum has more reasons, such as SPAWNER and BREEDING.
 */
public enum EntitySpawnReason {
    NATURAL, MOB_SUMMONED, COMMAND, EVENT, LOAD
}
