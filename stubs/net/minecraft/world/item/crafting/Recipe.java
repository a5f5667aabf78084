// Stand-in for the host API (Minecraft's Recipe): only a type argument for the recipe manager.
package net.minecraft.world.item.crafting;

/**
 * This is empty here. Vanilla recipes also match and assemble their inputs.
 */
public interface Recipe<I> {
}
