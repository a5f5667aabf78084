// Stand-in for the host API (Minecraft's PathfinderMob): base of walking mobs (the mod's spirit extends it).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Adds nothing to Mob, unlike Minecraft's walk-target weighting.
 */
public class PathfinderMob extends Mob {
    public PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
}
