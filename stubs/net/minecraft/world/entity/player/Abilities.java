// Stand-in for the host API (Minecraft's Abilities): game-mode flags of a player.
package net.minecraft.world.entity.player;

/**
 * No flying or walking speed, unlike Minecraft.
 */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
