// Stand-in for the host API (Minecraft's LootTable): only a registry type argument here.
package net.minecraft.world.level.storage.loot;

/**
 * Empty, unlike Minecraft's.
 */
public class LootTable {
}
