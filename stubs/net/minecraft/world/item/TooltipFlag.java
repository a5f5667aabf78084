// Stand-in for the host API (Minecraft's TooltipFlag): whether advanced tooltips (F3+H) are on.
package net.minecraft.world.item;

/**
 * This stub has no ADVANCED constant or isCreative, unlike vanilla.
 */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
