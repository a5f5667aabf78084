// Stand-in for the host API (Minecraft's PathNavigation): a straight-line walk goal for a mob.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 goal;
    private double speedModifier = 1.0;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** Starts walking straight toward the point; the mob steps there in its ticks. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.goal = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        // Always true here; Minecraft's returns false when no path is found.
        return true;
    }

    public void stop() {
        goal = null;
    }

    public boolean isDone() {
        return goal == null;
    }

    /** The point being walked to, or null. */
    public Vec3 goal() {
        return goal;
    }

    public double speedModifier() {
        return speedModifier;
    }

    /** Called by the mob each tick; drops the goal once within half a block horizontally. */
    public void tick() {
        if (goal == null) return;
        double dx = goal.x - mob.getX();
        double dz = goal.z - mob.getZ();
        if (dx * dx + dz * dz < 0.25) goal = null;
    }
}
